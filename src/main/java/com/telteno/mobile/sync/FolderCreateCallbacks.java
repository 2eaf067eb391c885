/*
 * Checks a folder name typed into the create-folder dialog and, on submit, sends a request to
 * create that folder under the currently stored folder path. A rejected name shows its error in
 * the dialog. The reply goes to a FolderCreateResultListener, which reaches the host activity
 * through this object.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.metadata.CreateFolderBatch;
import com.telteno.mobile.backend.metadata.CreateFolderOperation;
import com.telteno.mobile.sync.dialogs.CreateFolderDialogFragment;
import com.telteno.mobile.sync.dialogs.FolderNameListener;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

/**
 * Utility class implementing callback methods for UI action in
 * <code>CreateFolderDialogFragment</code>
 */
final class FolderCreateCallbacks implements FolderNameListener {

    final ActionsMenuController host;
    final CreateFolderDialogFragment fragment;

    FolderCreateCallbacks(ActionsMenuController host,
            CreateFolderDialogFragment fragment) {
        this.host = host;
        this.fragment = fragment;
    }

    @Override
    public final boolean validate(String text) {
        boolean isOk = false;

        // A null name is rejected without any error text. Otherwise the host returns a string
        // resource id, and 0 means the name is acceptable.
        if (text != null) {
            int errorStringResId = ActionsMenuController.getFolderNameError(host, text);

            if (errorStringResId != 0) {
                fragment.setErrorText(host.activity.getString(
                        errorStringResId));
            } else {
                isOk = true;
            }
        }

        return isOk;
    }

    @Override
    public final void submit(String text) {
        String objectName;
        String currentFolderName = ClientPreferences.getCurrentFolderPath();
        // Joins with exactly one slash: path /Photos with name New gives /Photos/New, and path /
        // gives /New.
        if (!currentFolderName.endsWith("/")) {
            objectName = currentFolderName + "/" + text;
        } else {
            objectName = currentFolderName + text;
        }

        Logger.logDebug("ActionsMenuConfig", "attempting to create folder: "
                + objectName);
        CreateFolderOperation op = new CreateFolderOperation(objectName);
        CreateFolderBatch createFolder = new CreateFolderBatch(op);
        // The backend session is reached through the application object; the reply arrives later
        // through the listener, not in this call.
        SyncApplication app = (SyncApplication) host.activity.getApplication();
        // create folder.
        app.getBackendSession().sendRequest(createFolder,
                new FolderCreateResultListener(this, createFolder));
    }
}
