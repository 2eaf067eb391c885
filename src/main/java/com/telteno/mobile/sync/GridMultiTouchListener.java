/*
 * Lets a user in selection mode check or uncheck a run of grid items with two fingers. The
 * positions under the first two fingers bound an inclusive range whose checked state is set in the
 * adapter, after which the grid is redrawn and the activity's buttons refreshed. The dragging flag
 * links the second finger's down event to the following up event, which is then consumed too.
 */
package com.telteno.mobile.sync;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.telteno.mobile.sync.util.Logger;

import java.util.HashSet;
import java.util.Set;

final class GridMultiTouchListener implements View.OnTouchListener {

    final GridFragment fragment;
    final MainActivity activity;
    /**
     * Whether a two-finger selection gesture is in progress.
     */
    private boolean dragging;

    GridMultiTouchListener(GridFragment theFragment, MainActivity main){
        fragment = theFragment;
        activity = main;
        dragging = false;
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent event) {
        boolean rets = false;
        // Re-attaches the fragment as scroll listener on every touch, undoing
        // GridPositionCallback, which detaches it while setting a position so that change is not
        // stored.
        fragment.gridView.setOnScrollListener(fragment);
        if (!activity.getSidebarController().isSelectionMode()) {
            // Outside selection mode the event is not consumed, so normal grid touch handling
            // runs.
            return rets;
        }

        if (event.getAction() == MotionEvent.ACTION_UP && dragging) {
            dragging = false;
            rets = true;
        } else if (event.getActionMasked() ==
                MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() > 1) {
            dragging = true;
            final int x1 = (int)event.getX(0);
            final int y1 = (int)event.getY(0);
            final int x2 = (int)event.getX(1);
            final int y2 = (int)event.getY(1);
            final Set<Integer> indexes = new HashSet<Integer>();
            // pointToPosition gives a negative value when a finger is not over an item, and then
            // nothing is changed.
            final int position1 = fragment.gridView.pointToPosition(
                    x1, y1);
            final int position2 = fragment.gridView.pointToPosition(
                    x2, y2);
            Logger.logDebug("GridFragment", position1 + ","
                    + position2);
            if (position1 >= 0 && position2 >= 0) {
                // Both ends are included whatever the finger order; fingers on positions 7 and 3
                // give 3, 4, 5, 6 and 7.
                for (int i = Math.min(position1, position2);
                     i <= Math.max(position1, position2);
                     ++i) {
                    indexes.add(i);
                }
                // The range is unchecked only when both end items are already checked; otherwise
                // every position in it is checked.
                final boolean selectedValue = GridColumnAdapter.isItemChecked(
                                fragment.adapter.getItemAt(position1)) &&
                        GridColumnAdapter.isItemChecked(
                                fragment.adapter.getItemAt(position2));
                for (int i : indexes) {
                    if (selectedValue) {
                        fragment.adapter.setItemChecked(i,
                                false);
                    } else {
                        fragment.adapter.setItemChecked(i,
                                true);
                    }
                    final View v = fragment.gridView.getChildAt(i);
                    if (v != null) {
                        ImageView checkbox = (ImageView)v.findViewById(
                                R.id.gridColumnImageSelectedCheckbox);
                        ImageView overlay = (ImageView)v.findViewById(
                                R.id.gridColumnImageSelectedOverlay);

                        if (selectedValue) {
                            checkbox.setSelected(true);
                            overlay.setVisibility(View.VISIBLE);
                        } else {
                            checkbox.setSelected(false);
                            overlay.setVisibility(View.GONE);
                        }
                    }
                }
                fragment.gridView.invalidateViews();
                activity.updateButtons();
            }
            // The two-finger down is consumed even when a finger missed an item.
            rets = true;
        }

        return rets;
    }
}
