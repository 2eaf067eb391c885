/*
 * Click handler that opens the side drawer of the main activity, showing drawerList.
 */
package com.telteno.mobile.sync;

import android.view.View;

final class ShowFilesClickListener implements View.OnClickListener
{
    final MainActivity activity;

    ShowFilesClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        activity.drawerLayout.openDrawer(activity.drawerList);
    }
}
