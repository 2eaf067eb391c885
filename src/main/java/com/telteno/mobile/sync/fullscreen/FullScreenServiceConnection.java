/*
 * Connects a FullScreenActivity to MediaPlayerService. On connect it stores the service and
 * registers the activity as its foreground activity, so player events are forwarded to it. On
 * disconnect it unregisters the activity and clears the reference.
 */
package com.telteno.mobile.sync.fullscreen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Routines handling of the service connection
 */
final class FullScreenServiceConnection implements ServiceConnection {
    final FullScreenActivity activity;

    FullScreenServiceConnection(FullScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        // The binder must be a MediaPlayerBinder, as MediaPlayerService.onBind returns; any other
        // type throws ClassCastException.
        activity.playerService = ((MediaPlayerBinder) binder).getService();
        activity.playerService.setForegroundActivity(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        activity.playerService.setForegroundActivity((Activity)null);
        activity.playerService = null;
    }
}
