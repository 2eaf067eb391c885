/*
 * Downloads one MediaItem into a target folder. execute picks a non-colliding target name and
 * streams into a timestamped .download file through a FileDownloadRequest. Completion goes to
 * FileDownloadCallback and progress to DownloadProgressListener. Tasks compare equal and hash by
 * their MediaItem, so two tasks for the same item are interchangeable in equals-based collections.
 * A Handler holds a timeout runnable that requeues the task, and enqueue removes it before the
 * task re-enters the queue.
 */
package com.telteno.mobile.sync.filetransfer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.FileDownloadRequest;
import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.HardwareLockManager;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.notification.BackupState;
import com.telteno.mobile.sync.notification.BackupStateEvent;
import com.telteno.mobile.sync.util.DeviceIds;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class for tasks that download files from the backend services.
 */
public class DownloadTask extends FileTransferTask {
    /**
     * The final file name chosen by execute; it differs from the item's name when a numbered copy
     * is created.
     */
    File targetFile;
    
    /**
     * The file the request writes into, named from the target's base path plus the current
     * milliseconds.
     */
    File tempFile;
    
    final Handler handler2;
    protected final MediaItem request;
    /**
     * When false, an existing file is kept and a numbered name is chosen instead.
     */
    private final boolean overwrite;

    final boolean mediaScan;
    final Runnable timeoutTask;
    int retryCount;
    
    /**
     * Creates a new download task.
     */
    public DownloadTask(final MediaItem mediaEntry, 
        Uri targetUri,
        final String targetFolder,
        final boolean overwriteExisting,
        final boolean scanMedia) 
    {
        super(targetUri, targetFolder);
        request = mediaEntry;
        overwrite = overwriteExisting;
        mediaScan = scanMedia;
        // Created on the constructing thread, so the timeout runnable is delivered on that
        // thread's looper.
        handler2 = new Handler();
        timeoutTask = new DownloadCancelRunnable(this);
    }

    @Override
    public int hashCode() {
        return request.hashCode();
    }
    
    public final String getFileName() {
        return request.name;
    }


    @Override
    public final void enqueue(SessionWrapper session) {
        if ((handler2 != null) && (timeoutTask != null)) {
            // Removing a pending timeout first keeps a stale runnable from requeueing the task
            // after it has been enqueued again.
            handler2.removeCallbacks(timeoutTask);
        }
        super.enqueue(session);
    }

    /**
     * {@inheritDoc}
     */
    public void execute(SessionWrapper client,
        final Context context) 
    {
        try {
            final String serverPath = request.getDataUrl();
            // new File(name).getName() keeps only the last segment of the item's name, so the file
            // always lands directly in remoteFolder.
            File targetFile = 
                new File(remoteFolder, new File(request.name).getName());
            String basePath = targetFile.getPath();
            final int idx = basePath.lastIndexOf(".");
            // Strip the extension only, never a dot in a folder name.
            if (idx != -1 && idx > basePath.lastIndexOf(File.separator)) {
                basePath = basePath.substring(0, idx);
            }
            
            // Example: if photo.jpg exists, photo(1).jpg is tried, then photo(2).jpg, until a free
            // name is found; the counter restarts at 1 on every execute.
            if (targetFile.exists() && !overwrite) {
                final String ext = DeviceIds.getFileExtension(targetFile.getPath());
                String appender = "";
                if (ext.length() > 0) {
                    appender = "." + ext;
                }
                int counter = 1;

                do {
                    targetFile = new File(basePath + "(" + String.valueOf(counter) + ")" + appender);
                    counter++;
                } while (targetFile.exists());
            }
            // The local variable shadows the field, so the chosen file must be copied here for
            // DownloadProgressListener and the callback to see it.
            this.targetFile = targetFile;

            // The temporary name is built on the base path without extension, e.g.
            // /dir/photo-<millis>.download.
            final String tempPath = (basePath + "-" + Long.toString(System.currentTimeMillis())) 
                + ".download";
            tempFile = new File(tempPath);
            // The session is acquired only after sendRequest returns and pendingRequest has been
            // set.
            transferSession = new HardwareLockManager();
            getServiceStatus().update(BackupState.DOWNLOADING_FILES, targetFile.getName(), 0.0f);
            final FileDownloadRequest fileRequest = new FileDownloadRequest(serverPath, 
                                               tempFile,
                                               new DownloadProgressListener(this));
            client.sendRequest(fileRequest, new FileDownloadCallback(this, context));
            pendingRequest = fileRequest;
            transferSession.acquire(context);
        } catch (final IOException e) {
            
            // A FileNotFoundException is replaced by one carrying the localized not-enough-space
            // message; other I/O errors are posted unchanged.
            if (e instanceof FileNotFoundException) {
                final String errorMessage = context.getString(R.string.ERROR_UNABLE_TO_LOAD_NOT_ENOUGH_SPACE);
                postFailure(new FileNotFoundException(errorMessage));
            } else {
                postFailure(e);
            }
        }
        
    }
    
    @Override
    public boolean equals(Object arg0) 
    {
        boolean result = false;
        
        if (this == arg0) {
            result = true;
        } else if ((arg0 == null) || (getClass() != arg0.getClass())) {
            result = false;
        } else {
            final DownloadTask other = (DownloadTask) arg0;
            result = this.request.equals(other.request);
        }
        return result;
    } 

    @Override
    protected BackupStateEvent getServiceStatus() {
        return FileTransferService.getDownloadNotifier();
    }

    
    @Override
    protected final BackupState getCategory()
    {
        return BackupState.DOWNLOADING_FILES;
    }

}
