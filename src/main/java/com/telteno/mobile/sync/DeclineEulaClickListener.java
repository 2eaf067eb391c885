package com.telteno.mobile.sync;

import android.view.View;

final class DeclineEulaClickListener implements View.OnClickListener {
    final EulaActivity activity;

    DeclineEulaClickListener(EulaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Declining records nothing, so the EULA is shown again on the next start.
        activity.finish();
    }
}
