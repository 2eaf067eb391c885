/*
 * Handles the retry button by finishing the retry screen with RESULT_OK, which tells the caller
 * that the user chose to retry.
 */
package com.telteno.mobile.sync;

import android.app.Activity;
import android.view.View;

import com.telteno.mobile.sync.util.Logger;

final class RetryClickListener2 implements View.OnClickListener {
    final RetryActivity activity;

    RetryClickListener2(RetryActivity retryActivity) {
        activity = retryActivity;
    }

    @Override
    public final void onClick(View view) {
        // A click while the retry state is idle does nothing.
        if (!RetryActivity.isRetryIdle(activity)) {
            Logger.logDebug("RetryActivity", "User selected RETRY.");
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }
}
