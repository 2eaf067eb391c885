package com.telteno.mobile.sync.backup;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.telteno.mobile.sync.notification.BackupStateEvent;
import com.telteno.mobile.sync.util.Logger;

import java.util.Queue;

/**
 * This service scans device for new media files, SMS and contacts.
 * 
 * When scanning is completed a scan finished broadcast is sent.
 * 
 * @see BackupScanner
 */
public class BackupScannerService extends Service implements BackupCallback {
	/**
	 * Action names come from the class name plus a suffix, for example
	 * "BackupScannerService_START" after the package prefix.
	 */
	public static final String ACTION_START = BackupScannerService.class.getName() + "_START";
	
	public static final String ACTION_CANCEL = BackupScannerService.class.getName() + "_CANCEL";
	
	/**
	 * The scan state is static, so it outlives service instances. It is reset on each start and
	 * finished in finishScan.
	 */
	private static final BackupStateEvent scanState = new BackupStateEvent();
	
	/** Queue of scanners to start. */
	Queue scannerQueue;
	/** Current running scanner. */
	private static BackupScanner currentScanner;
	
	/** Gets scan state object. */
	public static BackupStateEvent getScanState() {
		return scanState;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.logDebug("BackupScannerService", "onStartCommand");
		
		/* Handle the action later through the current thread's message queue. */
		new Handler().post(new ScannerStartTask(this, intent));
		
		// If the process is killed, the service is not restarted; a new START must be sent.
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * One scanner runs at a time; the next one starts from onStop. Scanners whose isReady is false
	 * are dropped, not retried. An empty queue ends the scan.
	 */
	final void startNextScanner() {
		while (true) {
			Logger.logDebug("BackupScannerService", "startNextScanner");
			
			if (scannerQueue == null) {
				finishScan();
				break;
			}
			
			currentScanner = (BackupScanner) scannerQueue.poll();  
			if (currentScanner == null) {
				Logger.logDebug("BackupScannerService", "No scanners in queue.");
				
				finishScan();
				break;
			}
			
			/* Continue to next scanner if current one is not ready. */
			if (currentScanner.isReady() == false) {
				continue;
			}
			
			Logger.logDebug("BackupScannerService", "Starting " + currentScanner.getClass().getSimpleName());
			
			currentScanner.start(getApplicationContext(), this);
			break;
		}
	}
	
	private void finishScan() {
		scanState.finish();
		// A null queue lets the next START build a new queue, since ScannerStartTask treats
		// non-null as busy.
		scannerQueue = null;
		
		sendBroadcast(new Intent("com.telteno.mobile.sync.scan.FINISHED"));
		
		stopSelf();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		stopCurrentScanner();
	}
	
	/**
	 * Cancel path: it clears the queue without sending the scan finished broadcast.
	 */
	final void stopCurrentScanner() {
		if (currentScanner != null) {
			currentScanner.cancel();
			currentScanner = null;
		}
		
		scannerQueue = null;
		stopSelf();
	}

	/** Scanners hook calls for this. A cancelled scanner ends the whole scan. */
	@Override
	public final void onCancelled() {
		finishScan();
	}

	/** Scanners hook calls for this. */
	@Override
	public final void onStop() {
		// A scanner reporting stop advances the queue.
		startNextScanner();
	}
		
	/** Pass, service is not started by bind. */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
