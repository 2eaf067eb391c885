/*
 * Handles taps on child rows of the side drawer, whose child IDs are string resource IDs. One
 * entry resets and shows the help tips; another opens the online help page in a browser. After any
 * nonzero item the group collapses, and the drawer closes on a later pass of the message queue.
 */
package com.telteno.mobile.sync;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ExpandableListView;

import com.telteno.mobile.analytics.AnalyticsEvent;
import com.telteno.mobile.analytics.OmnitureWrapper;
import com.telteno.mobile.sync.sidedrawer.SideDrawerAdapter;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

final class ChildClickListener implements ExpandableListView.OnChildClickListener
{
    final MainActivity activity;

    ChildClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    ChildClickListener(MainActivity activity, byte paramByte)
    {
        this(activity);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        SideDrawerAdapter adapter = (SideDrawerAdapter) activity.drawerList.getExpandableListAdapter();
        int drawerItem = (int) adapter.getChildId(groupPosition, childPosition);
        // An ID of 0 is ignored and leaves the drawer as it is.
        if (drawerItem != 0)
        {
            switch (drawerItem)
            {
            case R.string.SIDEBAR_HELP_SHOW_TIPS:
                // Clears the presented flag before showing the overlay, the reverse of what
                // HideBannerClickListener records.
                ClientPreferences.setHelpOverlayPresented(false);
                activity.showHelpOverlay();
                break;
            case R.string.SIDEBAR_HELP_ONLINE_HELP:
                Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.URL_HELP)));
                OmnitureWrapper.trackEvent(AnalyticsEvent.ACCOUNT_HELP);
                try
                {
                    activity.startActivity(urlIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    // When no app can open the link, the error is logged and a dialog is shown
                    // instead.
                    Logger.logException("MainActivity", "", e);
                    SyncDialog.showDialog(activity, "", activity.getString(R.string.ERROR_NO_SUITABLE_PICKER));
                }
                break;
            default:
                break;
            }

            activity.drawerList.collapseGroup(groupPosition);

            // Posting defers the close until after this click has been handled.
            Handler h = new Handler();
            h.post(new DrawerRefreshRunnable(this));
        }

        // false leaves the click to the list's default handling.
        return false;
    }
}
