/*
 * Uploads one file tracked in the backup cache through a ChunkedUploader, reporting to the backup
 * service's transfer controller under BACKING_UP_FILES. create builds the task from a cache entry
 * and seeds uploadedPath with the entry's upload id, which execute passes to the uploader. execute
 * deletes the cache row of a missing or unreadable file and lets the tracker move on. Otherwise it
 * starts the chunked upload, with BackupUploadCallback handling completion and
 * BackupUploadProgressListener handling progress. retryCount is shared with the callback, which
 * requeues the task after a timeout.
 */
package com.telteno.mobile.sync.filetransfer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.ChunkedUploader;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.HardwareLockManager;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.backup.cache.BackupCacheManager;
import com.telteno.mobile.sync.backup.cache.BackupItemInfo;
import com.telteno.mobile.sync.notification.BackupState;
import com.telteno.mobile.sync.notification.BackupStateEvent;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * File upload task for the automatic backup service.
 */
public final class BackupUploadTask extends FileUploadTask {
    private final String tag;
    final BackupItemInfo backupFile;
    /**
     * Changed only by BackupUploadCallback when a timeout is retried; values 0 and 1 still permit
     * another attempt.
     */
    int retryCount;
        
    private BackupUploadTask(File actualFile, BackupItemInfo backupEntry) {
        super(Uri.fromFile(actualFile), actualFile.getParent());
        tag = "FileAutoUploadTask"; 
        backupFile = backupEntry;
        retryCount = 0;
    }
    
    public static BackupUploadTask create(BackupItemInfo info) {
        final File targetFile = new File(info.getLocalPath());
        final BackupUploadTask task = 
            new BackupUploadTask(targetFile, info);
        task.uploadedPath = info.getUploadId();
        return task;
    }
    
    @Override 
    protected final BackupStateEvent getServiceStatus() {

        return BackupService.getTransferController();
    }

    @Override
    protected final BackupState getCategory() {
        return  BackupState.BACKING_UP_FILES;
    }
    
    public final BackupItemInfo getBackupFile() {
        return backupFile;
    }
    
    @Override
    public final void execute(SessionWrapper backendSession,
        final Context context) 
    {
        // The file is shown at zero progress before it is checked, so the status is reset even for
        // a file that is then dropped from the cache.
        getServiceStatus().update(getCategory(), this.getFileName(), 
            0.0F);
        try {
            final String path = backupFile.getLocalPath();
            final File file = new File(path);

            // A missing or unreadable file is removed from the cache instead of failing, and it is
            // counted neither as done nor as failed.
            if (!file.exists() || !file.canRead()) {
                // The file cannot be uploaded, so drop it from the backup cache.
                Logger.logDebug("BackupCacheManager", "removeWaitingFile: " + path);
                final SQLiteDatabase db = BackupCacheManager.getDatabase();
                db.beginTransaction();
                try {
                    db.delete("backup", "local_path = ? ", new String[] {path});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // The tracker runs the next task; progress is reported once none is left.
                if (!progressTracker.isLastTask(this)) {
                    final int completed = getServiceStatus().getDone(
                        BackupState.BACKING_UP_FILES);
                    final int currentTotal = getServiceStatus().getFailureCount(
                        BackupState.BACKING_UP_FILES);
                    listener.onProgress(this, completed, currentTotal);
                }
            } else {
                // A new session is created for each attempt and is acquired only after start
                // returns. BackupUploadCallback releases it, and reads uploader, which is set only
                // after start succeeds.
                transferSession = new HardwareLockManager();
                final ChunkedUploader fileUploader = 
                    new ChunkedUploader(
                        backendSession, new BackupUploadCallback(this));
                final String targetFolder = backupFile.getRemotePath();        
                new Date(file.lastModified());
                fileUploader.start(targetFolder, file, uploadedPath, new BackupUploadProgressListener(this, file, fileUploader));
                uploader = fileUploader;
                transferSession.acquire(context);
            }
        } catch (final IOException e) {
            // An IOException from start counts the file as one failure with an I/O message.
            // deferTask then decides whether progress is reported, as after a successful upload in
            // the callback.
            getServiceStatus().update(getCategory(), ErrorMessages.getIoErrorMessage(listener.getContext(), e));
            listener.onTaskCompleted(this);
            getServiceStatus().update(getCategory(), 0, 1);
            if (!progressTracker.deferTask(this)) {
                final int currentTotal = getServiceStatus().getFailureCount(getCategory());
                final int completed = getServiceStatus().getDone(getCategory());
                listener.onProgress(this, completed, currentTotal);
            }
        }
    }
}
