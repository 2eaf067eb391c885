/*
 * Runnable that makes the retry activity refresh its state when it runs.
 */
package com.telteno.mobile.sync;

final class RetryRunnable implements Runnable {
    final RetryActivity activity;

    RetryRunnable(RetryActivity retryActivity) {
        activity = retryActivity;
    }

    @Override
    public final void run() {
        activity.refreshState();
    }
}
