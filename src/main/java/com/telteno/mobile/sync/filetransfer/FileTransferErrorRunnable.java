/*
 * Reports an I/O failure on the task's handler thread. It shows the error message, finishes the
 * notifier and resets progress, and only then hands the task back to the listener, after which the
 * task must not be used.
 */
package com.telteno.mobile.sync.filetransfer;

import com.telteno.mobile.sync.ErrorMessages;

import java.io.IOException;

final class FileTransferErrorRunnable implements Runnable {
    final FileTransferTask task;
    final IOException error;

    FileTransferErrorRunnable(final FileTransferTask task, final IOException error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public final void run() {
        task.getServiceStatus().updateState(task.getCategory(), ErrorMessages.getIoErrorMessage(task.listener.getContext(), error));
        task.getServiceStatus().finish();
        task.progressTracker.reset();
        task.listener.onTaskCompleted(task);
    }
}
