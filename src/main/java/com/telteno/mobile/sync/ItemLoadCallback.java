/*
 * Carries an adapter, a view and a position into an asynchronous cache lookup. When the item
 * arrives, it passes all three to the adapter's onBindItem.
 */
package com.telteno.mobile.sync;

import android.view.View;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.cache.ContentMediaListener;

final class ItemLoadCallback implements ContentMediaListener {
    final ItemListAdapter adapter;
    final View view;
    final int position;

    ItemLoadCallback(ItemListAdapter adapter, View view, int position) {
        this.adapter = adapter;
        this.view = view;
        this.position = position;
    }

    @Override
    public final void onItemLoaded(MediaItem item) {
        this.adapter.onBindItem(item, view, position);
    }
}
