package com.telteno.mobile.sync;

import android.view.View;

/**
 * On click, passes null to openFolder and then hides the keyboard.
 */
final class GridClearClickListener implements View.OnClickListener {

    final GridFragment fragment;

    GridClearClickListener(GridFragment theFragment) {
        fragment = theFragment;
    }

    @Override
    public final void onClick(final View view) {
        GridFragment.openFolder(fragment, null);
        fragment.hideKeyboard();
    }
}
