package com.telteno.mobile.sync;

final class GridPositionCallback implements PositionCallback {

    final GridFragment fragment;

    GridPositionCallback(GridFragment theFragment) {
        fragment = theFragment;
    }

    @Override
    public final void setPosition(final int pos) {
        // We don't want pos changes to trigger save pos storage
        fragment.gridView.setOnScrollListener(null);
        fragment.gridView.setSelection(pos);
        // Stored here because the scroll listener that would save it is detached. The next touch
        // reattaches it.
        GridFragment.scrollPosition = pos;
    }
}
