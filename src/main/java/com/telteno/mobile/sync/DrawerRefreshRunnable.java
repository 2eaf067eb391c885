/*
 * ChildClickListener posts this to close the side drawer after a child click has been handled.
 */
package com.telteno.mobile.sync;

final class DrawerRefreshRunnable implements Runnable
{
    final ChildClickListener owner;

    DrawerRefreshRunnable(ChildClickListener owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        this.owner.activity.drawerLayout.closeDrawer(this.owner.activity.drawerList);
    }
}
