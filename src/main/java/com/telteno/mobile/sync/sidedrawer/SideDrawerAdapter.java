/*
 * Backs the side drawer's expandable list with a fixed set of rows built once in the constructor.
 * Each top-level row is a group, and only the help row has children, held in a map keyed by that
 * row object. Group and child views come from each row's createView, and the adapter passes the
 * expanded state to the help row first. Ids are title resource ids, and selectItem moves the check
 * mark among the checkable rows by that same id.
 */
package com.telteno.mobile.sync.sidedrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;

import java.util.ArrayList;
import java.util.HashMap;

public final class SideDrawerAdapter extends BaseExpandableListAdapter {

    /**
     * Group rows in display order; a group's position is its index here.
     */
    private final ArrayList<DrawerRow> items = new ArrayList<DrawerRow>();
    /**
     * Children per group row, looked up by the row object. Only the help row has an entry, so
     * every other group reports zero children.
     */
    private final HashMap<DrawerRow, ArrayList<DrawerRow>> childrenByGroup = new HashMap<DrawerRow, ArrayList<DrawerRow>>();
    /**
     * Shared by every row for inflating layouts and reading resources.
     */
    final Context context;

    public SideDrawerAdapter(Context context) {

        this.context = context;

        items.add(new TitleItem(this));
        items.add(new CheckableItem(this, R.drawable.sidebar_allfiles, R.string.SIDEBAR_HOME_TITLE));
        items.add(new CheckableItem(this, R.drawable.sidebar_devices, R.string.SIDEBAR_DEVICES_TITLE));
        items.add(new CheckableItem(this, R.drawable.sidebar_sync, R.string.SIDEBAR_SYNC_TITLE));

        // Positions after this point shift with these flags. With both on, help is group 10 and
        // account is 11; with both off, help is 8 and account is 9.
        if (SyncApplication.isContactsBackupEnabled()) {
            items.add(new CheckableItem(this, R.drawable.sidebar_contacts, R.string.SIDEBAR_CONTACTS_TITLE));
        }
        if (SyncApplication.isSmsBackupEnabled()) {
            items.add(new CheckableItem(this, R.drawable.sidebar_messages, R.string.SIDEBAR_MESSAGES_TITLE));
        }

        items.add(new DividerItem(this));

        items.add(new SideDrawerItem(this, R.drawable.sidebar_settings, R.string.SIDEBAR_SETTINGS_TITLE));
        items.add(new SideDrawerItem(this, R.drawable.sidebar_about, R.string.SIDEBAR_ABOUT_TITLE));

        items.add(new DividerItem(this));

        {
            ExpandableItem item = new ExpandableItem(this);

            // Add an "expandable group"
            this.items.add(item);

            // These rows exist only as children, so selectItem, which scans only top-level rows,
            // never reaches them.
            ArrayList<DrawerRow> helpItems = new ArrayList<DrawerRow>();
            helpItems.add(new SideDrawerItem(this, R.drawable.sidebar_spacer, R.string.SIDEBAR_HELP_SHOW_TIPS));
            helpItems.add(new LinkItem(this,  R.drawable.sidebar_spacer, R.string.SIDEBAR_HELP_ONLINE_HELP));

            // Add its children
            childrenByGroup.put(item, helpItems);
        }

        items.add(new AccountItem(this));
    }

    @Override
    public final boolean hasStableIds() {
        // Ids are not unique: the title row and both dividers all report 0.
        return false;
    }

    @Override
    public final int getGroupCount() {
        return items.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        // The id is the row's title resource id; rows without a title fall back to 0.
        DrawerRow row = items.get(groupPosition);
        if (row instanceof SideDrawerItem) {
            return ((SideDrawerItem) row).getTitleRes();
        } else {
            return 0;
        }
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        DrawerRow row = (DrawerRow) getGroup(groupPosition);
        // The expanded state must be stored before createView, which reads it to pick the collapse
        // or expand icon.
        if (row instanceof ExpandableItem) {
            ((ExpandableItem) row).setExpanded(isExpanded);
        }
        // A new view is inflated on every call; convertView is not reused.
        return items.get(groupPosition).createView();
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        DrawerRow groupRow = items.get(groupPosition);
        if (groupRow != null) {
            ArrayList<DrawerRow> children = childrenByGroup.get(groupRow);
            if (children != null) {
                return children.size();
            }
        }
        return 0;
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        DrawerRow groupRow = items.get(groupPosition);
        if (groupRow != null) {
            ArrayList<DrawerRow> children = childrenByGroup.get(groupRow);
            if (children != null) {
                // A group with no children gives null, which getChildId turns into id 0 and
                // getChildView into a null view.
                return children.get(childPosition);
            }
        }
        return null;
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        // Return the title's resource ID as covered in getGroupId() / SideDrawerItem.getTitleRes()
        Object object = getChild(groupPosition, childPosition);
        // Same rule as getGroupId: the help children yield the SIDEBAR_HELP_SHOW_TIPS and
        // SIDEBAR_HELP_ONLINE_HELP ids, and anything else yields 0.
        if (object instanceof SideDrawerItem) {
            return ((SideDrawerItem) object).getTitleRes();
        } else {
            return 0;
        }
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Each child is placed inside a freshly inflated side_drawer_child_wrapper container
        // instead of being returned directly.
        DrawerRow row = (DrawerRow) getChild(groupPosition, childPosition);
        if (row != null) {
            // Wrap the row's view in a separate container view
            FrameLayout wrapper = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.side_drawer_child_wrapper, null);

            // Add the actual view
            wrapper.addView(row.createView());

            return wrapper;
        } else {
            return null;
        }
    }

    /**
     * Checks the top-level checkable row whose title id equals titleResId and unchecks the rest.
     * An id that matches none, such as R.string.SIDEBAR_SETTINGS_TITLE, leaves every checkable row
     * unchecked.
     */
    public final void selectItem(int titleResId) {
        for (DrawerRow row : items) {
            if (row instanceof CheckableItem) {
                CheckableItem item = (CheckableItem) row;
                if (item.getTitleRes() == titleResId) {
                    item.setChecked(true);
                } else {
                    item.setChecked(false);
                }
            }
        }
    }
}
