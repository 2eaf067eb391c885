/*
 * Decides whether the wizard may go on to register the device after the device-folder request.
 * Success, or a failure with code 111, calls registerDevice with the list given at construction.
 * Any other failure dismisses the progress dialog and shows a bad-server-response error.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.devicefolder.CreateDeviceFolderRequest;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;

import java.util.List;

final class WizardListResultListener implements RequestListener {

    final AutoBackupWizardActivity wizard;
    final List list;

    WizardListResultListener(AutoBackupWizardActivity wizard, List list) {
        this.wizard = wizard;
        this.list = list;
    }

    @Override
    public final void onRequestComplete(BackendRequest backendRequest) {
        if (backendRequest.isSuccessful()) {
            wizard.registerDevice(list);
        } else {
            // The error code is read through CreateDeviceFolderRequest, so this listener must be
            // attached to that type, and a null error code throws on the next line.
            CreateDeviceFolderRequest cdfRequest = (CreateDeviceFolderRequest) backendRequest;
            if (cdfRequest.getErrorCode().getCode() == 111) {
                // This is a scenario where device folder was already created
                wizard.registerDevice(list);
            } else {
                SyncProgressDialog.dismissProgress(wizard,
                        AutoBackupWizardActivity.progressDialogTag);
                final int errorTextId = R.string.ERROR_BAD_SERVER_RESPONSE;
                SyncDialog.showDialog(wizard,
                        AutoBackupWizardActivity.dialogTag,
                        wizard.getString(errorTextId)
                );
            }
        }
    }
}
