package com.telteno.mobile.sync;

import android.content.Intent;
import android.view.View;

/**
 * Click handler of the About screen's licences caption: opens the licence view.
 */
final class LicensesClickListener implements View.OnClickListener {

    final AboutActivity activity;

    LicensesClickListener(AboutActivity theActivity) {
        activity = theActivity;
    }

    @Override
    public final void onClick(final View view) {
        activity.startActivity(new Intent(activity, LicenseViewActivity.class));
    }
}
