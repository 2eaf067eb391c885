package com.telteno.mobile.sync.sidedrawer;

import android.view.View;

/**
 * One drawer entry. Each call here inflates a new view, and the adapter relies on that when it
 * adds child views to a wrapper.
 */
interface DrawerRow {

    /**
     * Creates the row view.
     * @return row view
     */
    View createView();

}
