/*
 * Reacts to a finished backend request about a set of media items: on failure it removes each
 * item's entry, keyed by its unique key, from the application's starring-state map, and on success
 * it changes nothing.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;

import java.util.Iterator;
import java.util.Set;

final class RemovedItemsListener implements RequestListener {
    final Set items;
    final SyncApplication application;

    RemovedItemsListener(SyncApplication application2, Set set) {
        application = application2;
        items = set;
    }

    @Override
    public final void onRequestComplete(BackendRequest request) {
        if (request.hasFailed()) {
            Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                // Every element must be a MediaItem, or the cast throws.
                MediaItem mediaItem = (MediaItem) iterator.next();
                application.starringStates.remove(mediaItem.uniqueKey);
            }
        }
    }
}
