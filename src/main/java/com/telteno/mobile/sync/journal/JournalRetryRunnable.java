/*
 * Schedules one delayed retry of the journal update from an activity. startRetry posts this
 * runnable after 5 seconds. run then stops in offline mode, shows a network error once the retry
 * count reaches five, or asks the message store to update again. It does not repost itself, so
 * each further retry needs another startRetry call.
 */
package com.telteno.mobile.sync.journal;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

public final class JournalRetryRunnable implements Runnable {

    /**
     * Static, so all instances share one queue, and startRetry clears retries posted by any of
     * them.
     */
    private static Handler handler;
    FragmentActivity activity;
    
    public final void startRetry(FragmentActivity a) {
        Logger.logDebug("JournalRetryRunnable", "startJournalRetry");
        activity = a;
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this, 5000);           
    }

    @Override
    public final void run() {
        Assert.assertNotNull(handler);
        SyncApplication app = (SyncApplication) SyncApplication.getAppContext();
        if (OfflineState.isOffline()) {
            Logger.logDebug("JournalRetryRunnable", "Client is in offline mode. Stop retrying journal update.");
            app.getMessageStore().resetRetryCount();
        } else {
            if (activity != null) {
                int count = app.getMessageStore().getRetryCount();
                // The count comes from the message store; at 5 or more the error is shown instead
                // of another update.
                if (count >= 5) {
                    Logger.logDebug("JournalRetryRunnable", "Max journal retries done. Show error");
                    MainActivity.showJournalNetworkError(activity, activity.getString(R.string.ERROR_BAD_SERVER_RESPONSE));
                } else {
                    Logger.logDebug("JournalRetryRunnable", "Retrying journal update. Count: " + count);
                    app.getMessageStore().update();
                }
            }
        }
    }
}
