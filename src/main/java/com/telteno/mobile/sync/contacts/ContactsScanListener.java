/*
 * Does for scan events what ContactsBackupListener does for backup events. While contacts are
 * being scanned and the own device is selected, it closes the open operation and confirmation
 * dialogs. It also shows the scan on the own-device row.
 */
package com.telteno.mobile.sync.contacts;

import com.telteno.mobile.sync.notification.BackupState;
import com.telteno.mobile.sync.notification.BackupStateEvent;
import com.telteno.mobile.sync.notification.BackupStateListener;

final class ContactsScanListener implements BackupStateListener {
    final ContactsFragment fragment;

    ContactsScanListener(ContactsFragment contactsFragment) {
        fragment = contactsFragment;
    }

    @Override
    public final void onBackupStateChanged(BackupStateEvent stateEvent) {
        boolean isScanningContacts = stateEvent.getState().equals(BackupState.SCANNING_CONTACTS);

        if (isScanningContacts && fragment.isOwnDeviceSelected) {
            if (fragment.operationDialog != null) {
                fragment.operationDialog.dismiss();
                fragment.operationDialog = null;
            }
            if (fragment.confirmationDialog != null) {
                fragment.confirmationDialog.dismiss();
                fragment.confirmationDialog = null;
            }
        }

        // Any other scan state clears the indicator, even one a backup event set.
        fragment.ownDeviceStatus.setUpdating(isScanningContacts);
    }
}
