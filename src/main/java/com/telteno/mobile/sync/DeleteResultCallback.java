/*
 * Handles the backend answer for one file deletion started by DeleteService. It records analytics
 * and logs the outcome, and it adds the path to the service's failed list unless the backend
 * answered 400. It then removes the path from the pending set, clears the current task and asks
 * the service for the next file, so deletions proceed one after another.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.analytics.OmnitureWrapper;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.util.Logger;

final class DeleteResultCallback implements RequestListener {

    /** The service which deletes files on users behalf */
    final DeleteService service;

    /** Path of the file deleted */
    final String path;

    DeleteResultCallback(DeleteService deleteService, String filename) {
        this.service = deleteService;
        this.path = filename;
    }

    @Override
    public final void onRequestComplete(BackendRequest result) {
        if (result.hasFailed()) {
            OmnitureWrapper.trackDeleteFailed(this.path);
            Logger.logWarning("DeleteService", "File deletion failed: " + this.path + " code: "
                    + result.getStatusCode());
            // A file that no longer exists in the cloud is not retried
            if (400 == result.getStatusCode()) {
                Logger.logWarning("DeleteService", "Tried deleting file that doesn't exist in cloud: " + this.path);
            } else {
                this.service.failedFiles.add(this.path);
            }
        } else {
            OmnitureWrapper.trackDelete(this.path);
            Logger.logDebug("DeleteService", "File deleted: " + this.path);
        }

        // Runs for success and failure alike, so each answered request ends the file's pending
        // state before the next deletion is started.
        this.service.filesToDelete.remove(this.path);
        this.service.clearCurrentTask();

        this.service.deleteNextFile();
    }
}
