/*
 * Closes the license screen by finishing its activity on any click of the bound view.
 */
package com.telteno.mobile.sync;

import android.view.View;

final class LicenseCloseClickListener implements View.OnClickListener {

    final LicenseViewActivity activity;

    LicenseCloseClickListener(LicenseViewActivity theActivity){
        activity = theActivity;
    }

    @Override
    public final void onClick(final View view) {
        // Close the license view
        activity.finish();
    }
}
