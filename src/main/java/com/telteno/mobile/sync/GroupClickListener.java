/*
 * Handles taps on the side drawer's top-level rows, whose group IDs are string resource IDs.
 * Account opens a web page, about and settings open their activities, and home, devices and sync
 * switch to GridFragment when needed and then select the matching SidebarSection. Contacts and
 * messages stop their loaders before their fragment is shown. Every handled row except help closes
 * the drawer through a posted GroupRefreshRunnable, and an unknown ID fails an assertion.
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
import com.telteno.mobile.sync.contacts.ContactsFragment;
import com.telteno.mobile.sync.messages.MessagesFragment;
import com.telteno.mobile.sync.sidedrawer.SideDrawerAdapter;
import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

final class GroupClickListener implements ExpandableListView.OnGroupClickListener
{
    final MainActivity activity;

    GroupClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
    {
        // handled turns false only for unknown IDs; skipGroupCollapse keeps the drawer open for
        // the help row.
        boolean handled = true;
        boolean skipGroupCollapse = false;

        SideDrawerAdapter adapter = (SideDrawerAdapter) activity.drawerList.getExpandableListAdapter();
        int drawerItem = (int) adapter.getGroupId(groupPosition);
        // An ID of 0 is ignored, with no assertion and no change to the drawer.
        if (drawerItem != 0)
        {
            switch (drawerItem)
            {

            case R.string.SIDEBAR_ACCOUNT_TITLE:
                Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.URL_CHANGE_ACCOUNT_DETAILS)));
                OmnitureWrapper.trackEvent(AnalyticsEvent.ACCOUNT_MY_ACCOUNT);
                try
                {
                    activity.startActivity(urlIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    // When no browser can open the page, the error is logged and a dialog is shown
                    // instead.
                    Logger.logException("MainActivity", "", e);
                    SyncDialog.showDialog(activity, "", activity.getString(R.string.ERROR_NO_SUITABLE_PICKER));
                }
                break;
            case R.string.SIDEBAR_ABOUT_TITLE:
            {
                Intent aboutIntent = new Intent(activity, AboutActivity.class);
                // Request code 0 marks the about screen and 1 marks the settings screen below.
                activity.startActivityForResult(aboutIntent, 0);
            }
                break;

            case R.string.SIDEBAR_HOME_TITLE:
            case R.string.SIDEBAR_DEVICES_TITLE:
            case R.string.SIDEBAR_SYNC_TITLE:
                // If the grid fragment is already shown it is kept, and only the section changes.
                if (!(activity.getMainFragment() instanceof GridFragment))
                {
                    try
                    {
                        activity.syncController.showFragment(GridFragment.class.getName(), activity);
                    }
                    catch (SyncIOException e)
                    {
                        // A failure to open the fragment is only logged; the section is still
                        // applied below.
                        Logger.logDebug("MainActivity", "Could not open GridFragment: " + e.getMessage());
                    }
                }
                if (drawerItem == R.string.SIDEBAR_HOME_TITLE)
                {
                    MainActivity.showDrawerSection(activity, SidebarSection.ALL_FILES);
                    break;
                }
                else if (drawerItem == R.string.SIDEBAR_DEVICES_TITLE)
                {
                    MainActivity.showDrawerSection(activity, SidebarSection.DEVICES);
                    break;
                }
                else if (drawerItem == R.string.SIDEBAR_SYNC_TITLE)
                {
                    MainActivity.showDrawerSection(activity, SidebarSection.SYNC);
                    break;
                }
                Assert.fail();
                break;
            case R.string.SIDEBAR_CONTACTS_TITLE:
                try
                {
                    // The contacts loader is released before the fragment is shown, and the
                    // messages case likewise stops device list loading first.
                    ContactsFragment.releaseContactsLoader();
                    activity.syncController.showFragment(ContactsFragment.class.getName(), activity);
                }
                catch (SyncIOException e)
                {
                    Logger.logDebug("MainActivity", "Could not open ContactsFragment: " + e.getMessage());
                }
                break;
            case R.string.SIDEBAR_MESSAGES_TITLE:
                try
                {
                    MessagesFragment.stopDeviceListLoading();
                    activity.syncController.showFragment(MessagesFragment.class.getName(), activity);
                }
                catch (SyncIOException e)
                {
                    Logger.logDebug("MainActivity", "Could not open MessagesFragment: " + e.getMessage());
                }
                break;
            case R.string.SIDEBAR_SETTINGS_TITLE:
            {
                Intent settingsIntent = new Intent(activity, SettingsActivity.class);
                activity.startActivityForResult(settingsIntent, 1);
            }
                break;
            case R.string.SIDEBAR_HELP_TITLE:
                // The drawer stays open so the help group's children, handled by
                // ChildClickListener, stay reachable.
                skipGroupCollapse = true;
                break;
            default:
                handled = false;
                break;
            }

            if (handled)
            {
                if (!skipGroupCollapse)
                {
                    Handler h = new Handler();
                    // Posting lets the drawer close after this click has been processed.
                    h.post(new GroupRefreshRunnable(this));
                }
            }
            else
            {
                Assert.fail("Invalid drawer item id.");
            }
        }

        // Returns false in every case, so the list still applies its default expand or collapse to
        // the group.
        return false;
    }

    GroupClickListener(MainActivity activity, byte paramByte)
    {
        this(activity);
    }
}
