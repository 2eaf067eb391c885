/*
 * Routes a click on an action view to the activity's sidebar controller by the view's ID. The
 * controller must already exist, and an ID that it reports as unhandled fails an assertion.
 */
package com.telteno.mobile.sync;

import android.view.View;

import junit.framework.Assert;

final class ActionsClickListener implements View.OnClickListener
{
    final MainActivity activity;

    ActionsClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        boolean handled = false;
        Assert.assertNotNull(activity.sidebarController);
        handled = activity.sidebarController.onActionSelected(v.getId(), activity);
        if (!handled)
        {
            Assert.fail();
        }
    }
}
