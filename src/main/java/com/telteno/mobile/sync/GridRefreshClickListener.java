/*
 * Resets the fragment's filters on any click of its view.
 */
package com.telteno.mobile.sync;

import android.view.View;

final class GridRefreshClickListener implements View.OnClickListener {

    final GridFragment fragment;

    GridRefreshClickListener(GridFragment theFragment) {
        fragment = theFragment;
    }

    @Override
    public final void onClick(final View v) {
        GridFragment.resetFilters(fragment);
    }
}
