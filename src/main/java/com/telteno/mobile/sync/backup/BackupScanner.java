package com.telteno.mobile.sync.backup;

import android.content.Context;

/**
 * Interface for all automatic backup scanners of device local files.
 * 
 * Call {@link BackupScanner#start(Context, BackupCallback)} to start scan.
 */
public interface BackupScanner {
	/**
	 * The scanner reports through the callback; BackupScannerService starts the next scanner when
	 * onStop is called.
	 */
	void start(Context ctx, BackupCallback callback);
	
	void cancel();

	/** <code>true</code> if scanner is ready to be started, <code>false</code> otherwise. */
	boolean isReady();
}
