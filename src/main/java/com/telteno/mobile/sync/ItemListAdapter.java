/*
 * Base list adapter that shows the items of the shared media cache window and reacts to its
 * changes. The constructor registers the adapter as the window's observer. On each change the
 * adapter refreshes the Android list and, unless notifications are turned off, informs the
 * DataChangeListener. Subclasses implement onBindItem, which ItemLoadCallback invokes once an item
 * requested through getItemWithCallback arrives. Selection state is kept in CacheSelections rather
 * than in the adapter.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.cache.CacheObserver;
import com.telteno.mobile.sync.cache.CacheSelections;
import com.telteno.mobile.sync.cache.CacheWindow;
import com.telteno.mobile.sync.cache.MediaDatabase;

public abstract class ItemListAdapter extends BaseAdapter implements CacheObserver {

    /** Application context which can access resources */
    protected final Context context;

    /** Inflater used for creating list item views */
    protected final LayoutInflater inflater;

    /** Cache window holding the listed items */
    private final CacheWindow itemList;

    /**
     * Flag which allows disabling automatic notification of the DataChangeListener on updates in cache.
     */
    protected boolean notifyEnabled;

    /** Listener reacting on data change events */
    private final DataChangeListener changeListener;

    public ItemListAdapter(Context context, DataChangeListener listener) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemList = MediaDatabase.getCacheManager();
        // From here on, updates to the cache window reach this adapter through onChanged.
        this.itemList.setObserver(this);
        this.changeListener = listener;
        this.notifyEnabled = true;
    }

    @Override
    public int getCount() {
        return this.itemList.getCount();
    }
    
    /**
     * Always returns null; items are accessed by position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * The callback captures this adapter, the view and the position, so the asynchronously loaded
     * item is bound to the view it was requested for.
     */
    protected final MediaItem getItemWithCallback(int position, View view) {
        ItemLoadCallback callback = new ItemLoadCallback(this, view, position);
        return this.itemList.getItemAsync(position, callback);
    }

    public final void setFilter(String path) {
        this.itemList.setFolder(path);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * notifyDataSetChanged always runs, so the list stays in step with the cache; only the
     * DataChangeListener call is gated by notifyEnabled.
     */
    @Override
    public final void onChanged() {
        // notify Android framework about change(s)
        notifyDataSetChanged();

        // user notification
        if (this.notifyEnabled) {

            getCount();
            this.changeListener.onChanged();
        }
    }

    // -------------------
    // item data update
    // -------------------

    protected final MediaItem getItemAt(int position) {
        MediaItem item = this.itemList.getItem(position);
        return item;
    }

    public final int getCurrentPosition() {
        return this.itemList.getCurrentPosition();
    }

    public final void addItem(MediaItem newItem) {
        this.itemList.setCurrentItem(newItem);
    }

    /**
     * Returns false and leaves the selection untouched when the item is not a regular item;
     * returns true once the new state has been stored.
     */
    public final boolean setItemChecked(Integer position, boolean checked) {
        MediaItem item = getItemAt(position);

        if (!item.isRegularItem()) {
            return false;
        }

        CacheSelections.setSelected(item, checked);

        return true;
    }

    public static boolean isItemChecked(MediaItem item) {
        return CacheSelections.isSelected(item);
    }

    public final boolean hasRegularItems() {

        boolean hasRegular = false;

        // Scans from the start and stops at the first regular item; an empty window gives false.
        int size = this.itemList.getCount();
        for (int i = 0; i < size; i++) {
            MediaItem item = this.itemList.getItem(i);
            if (item.isRegularItem()) {
                hasRegular = true;
                break;
            }
        }

        return hasRegular;
    }

    public final int indexOfItem(MediaItem searchItem) {
        return this.itemList.findPositionFor(searchItem);
    }

    protected abstract void onBindItem(MediaItem item, View container, int position);
}
