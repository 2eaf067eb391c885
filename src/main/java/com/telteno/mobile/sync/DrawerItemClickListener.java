/*
 * Menu item handler that asks MainActivity to refresh through refreshFromMenu, then reports the
 * click as consumed by returning true.
 */
package com.telteno.mobile.sync;

import android.view.MenuItem;

final class DrawerItemClickListener implements MenuItem.OnMenuItemClickListener
{
    final MainActivity activity;

    DrawerItemClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        MainActivity.refreshFromMenu(activity);
        return true;
    }
}
