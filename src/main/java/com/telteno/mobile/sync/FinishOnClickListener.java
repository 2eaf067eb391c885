/*
 * Click listener that closes the FilterActivity it holds by calling finish() on it.
 */
package com.telteno.mobile.sync;

import android.view.View;

/**
 * Triggers {@link Activity#finish()}.
 */
final class FinishOnClickListener implements View.OnClickListener
{
    final FilterActivity activity;

    FinishOnClickListener(FilterActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
