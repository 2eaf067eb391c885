/*
 * Finishes a file download once its backend request completes. It first releases the task's
 * transfer lock. On failure it picks a status message, decides whether to retry, and then either
 * schedules the retry or reports the failure and deletes the partial temp file. On success it
 * moves the temp file onto the target path, optionally asks the media scanner to index it, and
 * informs the listener. Both paths end by letting the progress tracker decide whether a general
 * status update is still needed.
 */
package com.telteno.mobile.sync.filetransfer;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.telteno.mobile.analytics.OmnitureWrapper;
import com.telteno.mobile.backend.command.ErrorCode;
import com.telteno.mobile.backend.command.FileDownloadRequest;
import com.telteno.mobile.backend.command.FsioBackendCommand;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;

/**
 * Holds the task being finished and a context that the success branch uses for the media scan.
 */
final class FileDownloadCallback implements RequestListener {
    final DownloadTask task;
    final Context context;

    FileDownloadCallback(final DownloadTask task, final Context context) {
        this.task = task;
        this.context = context;
    }

    @Override
    public final void onRequestComplete(final BackendRequest request) {
        // Released first so the lock is dropped on every outcome, including the early return taken
        // for a retry.
        task.transferSession.release();
        if (request.hasFailed()) {
            OmnitureWrapper.trackTransferFailed(task.request.type);
            // This local shadows the field, so failure messages use the application context while
            // the success branch below scans with the field.
            final Context context = SyncApplication.getAppContext();
            final FileDownloadRequest fdReq = (FileDownloadRequest)request;
            boolean retry = false;
            boolean forceNotifyBecauseError = false;

            // Try to find something descriptive in the request. Fallback to generic messages later on..
            final IOException failure = request.getFailure();
            final ErrorCode code = fdReq.getResult();
            String statusText = ErrorMessages.getResultErrorMessage(context, code);
            if (failure != null) {
                final String failMessage = failure.getMessage();
                if (failMessage != null) {
                    if (failMessage.contains("Connection already shutdown")) {
                        // The post-increment compares the old count: with retryCount at 0, 1 and 2
                        // a retry is chosen and at 3 it is not, so a task gets at most three
                        // retries for this message.
                        if (task.retryCount++ < 3) {
                            retry = true;
                        }
                    }
                }
            }

            // Later checks override earlier text, so a code of 127 that is also treated as a
            // revocation ends with the access-denied message. A non-null code updates the state
            // even when a retry follows.
            if (code != null) {
                if (code.getCode() == 127) {
                    // malicious file!
                    statusText = context.getString(R.string.ERROR_MALICIOUS_FILE);
                    forceNotifyBecauseError = true;
                }
                if (code.getCode() == 126) {
                    // malware check incomplete!
                    statusText = context.getString(R.string.ERROR_MALWARE_SCANNING_INCOMPLETE);
                    forceNotifyBecauseError = true;
                }
                // Access denied by the backend.
                if (FsioBackendCommand.handleRevocation(code.getCode())) {
                    statusText = context.getString(R.string.ERROR_ACCESS_DENIED);
                    forceNotifyBecauseError = true;
                }

                task.getServiceStatus().updateState(task.getCategory(), statusText);
            } else if (!retry){
                // Only notify server errors if no retries are performed
                task.getServiceStatus().updateState(task.getCategory(), ErrorMessages.getIoErrorMessage(task.listener.getContext(), request.getFailure()));
            }

            if (retry) {
                // Schedules the task's timeout runnable 60*1000 = 60000 ms later and drops the
                // partial file, then returns before any progress or completion is reported.
                task.handler2.postDelayed(task.timeoutTask, 60*1000);
                if (task.tempFile.exists()) {
                    task.tempFile.delete();
                }
                return;
            }

            if (forceNotifyBecauseError) {
                // Reports 0 and 1, the reverse of the 1 and 0 sent on success, then completes and
                // untracks the task and finishes the notifier.
                task.getServiceStatus().updateState(task.getCategory(), 0, 1);
                task.progressTracker.completeTask(task);
                task.progressTracker.untrackTask(task);
                task.getServiceStatus().finish();
            } else {
                // The request's sequence value serves as the total, so progress shows how far the
                // download got before it failed.
                final long bytesTotal = task.request.sequence;
                final long bytesDownloaded = fdReq.getDownloadedBytes();
                task.updateProgress(bytesDownloaded, bytesTotal);
                task.getServiceStatus().notifyDone();
            }

            // After a failure that is not retried, the partial temp file is deleted.
            if (task.tempFile.exists()) {
                task.tempFile.delete();
            }
        } else {
            task.getServiceStatus().updateState(task.getCategory(), 1, 0);
            if (task.tempFile.exists()) {
                // A failed rename is only logged, so the temp file stays in place and the listener
                // is still told.
                if (!task.tempFile.renameTo(task.targetFile)) {
                    Logger.logError("FileDownloadTask", "rename failed: " + task.tempFile + " -> " + task.targetFile);
                }
            }
            if (task.mediaScan) {
                MediaScannerConnection.scanFile(context, new String[] { task.targetFile.getAbsolutePath() }, null, null);
            }
            // The success path reports the task to the listener through onTaskCancelled.
            task.listener.onTaskCancelled(task);
            OmnitureWrapper.trackTransferDownload(task.request.type);
        }

        // A general update is sent only when the tracker's shouldNotify returns false.
        if (!task.progressTracker.shouldNotify(task)) {
            task.getServiceStatus().notifyUpdate();
        }
    }
}
