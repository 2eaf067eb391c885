/*
 * Cancels the running contacts restore when a button on the restore progress dialog is pressed.
 */
package com.telteno.mobile.sync.contacts;

import android.content.DialogInterface;

import com.telteno.mobile.sync.util.Logger;

final class RestoreDialogClickListener implements DialogInterface.OnClickListener {
    final ContactsFragment fragment;

    RestoreDialogClickListener(ContactsFragment contactsFragment) {
        fragment = contactsFragment;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int which) {
        Logger.logDebug("ContactsFragment", "cancelRestore");

        // Clearing restoreTask keeps a second press from cancelling again.
        if (fragment.restoreTask != null) {
            fragment.restoreTask.cancel();
            fragment.restoreTask = null;
        }
    }
}
