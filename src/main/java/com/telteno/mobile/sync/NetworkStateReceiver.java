package com.telteno.mobile.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Sends every broadcast matching the single action given at construction to handleBroadcast.
 */
final class NetworkStateReceiver extends BroadcastReceiver {
    final RetryActivity activity;
    final IntentFilter filter;

    NetworkStateReceiver(RetryActivity retryActivity, String string) {
        super();
        activity = retryActivity;
        filter = new IntentFilter(string);
    }

    /**
     * Must pair with register, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    void unregister() {
        activity.unregisterReceiver(this);
    }

    void register() {
        // A sticky broadcast is returned right away and handled like a received one
        Intent intent = activity.registerReceiver(this, filter);
        if (intent != null) {
            RetryActivity.handleBroadcast(activity, intent);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        RetryActivity.handleBroadcast(activity, intent);
    }
}
