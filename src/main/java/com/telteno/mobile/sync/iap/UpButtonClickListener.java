/*
 * Finishes the IapActivity given at construction whenever the view it is attached to is clicked.
 */
package com.telteno.mobile.sync.iap;

import android.view.View;

/**
 * Closes the purchase screen.
 */
final class UpButtonClickListener implements View.OnClickListener {
    final IapActivity activity;

    UpButtonClickListener(IapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        activity.finish();
    }
}
