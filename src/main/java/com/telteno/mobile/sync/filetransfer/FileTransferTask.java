package com.telteno.mobile.sync.filetransfer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.sync.HardwareLockManager;
import com.telteno.mobile.sync.notification.BackupState;
import com.telteno.mobile.sync.notification.BackupStateEvent;
import com.telteno.mobile.sync.util.ProgressTracker;

import java.io.IOException;

/**
 * Base for one queued transfer, identified by its Uri; subclasses supply the status notifier and
 * category.
 */
public abstract class FileTransferTask {
    /** The target Uri: can be a local file or remote uri */
    protected final Uri uri;

    /** Size of the task. Is only populated after run. */
    protected long totalSize;

    /** Amount of data done in the task. Is only populated after run. */
    protected long bytesDone;

    /** The working FileTransferListener */
    public FileTransferListener listener;

    public final ProgressTracker getProgressTracker() {
        return progressTracker;
    }
    public final void setProgressTracker(final ProgressTracker progressTracker) {
        this.progressTracker = progressTracker;
    }
    public ProgressTracker progressTracker;

    /** Identifies which remote folder to upload to. If null, uploads default to web device folder */
    protected final String remoteFolder;

    /** Indicates an active file upload task */
    protected boolean active;

    protected BackendRequest pendingRequest;

    /** Lock held while the file transfer is running */
    protected HardwareLockManager transferSession;

    protected FileTransferTask(final Uri uri, final String remoteFolder) {
        this.uri = uri;
        this.active = false;
        // A null folder is stored as "", so remoteFolder is never null and subclass equals() can
        // call it directly.
        if (remoteFolder == null) {
            this.remoteFolder = "";
        } else {
            this.remoteFolder = remoteFolder;
        }
    }

    public final void setListener(final FileTransferListener listener) {
        this.listener = listener;
    }

    abstract protected BackupStateEvent getServiceStatus();
    abstract protected BackupState getCategory();

    /**
     * Returns the filename including extension
     */
    public String getFileName() {
        return this.uri.getLastPathSegment();
    }

    public final Uri getUri() {
        return uri;
    }

    @Override
    public int hashCode() {
        // Uses only the Uri; equal tasks always share a Uri, so subclass equals() that also
        // compares the folder stays consistent with this.
        return this.uri.hashCode();
    }

    public void enqueue(final SessionWrapper session) {
        // Re-enqueueing cancels a request still in flight and releases its lock before marking the
        // task active again.
        if (pendingRequest != null) {
            session.cancelRequest(pendingRequest);
            transferSession.release();
        }
        active = true;
    }

    /**
     * Stops the task: a request in flight is cancelled and its lock released.
     */
    public void cancel(final SessionWrapper session) {
        if (pendingRequest != null) {
            session.cancelRequest(pendingRequest);
            pendingRequest = null;
        }
        if (transferSession != null) {
            transferSession.release();
        }
        active = false;
    }

    /**
     * Actual transfer task execution.
     * This must call listener.onTaskCompleted() for the queue to continue.
     *
     * @param session Used to interract with backend, must be synchronized.
     */
    public abstract void execute(final SessionWrapper session, final Context context);

    /**
     * Called for updates about transfer progress.
     */
    protected void updateProgress(final long done, final long total) {
        // Stored before the listener is called, so the listener reads the new values.
        this.totalSize = total;
        this.bytesDone = done;
        if (listener != null) {
            listener.onTaskUpdated(this);
        }
    }

    protected final void postFailure(final IOException failure) {
        // The error is reported on the handler's thread, not the caller's.
        handler.post(new FileTransferErrorRunnable(this, failure));
    }

    /**
     * new Handler() binds to the Looper of the constructing thread, so tasks must be created on a
     * thread that has one.
     */
    private final Handler handler = new Handler();

    public final void deactivate() {
        this.active = false;
    }

    public void onRestore() {
    }
}
