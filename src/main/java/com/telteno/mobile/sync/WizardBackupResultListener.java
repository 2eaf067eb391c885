/*
 * Handles the result of the wizard's device-folder request. On success it saves the device name,
 * the device id and the response's data folder in ClientPreferences, then completes the wizard. On
 * failure it dismisses the progress dialog and shows a bad-server-response error.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.devicefolder.CreateDeviceFolderRequest;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.util.ClientPreferences;

final class WizardBackupResultListener implements RequestListener {

    final AutoBackupWizardActivity wizard;
    final String loginName;
    final String authToken;

    WizardBackupResultListener(AutoBackupWizardActivity wizard, String loginName, String authToken) {
        this.wizard = wizard;
        this.loginName = loginName;
        this.authToken = authToken;
    }

    @Override
    public final void onRequestComplete(BackendRequest backendRequest) {
        if (backendRequest.isSuccessful()) {
            // The device name and id come from the constructor's loginName and authToken, not from
            // the response.
            final String deviceName = loginName;
            final String deviceId = authToken;

            ClientPreferences.setDeviceName(deviceName);
            ClientPreferences.setDeviceId(deviceId);

            // This cast requires that the listener is attached only to a
            // CreateDeviceFolderRequest; any other type throws ClassCastException.
            CreateDeviceFolderRequest request = (CreateDeviceFolderRequest) backendRequest;
            String deviceDataFolder = request.getResponse().getDataFolder();
            ClientPreferences.setDeviceDataFolder(deviceDataFolder);

            wizard.completeWizard();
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
