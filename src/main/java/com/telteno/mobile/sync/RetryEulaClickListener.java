package com.telteno.mobile.sync;

import android.view.View;

/**
 * Click handler of the EULA button while it offers a retry: loads the EULA page again.
 */
final class RetryEulaClickListener implements View.OnClickListener {

    final EulaActivity activity;

    RetryEulaClickListener(EulaActivity theActivity) {
        activity = theActivity;
    }

    @Override
    public final void onClick(final View view) {
        // Back to the loading state with accepting disabled, then the page is loaded again.
        activity.showProgress();
        EulaActivity.reloadEula(activity);
    }
}
