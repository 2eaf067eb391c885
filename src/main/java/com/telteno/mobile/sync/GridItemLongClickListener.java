/*
 * Starts selection mode from a long press on a grid cell; if selection mode is already on, the
 * press is consumed and nothing changes.
 */
package com.telteno.mobile.sync;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.telteno.mobile.sync.cache.CacheSelections;

final class GridItemLongClickListener implements AdapterView.OnItemLongClickListener {

    final GridFragment fragment;

    GridItemLongClickListener(GridFragment theFragment) {
        fragment = theFragment;
    }

    @Override
    public final boolean onItemLongClick(final AdapterView parent,
                                         final View view, final int position,
                                         final long id) {
        // trigger select mode
        if (!((MainActivity)(fragment.getActivity())).getSidebarController().isSelectionMode()) {
            ImageView checkbox =
                    ((ImageView)view.findViewById(
                            R.id.gridColumnImageSelectedCheckbox));
            ImageView overlay = ((ImageView)view.findViewById(
                    R.id.gridColumnImageSelectedOverlay));

            // Earlier selections are dropped so the new mode begins with only the pressed item
            // checked.
            CacheSelections.clearSelections();
            // If the adapter refuses to check the item, selection mode is not started and the cell
            // stays unchanged.
            if (fragment.adapter.setItemChecked(position, true)) {
                checkbox.setSelected(true);
                ((MainActivity)(fragment.getActivity())).getSidebarController()
                        .startSelectionMode(fragment.getActivity());
                overlay.setVisibility(View.VISIBLE);
            }

        }
        // Always true, so the long press is consumed even when nothing was selected, and no item
        // click follows it.
        return true;
    }
}
