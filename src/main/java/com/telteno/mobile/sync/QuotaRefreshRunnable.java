/*
 * Starts a quota fetch for the status view, first clearing the view's scheduled flag and recording
 * the fetch time; QuotaCallback handles the result.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.sync.util.QuotaFetcher;

final class QuotaRefreshRunnable implements Runnable {
    final SessionWrapper request;

    final StatusCloudView view;

    QuotaRefreshRunnable(StatusCloudView statusCloudView, SessionWrapper sessionWrapper) {
        view = statusCloudView;
        request = sessionWrapper;
    }

    @Override
    public final void run() {
        view.quotaUpdateScheduled = false;
        // This timestamp is static, so every status view shares it.
        StatusCloudView.lastQuotaUpdate = System.currentTimeMillis();
        new QuotaFetcher(new QuotaCallback(this), request);
    }
}
