/*
 * Turns byte progress of a file download into a fraction for the download notifier, labelled with
 * the task's chosen target file name.
 */
package com.telteno.mobile.sync.filetransfer;

import com.telteno.mobile.backend.command.ProgressListener;

final class DownloadProgressListener implements ProgressListener {
    final DownloadTask task;
    DownloadProgressListener(final DownloadTask outerClass) {
        task = outerClass;
    }

    public final void onProgress(long completedBytes, long knownFileSize) {
        final long usedBytes;
        // A reported size below 1 falls back to the media item's sequence field as the total.
        if (knownFileSize < 1) {
            usedBytes = task.request.sequence;
        } else {
            usedBytes = knownFileSize;
        }        
        task.getServiceStatus().update(task.getCategory(), ((DownloadTask) task).targetFile.getName(), 
            (float) completedBytes / usedBytes);
    }
}
