/*
 * Reacts to backup-state events for the contacts screen. While contacts are backing up and this
 * device's row is the one selected, it closes any open operation or confirmation dialog. It
 * mirrors the backup state on the own-device row, and on completion drops the shared loader and
 * reloads the device list before redrawing.
 */
package com.telteno.mobile.sync.contacts;

import com.telteno.mobile.sync.notification.BackupState;
import com.telteno.mobile.sync.notification.BackupStateEvent;
import com.telteno.mobile.sync.notification.BackupStateListener;

final class ContactsBackupListener implements BackupStateListener {
    final ContactsFragment fragment;

    ContactsBackupListener(ContactsFragment contactsFragment) {
        fragment = contactsFragment;
    }

    @Override
    public final void onBackupStateChanged(BackupStateEvent stateEvent) {
        boolean isBackingUpContacts = stateEvent.getState().equals(BackupState.BACKING_UP_CONTACTS);

        // Dialogs close only when the own device is selected, since its backup is changing;
        // dialogs for other devices stay open.
        if (isBackingUpContacts && fragment.isOwnDeviceSelected) {
            if (fragment.operationDialog != null) {
                fragment.operationDialog.dismiss();
                fragment.operationDialog = null;
            }
            if (fragment.confirmationDialog != null) {
                fragment.confirmationDialog.dismiss();
                fragment.confirmationDialog = null;
            }
        }

        // Any state other than backing up clears the indicator, even one the scan listener set.
        fragment.ownDeviceStatus.setUpdating(isBackingUpContacts);
        if (stateEvent.getState().equals(BackupState.COMPLETED)) {
            ContactsFragment.releaseContactsLoader();
            fragment.loadContacts();
            fragment.refresh(false, false);
        }
    }
}
