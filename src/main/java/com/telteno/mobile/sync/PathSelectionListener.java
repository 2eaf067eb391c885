package com.telteno.mobile.sync;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.util.Logger;

/**
 * Forwards every selected path item to GridFragment.prepareAndOpenFolder after logging it.
 */
final class PathSelectionListener implements PathItemListener {

    final GridFragment fragment;

    PathSelectionListener(GridFragment theFragment){
        fragment = theFragment;
    }

    /**
     * @param item The selected MediaItem.
     */
    @Override
    public final void onItemSelected(final MediaItem item) {
        Logger.logDebug(
                "GridFragment", "onPathSelected: " + item);
        GridFragment.prepareAndOpenFolder(fragment, item);
    }
}
