/*
 * Serves as a download task's timeout action: when run it requeues the task on its progress
 * tracker. DownloadTask.enqueue removes a pending instance from the handler.
 */
package com.telteno.mobile.sync.filetransfer;

final class DownloadCancelRunnable implements Runnable {
    final DownloadTask task;
    DownloadCancelRunnable(DownloadTask outerClass) {
        task = outerClass;
    }

    public final void run() {
        task.getProgressTracker().requeueTask(task);
    }
}
