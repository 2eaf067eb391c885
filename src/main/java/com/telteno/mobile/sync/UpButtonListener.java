package com.telteno.mobile.sync;

import android.view.View;

/**
 * Click handler of the About screen's up button: closes the screen and returns to the one that
 * opened it.
 */
final class UpButtonListener implements View.OnClickListener {

    final AboutActivity activity;

    UpButtonListener(AboutActivity theActivity) {
        activity = theActivity;
    }

    @Override
    public final void onClick(final View view) {
        activity.finish();
    }
}
