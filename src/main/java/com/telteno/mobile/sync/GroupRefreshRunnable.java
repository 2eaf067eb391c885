/*
 * GroupClickListener posts this to close the side drawer once a group click has been processed.
 */
package com.telteno.mobile.sync;

final class GroupRefreshRunnable implements Runnable
{
    final GroupClickListener owner;

    GroupRefreshRunnable(GroupClickListener owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        this.owner.activity.drawerLayout.closeDrawer(this.owner.activity.drawerList);
    }
}
