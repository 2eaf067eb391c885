/*
 * Opens the delete-or-restore choice for the rows of other devices, with one listener shared by
 * all of them. It finds the clicked device in devicesByName through the row's tag. It then stores
 * selectedDevice, refuses while this device's contacts are backing up or scanning, records
 * isOwnDeviceSelected and shows the operation dialog.
 */
package com.telteno.mobile.sync.contacts;

import android.os.Bundle;
import android.view.View;

import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.backup.BackupScannerService;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.dialogs.OperationSelectionDialogFragment;
import com.telteno.mobile.sync.notification.BackupState;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;

final class DeviceViewClickListener implements View.OnClickListener {
    final ContactsFragment fragment;

    DeviceViewClickListener(ContactsFragment contactsFragment) {
        fragment = contactsFragment;
    }

    @Override
    public final void onClick(View view) {
        // The clicked row carries the device name as its tag
        ContactsFragment.selectedDevice = (DeviceFolder) fragment.devicesByName.get(view.getTag());
        // Rows here come only from devices whose name differed from the stored device name at
        // refresh, so this branch matters only if that name changed since.
        if (ClientPreferences.getUnformattedDeviceName().equals(ContactsFragment.selectedDevice.getName())) {

            if (BackupService.getTransferController().getState().equals(BackupState.BACKING_UP_CONTACTS) ||
                    BackupScannerService.getScanState().getState().equals(BackupState.SCANNING_CONTACTS)) {
                Logger.logDebug("ContactsFragment", "refusing to open operation selection dialog for own device while backup is ongoing");
                return;
            }

            fragment.isOwnDeviceSelected = true;
        } else {
            fragment.isOwnDeviceSelected = false;
        }

        String title = String.format(fragment.getString(R.string.AUTO_BACKUP_BACKED_UP_CONTACTS_FROM_THIS_DEVICE_TITLE));
        ArrayList operationStringIds = new ArrayList();
        // Autoboxed here; the own-row listener boxes the same ids with Integer.valueOf.
        operationStringIds.add(R.string.ACTION_AUTO_BACKUP_CONTACTS_DELETE_TITLE);
        operationStringIds.add(R.string.ACTION_AUTO_BACKUP_RESTORE_CONTACTS_TITLE);

        Bundle bundle = new Bundle();
        bundle.putString(OperationSelectionDialogFragment.TITLE_ARGUMENT, title);
        bundle.putIntegerArrayList(OperationSelectionDialogFragment.OPERATION_STRING_IDS_ARGUMENT,
                operationStringIds);

        fragment.operationDialog = new OperationSelectionDialogFragment();
        // Set through a static method before show, since the dialog calls back into the fragment.
        OperationSelectionDialogFragment.setListener(fragment);
        fragment.operationDialog.setArguments(bundle);
        fragment.operationDialog.show(fragment.getActivity().getSupportFragmentManager(), "operation_selection_dlg");
    }
}
