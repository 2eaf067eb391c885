/*
 * Handles a click on the EULA accept view by recording acceptance through the activity, then
 * showing its progress state.
 */
package com.telteno.mobile.sync;

import android.view.View;

final class AcceptEulaClickListener implements View.OnClickListener {
    final EulaActivity activity;

    AcceptEulaClickListener(EulaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        EulaActivity.recordAcceptance(activity);
        activity.showProgress();
    }
}
