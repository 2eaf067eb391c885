/*
 * Confirm handler that, whichever button it is attached to, resets the application's cached
 * content and clears its message store.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;

final class LogoutConfirmListener implements DialogInterface.OnClickListener
{

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        SyncApplication app = (SyncApplication) SyncApplication.getAppContext();
        app.resetCachedContent();
        app.getMessageStore().clear();
    }
}
