/*
 * Relays chunk progress of a backup upload to the task's listener and to the backup status as a
 * fraction for the file name. On completion it records the chunked uploader's id in the task and
 * the backup cache, as the failure path of BackupUploadCallback does.
 */
package com.telteno.mobile.sync.filetransfer;

import com.telteno.mobile.backend.command.ChunkedUploader;
import com.telteno.mobile.backend.command.UploadListener;
import com.telteno.mobile.sync.backup.cache.BackupCacheManager;

import java.io.File;

final class BackupUploadProgressListener implements UploadListener {
    final BackupUploadTask task;
    final File file;
    final ChunkedUploader uploader;
    BackupUploadProgressListener(final BackupUploadTask outerClass,
        final File actualFile,
        final ChunkedUploader chunkedUploader) {
        task = outerClass;
        file = actualFile;
        uploader = chunkedUploader;
    }

    public final void onProgress(long completedBytes, long knownFileSize) {
        final long used;
        // When the uploader reports no size (below 1), the local file length is used instead. If
        // that is also below 1, the fraction is 0 rather than a division; otherwise 2500 of 10000
        // bytes gives 0.25.
        if (knownFileSize < 1) {
            used = file.length();
        } else {
            used = knownFileSize;
        }
        task.listener.onBytesRemaining(completedBytes);
        task.getServiceStatus().update(task.getCategory(), task.getFileName(),
        used < 1 ? 0f : (float) completedBytes / used); 
    }

    public final void onComplete() {
        task.setUploadedPath(uploader.getUploadId());
        BackupCacheManager.markUploadStarted(task);
    }

}
