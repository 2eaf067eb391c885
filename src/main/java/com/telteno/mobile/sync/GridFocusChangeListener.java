/*
 * Hides the keyboard through the fragment whenever the watched view loses focus; gaining focus
 * does nothing.
 */
package com.telteno.mobile.sync;

import android.view.View;

final class GridFocusChangeListener implements View.OnFocusChangeListener {

    final GridFragment fragment;

    GridFocusChangeListener(GridFragment theFragment) {
        fragment = theFragment;
    }

    @Override
    public final void onFocusChange(final View view, final boolean hasFocus) {
        // Close the keyboard when the focus is lost
        if (!hasFocus) {
            fragment.hideKeyboard();
        }
    }
}
