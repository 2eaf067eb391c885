/*
 * When retry is tapped on the metadata error dialog, clears the metadata cache and then reloads it
 * from scratch.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {
	
	final SyncBroadcastReceiver receiver;
	
	RetryClickListener(final SyncBroadcastReceiver receiver) {
		this.receiver = receiver;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		SyncApplication.getMetadataCache().reset();
		SyncApplication.getMetadataCache().reload();
	}
}
