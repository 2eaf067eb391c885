/*
 * Moves the grid selection to a position fixed when GridDataSetListener posts it, so it runs after
 * the data change is handled.
 */
package com.telteno.mobile.sync;

final class SelectionRunnable implements Runnable {

    final GridDataSetListener owner;
    final int position;

    SelectionRunnable(final GridDataSetListener theOwner, final int thePosition) {
        owner = theOwner;
        position = thePosition;
    }

    @Override
    public final void run() {
        owner.fragment.gridView.setSelection(position);
    }
}
