/*
 * Collapses the fragment's search on any click of its view, whichever view it is.
 */
package com.telteno.mobile.sync;

import android.view.View;

final class GridButtonClickListener implements View.OnClickListener {

    final GridFragment fragment;

    GridButtonClickListener(GridFragment theFragment) {
        fragment = theFragment;
    }

    @Override
    public final void onClick(final View view) {
        fragment.collapseSearch();
    }
}
