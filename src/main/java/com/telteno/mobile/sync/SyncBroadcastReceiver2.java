/*
 * Application-wide broadcast receiver with two static filter factories, one for the full-screen
 * activity's streaming state changes and one for media mounts. On a streaming change it reads the
 * current streaming flag and pauses backup while streaming, resuming it when streaming stops. On a
 * mount it hands off to the application, and any other action is logged as an error.
 */
package com.telteno.mobile.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.telteno.mobile.sync.fullscreen.FullScreenActivity;
import com.telteno.mobile.sync.util.Logger;

final class SyncBroadcastReceiver2 extends BroadcastReceiver {
    final SyncApplication application;

    private SyncBroadcastReceiver2(SyncApplication syncApplication) {
        super();
        application = syncApplication;
    }

    /**
     * The byte argument is never read; this constructor only delegates to the private one.
     */
    SyncBroadcastReceiver2(SyncApplication syncApplication, byte args) {
        this(syncApplication);
    }

    public final static IntentFilter createStreamingStateFilter() {
        IntentFilter itf = new IntentFilter();
        itf.addAction("com.telteno.mobile.sync.FullScreenActivity.STREAMING_STATE_CHANGED");
        return itf;
    }

    public final static IntentFilter createMediaMountedFilter() {
        IntentFilter itf = new IntentFilter();
        itf.addAction("android.intent.action.MEDIA_MOUNTED");
        // Mount intents carry a file URI, so without this data scheme the filter would not match
        // them.
        itf.addDataScheme("file");
        return itf;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SyncApplicationBroadcastReceiver.onReceive ");
        Logger.logDebug("SyncApplication", stringBuilder.append(action).toString());
        if (action.equals("com.telteno.mobile.sync.FullScreenActivity.STREAMING_STATE_CHANGED")) {
            // The streaming state is read from the activity, not from the intent's extras.
            boolean isStreaming = FullScreenActivity.isStreaming();
            stringBuilder = new StringBuilder();
            stringBuilder.append("Got ");
            stringBuilder.append(action);
            stringBuilder.append(", isStreaming: ");
            stringBuilder.append(isStreaming);
            Logger.logDebug("SyncApplication", stringBuilder.toString());
            if (isStreaming) {
                application.pauseBackupForStreaming();
            } else {
                application.resumeBackupAfterStreaming();
            }
        } else if (action.equals("android.intent.action.MEDIA_MOUNTED")) {
            // The offline cache lives on external storage: set it up again and resume offline sync.
            SyncApplication.onExternalStorageMounted(application);
        } else {
            Logger.logError("SyncApplication", "Unhandled broadcast received.");
        }
    }
}
