package com.telteno.mobile.sync;

import android.view.MenuItem;

/**
 * Test menu item that shows or hides the hidden files.
 */
final class DrawerItemClickListener2 implements MenuItem.OnMenuItemClickListener
{
    final MainActivity activity;

    DrawerItemClickListener2(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        MainActivity.toggleHiddenFiles(activity);
        // Returning true marks the menu click as consumed, so no other handler runs.
        return true;
    }
}
