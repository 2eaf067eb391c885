/*
 * Menu item handler that shows the help overlay and consumes the click; unlike the drawer's tips
 * entry, it leaves the presented flag as it is.
 */
package com.telteno.mobile.sync;

import android.view.MenuItem;

final class HelpMenuItemClickListener implements MenuItem.OnMenuItemClickListener
{
    final MainActivity activity;

    HelpMenuItemClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        
        activity.showHelpOverlay();
        return true;
    }
}
