/*
 * Handles a tap on a grid cell in one of two ways. In selection mode it toggles the tapped item's
 * checked state in the adapter, mirrors that on the cell's checkbox and overlay views, and
 * refreshes the activity's buttons. Otherwise it sets the activity's selection and opens the item,
 * either as a folder or in full screen. The keyboard is hidden after either path.
 */
package com.telteno.mobile.sync;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.backend.command.MediaItem;

final class GridItemClickListener implements AdapterView.OnItemClickListener {

    final GridFragment fragment;
    final MainActivity activity;

    GridItemClickListener(GridFragment theFragment, MainActivity main){
        fragment = theFragment;
        activity = main;
    }

    @Override
    public final void onItemClick(final AdapterView parent, final View view,
                                  final int position, final long id) {
        if (activity.getSidebarController().isSelectionMode()) {
            final ImageView checkbox =
                    (ImageView)view.findViewById(
                            R.id.gridColumnImageSelectedCheckbox);
            final ImageView overlay =
                    (ImageView)view.findViewById(
                            R.id.gridColumnImageSelectedOverlay);
            // The checkbox's selected state is read as the item's checked state, so this relies on
            // the adapter binding the checkbox from the current selections.
            if (checkbox.isSelected()) {
                fragment.adapter.setItemChecked(position, false);
                checkbox.setSelected(false);
                overlay.setVisibility(View.GONE);
            } else {
                // The adapter can refuse to check an item; the views change only when
                // setItemChecked returns true.
                if (fragment.adapter.setItemChecked(position, true)) {
                    checkbox.setSelected(true);
                    overlay.setVisibility(View.VISIBLE);
                }
            }
            activity.updateButtons();
        } else {
            final boolean filterActive = FilterConfiguration
                    .isDeviceFilterActive();

            MediaItem item = fragment.adapter.getItemAt(position);

            // A null item counts as not a folder and is passed to openFullScreen.
            final boolean folder =
                    item != null && item.type.equals(ItemType2.FOLDER);

            if (filterActive) {
                // With the device filter active, go back to the first position
                if (folder) {
                    GridFragment.restoreFilter();
                    fragment.clearSearchField();
                }
                // Position 0 is used here instead of the tapped position, for folders and other
                // items alike.
                activity.setSelection(0);
            } else {
                activity.setSelection(position);
            }

            if (folder) {
                GridFragment.openFolder(fragment, item);
            } else {
                GridFragment.openFullScreen(fragment, position, item);
            }
        }
        fragment.hideKeyboard();
    }
}
