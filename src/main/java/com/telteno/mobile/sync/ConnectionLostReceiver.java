/*
 * Forwards each broadcast it receives, with its context and intent, to the ConnectionLostActivity
 * given at construction, after logging it, so all handling happens in that activity.
 */
package com.telteno.mobile.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.sync.util.Logger;

final class ConnectionLostReceiver extends BroadcastReceiver
{
    final ConnectionLostActivity activity;
    
    ConnectionLostReceiver(ConnectionLostActivity activity1)
    {
        super();
        activity = activity1;
    }

    /**
     * The marker argument is ignored.
     */
    ConnectionLostReceiver(ConnectionLostActivity activity1, byte marker)
    {
        this(activity1);
    }
    
    @Override
    public final void onReceive(Context context, Intent intent)
    {
    	Logger.logDebug("ConnectionLostActivity", "Received broadcast");
        activity.handleIntent(context, intent);
    }
}
