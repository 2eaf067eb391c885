package com.telteno.mobile.sync;

import android.view.View;

import com.telteno.mobile.sync.util.Logger;

final class EnableRoamingListener implements View.OnClickListener {
    final RetryActivity activity;

    EnableRoamingListener(RetryActivity retryActivity) {
        activity = retryActivity;
    }

    @Override
    public final void onClick(View view) {
        // Clicks that arrive once no retry is pending (the screen is gone) are ignored, so no roaming
        // change is started.
        if (!RetryActivity.isRetryIdle(activity)) {
            Logger.logDebug("RetryActivity", "User selected to enable roaming..");
            RetryActivity.enableRoaming(activity);
        }
    }
}
