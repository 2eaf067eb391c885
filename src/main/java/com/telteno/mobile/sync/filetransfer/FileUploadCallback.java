/*
 * Handles the end of an upload request. On failure it reports the error text and progress and
 * hands the task back to the listener. On success it records the upload and clears the stored
 * upload id. Finally the progress tracker decides whether a general update is sent.
 */
package com.telteno.mobile.sync.filetransfer;

import com.telteno.mobile.analytics.OmnitureWrapper;
import com.telteno.mobile.backend.command.ErrorCode;
import com.telteno.mobile.backend.command.FsioBackendCommand;
import com.telteno.mobile.backend.command.PartialUploadRequest;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.ErrorMessages;

import java.io.File;

final class FileUploadCallback implements RequestListener {
    final FileUploadTask task;
    final File file;

    FileUploadCallback(final FileUploadTask task, final File file) {
        this.task = task;
        this.file = file;
}

    @Override
    public final void onRequestComplete(final BackendRequest request) {
        boolean showError = false;
        // Released before either branch so the lock never outlives the request.
        task.transferSession.release();

        if (request.hasFailed()) {
            task.getServiceStatus().updateState(task.getCategory(), 0, 1);
            // Assumes every request delivered here is a backend command; any other type would
            // throw ClassCastException.
            final FsioBackendCommand command = (FsioBackendCommand) request;
            final ErrorCode code = command.getResult();
            showError = true;
            OmnitureWrapper.trackTransferFailedFile(file);

            if (code != null) {
                // Called only for its effect; its return value is not used here.
                FsioBackendCommand.handleRevocation(code.getCode());
            }

            // A quota failure finishes without any progress update.
            if (ErrorMessages.isQuotaExceeded(code)) {
                task.getServiceStatus().updateState(task.getCategory(), ErrorMessages.getResultErrorMessage(task.listener.getContext(), code));
                task.listener.onTaskCompleted(task);
                task.getServiceStatus().finish();
            } else {
                task.listener.onTaskCompleted(task);
                task.getServiceStatus().updateState(task.getCategory(), ErrorMessages.getResultErrorMessage(task.listener.getContext(), code));
                // Progress defaults to 0 of the local file length, while a partial upload reports
                // its own numbers: a 10 MB file failing after 4 MB gives updateProgress(4 MB, 10
                // MB).
                long lengthTotal = file.length();
                long lengthDone = 0;
                if (request instanceof PartialUploadRequest) {
                    PartialUploadRequest pur = (PartialUploadRequest)request;
                    lengthTotal = pur.getFileLength();
                    lengthDone = pur.getUploadedBytes();
                }
                task.updateProgress(lengthDone, lengthTotal);
                task.getServiceStatus().finish();
            }
        } else {
            task.getServiceStatus().updateState(task.getCategory(), 1, 0);
            OmnitureWrapper.trackTransferUploadFile(file);
            // Clearing the id means a later execute starts the upload without a previous id.
            task.setUploadedPath(null);
        }

        boolean shouldNotify;
        if (showError) {
            // On error the result of completeTask decides, and a false return triggers the update.
            shouldNotify = !task.progressTracker.completeTask(task);
        } else {
            shouldNotify = !task.progressTracker.shouldNotify(task);
        }

        if (shouldNotify) {
            task.getServiceStatus().notifyUpdate();
        }
    }
}
