/*
 * Turns uploader progress into a fraction for the upload notifier.
 */
package com.telteno.mobile.sync.filetransfer;

import com.telteno.mobile.backend.command.UploadListener;

import java.io.File;

final class FileUploadProgressCallback implements UploadListener {
    final FileUploadTask task;
    final File file;

    FileUploadProgressCallback(final FileUploadTask task, final File file) {
        this.task = task;
        this.file = file;
    }

    @Override
    public final void onProgress(final long part, final long total) {
        // A total below 1 falls back to the local file length: part 512 with total 0 and a
        // 2048-byte file gives 0.25. If the length is also below 1, the fraction is 0 rather than
        // a division by zero.
        final long providedTotal = total < 1 ? file.length() : total;
        task.getServiceStatus().updateState(task.getCategory(), task.getFileName(), providedTotal < 1 ? 0f : part / (float)providedTotal);
    }

    @Override
    public final void onComplete() {
    }
}
