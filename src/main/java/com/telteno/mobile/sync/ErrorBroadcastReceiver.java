/*
 * Lets the login screen react to sync errors. For the error action it wraps the broadcast intent
 * in an ErrorReporter, passes it with the login activity to
 * ConnectionLostActivity.startErrorActivity, and then finishes that login activity. Any other
 * action is ignored, because the action string must match exactly.
 */
package com.telteno.mobile.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.error.ErrorReporter;
import com.telteno.mobile.sync.util.Logger;

final class ErrorBroadcastReceiver extends BroadcastReceiver {
	
	final OperatorLoginActivity activity;
	
	ErrorBroadcastReceiver(final OperatorLoginActivity context) {
		activity = context;
	}
	
	ErrorBroadcastReceiver(final OperatorLoginActivity context, final byte unused) {
		this(context);
	}
	
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		if (intent.getAction().equals("com.telteno.mobile.sync.ERROR_BROADCAST")) {
			
			Logger.logDebug("OperatorLoginActivity", "Received SyncError.ERROR_BROADCAST");
			
			final ErrorReporter errorReporter = new ErrorReporter(intent);
			
			ConnectionLostActivity.startErrorActivity(errorReporter, activity);
			activity.finish();
		}
	}
}
