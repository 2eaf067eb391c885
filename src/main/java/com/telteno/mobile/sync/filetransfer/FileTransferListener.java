package com.telteno.mobile.sync.filetransfer;

import android.content.Context;

/**
 * Callbacks from a running transfer task to the queue that owns it.
 */
public interface FileTransferListener {
    /**
     * Called when a task has been processed.
     * After this call the Task must not be used internally in any way.
     */
    public void onTaskCompleted(final FileTransferTask task);
    /**
     * Called when bytes have been updated in current task.
     */
    public void onBytesRemaining(final long bytesRemaining);
    public void onTaskUpdated(final FileTransferTask task);
    /**
     * FileDownloadCallback calls this after a successful download, not only on cancel.
     */
    public void onTaskCancelled(final FileTransferTask task);
    public Context getContext();
    public boolean isPaused();
    public void onProgress(final FileTransferTask task, final long part, final long total);
}
