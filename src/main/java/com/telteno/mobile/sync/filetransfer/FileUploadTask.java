/*
 * Uploads one local file in chunks. execute builds the remote path, creates the transfer lock, and
 * starts a chunked uploader wired to the completion and progress callbacks. It then acquires the
 * lock, which the completion callback later releases. The upload id is read from the uploader on
 * each progress update and on restore, fed into the next start, and cleared on success.
 */
package com.telteno.mobile.sync.filetransfer;

import android.content.Context;
import android.net.Uri;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.ChunkedUploader;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.HardwareLockManager;
import com.telteno.mobile.sync.notification.BackupState;
import com.telteno.mobile.sync.notification.BackupStateEvent;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class FileUploadTask extends FileTransferTask {
    /** Id of the upload, taken from the running uploader. Cleared when the upload completes. */
    protected String uploadedPath;

    /** The running uploader, if any */
    protected ChunkedUploader uploader;

    protected long lastKnownSize = -1;

    public final String getUploadId() {
        return uploadedPath;
    }
    public final void setUploadedPath(final String uploadedPath) {
        this.uploadedPath = uploadedPath;
    }

    public FileUploadTask(final Uri u, final String remoteFoldiMcFolderFace) {
        super(u, remoteFoldiMcFolderFace);
    }

    @Override
    public void execute(final SessionWrapper session, final Context context) {
        try {
            final File localFile = new File(this.uri.getPath());
            // Must exist before the uploader starts, because the completion callback releases it.
            transferSession = new HardwareLockManager();

            final ChunkedUploader uploader = new ChunkedUploader(session, new FileUploadCallback(this, localFile));
            final String fileName = localFile.getName();

            StringBuilder sb = new StringBuilder();
            // checks if there is a valid custom folder
            if (remoteFolder != null && remoteFolder.length() > 0) {
                // Slashes are added only where missing: "photos" becomes "/photos/name" and "/a/"
                // gives "/a/name".
                if (!remoteFolder.startsWith ("/")) {
                    sb.append("/");
                }
                sb.append(remoteFolder);
                if (!remoteFolder.endsWith("/")) {
                    sb.append("/");
                }
            } else {
                final String webDeviceFolder = ClientPreferences.getWebDevicePrefix();
                sb.append(webDeviceFolder);
                if (!webDeviceFolder.endsWith("/")) {
                    sb.append("/");
                }
            }
            sb.append(fileName);
            final String remotePath = sb.toString();

            final Date lastModified = new Date(localFile.lastModified());

            getServiceStatus().updateState(getCategory(), getFileName(), 0.0f);
            // Passes the saved upload id, which is null on a fresh upload.
            uploader.start(remotePath, localFile, uploadedPath, new FileUploadProgressCallback(this, localFile));

            this.uploader = uploader;
            transferSession.acquire(context);
        } catch (IOException e) {
            this.getServiceStatus().updateState(getCategory(), ErrorMessages.getIoErrorMessage(listener.getContext(), e));
            this.getServiceStatus().finish();
            this.progressTracker.reset();
        }
    }

    /**
     * Also cancels the running uploader.
     */
    @Override
    public final void enqueue(final SessionWrapper session) {
        // The base call cancels any pending request and releases its lock; the running uploader is
        // cancelled afterwards.
        super.enqueue(session);
        if (uploader != null) {
            uploader.cancel();
        }
    }

    @Override
    protected final void updateProgress(final long done, final long total) {
        super.updateProgress(done, total);
        if (this.uploader != null) {
            // Update upload id from uploader if it is available.
            this.uploadedPath = uploader.getUploadId();
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        FileUploadTask that = (FileUploadTask) other;

        // Equality uses uri and remoteFolder while hashCode uses uri alone, which stays consistent
        // because equal tasks always share a uri.
        return this.uri.equals(that.uri)
            && this.remoteFolder.equals(that.remoteFolder);
    }

    @Override
    protected BackupStateEvent getServiceStatus() {
        return FileTransferService.getUploadNotifier();
    }

    @Override
    protected BackupState getCategory() {
        return BackupState.UPLOADING_FILES;
    }

    @Override
    public final void onRestore() {
        super.onRestore();
        if (uploader != null) {
            // Save upload id from uploader if it is available.
            uploadedPath = uploader.getUploadId();
        }
    }
}
