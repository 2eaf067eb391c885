/*
 * Handles the reply to one create-folder batch; success only logs, and any failure shows an error
 * dialog. A failed batch shows a generic failure title. A failed operation inside a successful
 * batch also appends a code-specific message when ErrorMessages knows the code.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.metadata.CreateFolderBatch;
import com.telteno.mobile.backend.command.batch.Request;
import com.telteno.mobile.backend.command.batch.Response;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

final class FolderCreateResultListener implements RequestListener {

    final FolderCreateCallbacks parent;
    final CreateFolderBatch request;

    FolderCreateResultListener(FolderCreateCallbacks parent,
            CreateFolderBatch request) {
        this.parent = parent;
        this.request = request;
    }

    @Override
    public final void onRequestComplete(BackendRequest result) {
        String errorMessage = null;
        if (result.isSuccessful()) {
            // The batch holds exactly one operation, so these checks ensure its response exists
            // before it is read; a failed check throws instead of showing a dialog.
            Assert.assertEquals(1, request.getOperationCount());
            Request r = request.getOperation(0);
            Assert.assertNotNull(r);
            Response response = r.getResponse();
            Assert.assertNotNull(response);

            if (response.isSuccessful()) {
                Logger.logDebug("ActionsMenuConfig", "folder created successfully");

                errorMessage = null;
            } else {
                errorMessage = parent.host.activity.getString(
                        R.string.ERROR_FOLDER_CREATION_FAILED_TITLE);

                int errorCode = response.getErrorCode();

                Logger.logError("ActionsMenuConfig", "folder creation failer, error " + errorCode);
                // A null default makes unknown codes return null, so only known codes add a second
                // line; code 111 gives the failure title, a newline, then the already-exists text.
                final String message =
                        ErrorMessages.getErrorCodeMessageOrDefault(parent.host.activity,
                                errorCode, null);
                if (message != null) {
                    errorMessage += "\n" + message;
                }
            }
        } else {
            Logger.logError("ActionsMenuConfig", "folder creation batch operation failed");
            errorMessage = parent.host.activity.getString(
                    R.string.ERROR_FOLDER_CREATION_FAILED_TITLE);
        }

        // A null message means success, so no dialog is shown.
        if (errorMessage != null) {
            SyncDialog.showDialog(this.parent.host.activity, "folder_create_error_dlg", errorMessage);
        }
    }
}
