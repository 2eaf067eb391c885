/*
 * Dialog click handler that, whichever button was pressed, asks the application's backend client
 * to log out.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;

final class SignOutDialogListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    SignOutDialogListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        ((SyncApplication) SyncApplication.getAppContext()).getBackendClient().logout();
    }
}
