/*
 * Opens the delete-or-restore choice for the device bound to this listener, which sits on the
 * own-device row. It stores that device in the static ContactsFragment.selectedDevice, then
 * refuses to go on for this device while a contacts backup or scan runs. Otherwise it records
 * whether the own device was chosen, so the state listeners know when to close dialogs, and shows
 * the operation dialog.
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

final class DeviceClickListener implements View.OnClickListener {
    final ContactsFragment fragment;
    final DeviceFolder device;

    DeviceClickListener(ContactsFragment contactsFragment, DeviceFolder format) {
        fragment = contactsFragment;
        device = format;
    }

    @Override
    public final void onClick(View view) {
        // Set before the busy check, so a refused click still leaves selectedDevice pointing at
        // this device while isOwnDeviceSelected keeps its old value.
        ContactsFragment.selectedDevice = device;
        if (ClientPreferences.getUnformattedDeviceName().equals(ContactsFragment.selectedDevice.getName()))
        {
            if ((BackupService.getTransferController().getState().equals(BackupState.BACKING_UP_CONTACTS)) ||
                    (BackupScannerService.getScanState().getState().equals(BackupState.SCANNING_CONTACTS)))
            {
                Logger.logDebug("ContactsFragment", "refusing to open operation selection dialog for own device while backup is ongoing");
                return;
            }
            fragment.isOwnDeviceSelected = true;
        }
        else
        {
            fragment.isOwnDeviceSelected = false;
        }

        // String.format with no arguments returns the text as is, apart from format sequences such
        // as %%.
        String title = String.format(fragment.getString(R.string.AUTO_BACKUP_BACKED_UP_CONTACTS_FROM_THIS_DEVICE_TITLE));
        ArrayList operationStringIds = new ArrayList();
        // These ids come back to selectOperation as the chosen operation.
        operationStringIds.add(Integer.valueOf(R.string.ACTION_AUTO_BACKUP_CONTACTS_DELETE_TITLE));
        operationStringIds.add(Integer.valueOf(R.string.ACTION_AUTO_BACKUP_RESTORE_CONTACTS_TITLE));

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
