package com.telteno.mobile.sync;

import com.telteno.mobile.backend.command.MediaItem;

final class GridDataSetListener implements DataChangeListener {

    final GridFragment fragment;

    GridDataSetListener(GridFragment theFragment) {
        fragment = theFragment;
    }

    @Override
    public final void onChanged() {
        GridColumnAdapter.prepare();

        fragment.updateFilterBar();

        // A negative current position leaves the saved position and the grid untouched. Otherwise
        // it becomes the saved scroll position, and the selection is posted so it runs after the
        // grid handles the change.
        final int position = fragment.adapter.getCurrentPosition();
        final int p = position >= 0 ? position : GridFragment.scrollPosition;
        if (position >= 0) {
            GridFragment.scrollPosition = position;
            fragment.adapter.addItem((MediaItem) null);
            fragment.gridView.clearFocus();
            fragment.gridView.post(new SelectionRunnable(this, p));
        }

        // A pending folder is opened only if it appears in the new data. The search is refreshed
        // either way.
        if (fragment.pendingFolder != null) {
            final int idx = fragment.adapter.indexOfItem(fragment.pendingFolder);
            if (idx >= 0) {
                GridFragment.openFullScreen(fragment, idx, fragment.pendingFolder);
            }
            GridFragment.clearPendingFolder(fragment);
        }
    }
}
