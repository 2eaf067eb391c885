package com.telteno.mobile.sync;

/**
 * Notified by ItemListAdapter.onChanged only while its notifyEnabled flag is set.
 */
public interface DataChangeListener {

    /**
     * Called when the underlying data has changed.
     */
    public void onChanged();
}
