/*
 * Handles the end of a chunked backup upload started by BackupUploadTask.execute. It first
 * releases the transfer session the task acquired, then branches on the request outcome. A quota
 * error sets the backup service's quota flag. A socket timeout permits up to two retries. Any
 * other failure finishes the task with its byte progress, and success marks the file's cache row
 * as uploaded. Finally it requeues the task, lets the progress tracker decide on the next task, or
 * reports the done and failure counts to the listener.
 */
package com.telteno.mobile.sync.filetransfer;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telteno.mobile.backend.command.ErrorCode;
import com.telteno.mobile.backend.command.FsioBackendCommand;
import com.telteno.mobile.backend.command.PartialUploadRequest;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.backup.cache.BackupCacheManager;
import com.telteno.mobile.sync.backup.cache.BackupItemInfo;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.NonRepeatableRequestException;

final class BackupUploadCallback implements RequestListener {
    final BackupUploadTask task;
    BackupUploadCallback(BackupUploadTask outerClass) {
        task = outerClass;
    }

    public final void onRequestComplete(final BackendRequest result) {
        // Released before any branching, so every outcome frees the session, including a retry;
        // each execute creates and acquires a new one.
        task.transferSession.release();
        
        // These two flags are set in the outcome branches and read at the end to choose between
        // requeueing, asking the tracker, or reporting progress.
        boolean errorOccurred = false;
        boolean retryOperation = false;
        
        if (result.hasFailed()) {
            errorOccurred = true;
            final ErrorCode errorResponse = 
                ((FsioBackendCommand) result).getResult();
            // Only a non-null error code reaches the revocation handler, but isQuotaExceeded below
            // still receives the possibly null response.
            if (errorResponse != null) {
                FsioBackendCommand.handleRevocation(errorResponse.getCode());
            }
            // A quota error finishes the task as one failure (update 0, 1) and sets the global
            // flag. With that flag set, the closing block skips the tracker and reports progress
            // directly.
            if (ErrorMessages.isQuotaExceeded(errorResponse)) {
                task.getServiceStatus().update(task.getCategory(),
                    ErrorMessages.getResultErrorMessage(task.listener.getContext(), 
                    errorResponse));
                task.listener.onTaskCompleted(task);
                task.getServiceStatus().update(task.getCategory(), 0, 1);
                BackupService.setQuotaExceeded(true);
            } else {
                final IOException saveIssue = result.getFailure();
                
                // The uploader id is stored in uploadedPath and the cache, so a retry of this same
                // task passes it to ChunkedUploader.start in execute. uploader is assigned only
                // after start returns, hence the null check.
                if (task.uploader != null) {
                    String uploadId = task.uploader.getUploadId();
                    task.setUploadedPath(uploadId);
                    BackupCacheManager.markUploadStarted(task);
                }
                // Only timeouts are retried: a ClientProtocolException caused by a
                // NonRepeatableRequestException, or a bare SocketTimeoutException. retryCount 0
                // and 1 allow a retry, and 2 ends the task.
                if (saveIssue instanceof ClientProtocolException) {
                    if ((saveIssue.getCause() instanceof NonRepeatableRequestException)
                        || (saveIssue instanceof SocketTimeoutException)) {
                        retryOperation = task.retryCount < 2;
                    }
                } else if (saveIssue instanceof SocketTimeoutException) {
                    retryOperation = task.retryCount < 2;
                }
                
                // On a final failure the progress is set to what was actually sent. By default
                // that is 0 of the local file's length; for a PartialUploadRequest it is its own
                // counts, e.g. 4096 of 10000 bytes.
                if (!retryOperation) {
                    task.listener.onTaskCompleted(task);
                    task.getServiceStatus().update(task.getCategory(),
                        ErrorMessages.getResultErrorMessage(task.listener.getContext(), 
                        errorResponse));
                    long usedBytes = new File(
                        task.backupFile.getLocalPath()).length();
                    long uploadedBytes = 0L;
                    if (result instanceof PartialUploadRequest) {
                        usedBytes = ((PartialUploadRequest) result).getFileLength();
                        uploadedBytes = ((PartialUploadRequest) result).getUploadedBytes();
                    }
                    task.updateProgress(uploadedBytes, usedBytes);
                }
            }
        } else {
            // On success no resume id is kept, either in the task or in the cache row's
            // bytes_upload_id, and the task counts as one done and zero failed.
            task.setUploadedPath((String) null);
            task.listener.onTaskCancelled(task);
            task.getServiceStatus().update(task.getCategory(), 1, 0);

            final BackupItemInfo info = task.backupFile;

            // Update the backup cache entry of this file.
            final SQLiteDatabase db = BackupCacheManager.getDatabase();
            final ContentValues item = new ContentValues();
            item.put("backup_status", Integer.valueOf(3));
            // Modification time and checksum are stored with the status, so the cache row
            // describes the version of the file that was uploaded.
            item.put("last_modified", info.getLastModified());
            item.put("file_checksum", info.getChecksum());
            item.put("bytes_upload_id", "");

            db.beginTransaction();

            try {
                int rows = db.update("backup", item, "local_path = ?", 
                    new String[] {info.getLocalPath()});
                
                // local_path must match at most one cache row. If the assertion fails or an
                // SQLException is thrown, setTransactionSuccessful is skipped and endTransaction
                // rolls the update back.
                Assert.assertTrue(rows < 2);
                db.setTransactionSuccessful();
            } catch (SQLException sqle) {
                sqle.printStackTrace();
                throw sqle;
            } finally {
                db.endTransaction();
            }
        }
        // While the listener reports paused, nothing is requeued and the tracker is not asked;
        // only the current counts are reported.
        if (task.listener.isPaused()) {
            final int completed = task.getServiceStatus().getDone(
                task.getCategory());
            final int currentTotal = task.getServiceStatus()
                .getFailureCount(task.getCategory());
            task.listener.onProgress(task, completed, currentTotal);
        } else {
            boolean requestProgress = true;
            if (!BackupService.isQuotaExceeded()) {
                if (errorOccurred) {
                    // A retry increments retryCount and requeues this same task instance, and no
                    // progress is reported because the task is not finished.
                    if (retryOperation) {
                        task.retryCount++;
                        task.progressTracker.requeueTask(task);
                        requestProgress = false;
                    } else {  
                        task.getServiceStatus().update(task.getCategory(), 
                            0, 1);
                        // After a final failure the tracker runs the next task; progress is
                        // reported once none is left.
                        requestProgress = !task.progressTracker.isLastTask(task);
                    }
                } else {
                    // After a success, deferTask decides; when it returns true, progress is not
                    // reported here.
                    requestProgress = (!task.progressTracker.deferTask(task));
                }
            }
            
            if (requestProgress) {
                final int completed = task.getServiceStatus().getDone(
                    task.getCategory());
                final int currentTotal = task.getServiceStatus()
                    .getFailureCount(task.getCategory());            
                task.listener.onProgress(task, completed, currentTotal);
            }
        }
    }

}
