package com.telteno.mobile.sync;

import android.view.View;

import com.telteno.mobile.sync.util.Logger;

final class EnableMobileDataListener implements View.OnClickListener {
    final RetryActivity activity;

    EnableMobileDataListener(RetryActivity retryActivity) {
        activity = retryActivity;
    }

    @Override
    public final void onClick(View view) {
        // Clicks that arrive once no retry is pending (the screen is gone) are ignored, so no settings
        // change is started.
        if (!RetryActivity.isRetryIdle(activity)) {
            Logger.logDebug("RetryActivity", "User selected to enable mobile data.");
            RetryActivity.enableMobileData(activity);
        }
    }
}
