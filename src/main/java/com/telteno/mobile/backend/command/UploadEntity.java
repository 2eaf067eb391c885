/*
 * Streams one byte range of the upload's file as the request body. writeTo opens a fresh
 * UploadInputStream positioned at offset and copies exactly contentLength bytes, or fewer if the
 * file ends first. The stream counts bytes for progress, and ProgressListener calls are forwarded
 * to the request's monitor.
 */
package com.telteno.mobile.backend.command;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

import com.telteno.mobile.backend.http.ProgressListener;
import com.telteno.mobile.backend.http.TransferListener;

/** A FileEntity that reports transferred bytes. */
final class UploadEntity extends FileEntity implements ProgressListener {

    private final long offset;
    private UploadInputStream inputStream;
    private TransferListener listener;
    final PartialUploadRequest upload;

    public UploadEntity(PartialUploadRequest upload, long offset) {
        super(upload.file, "*");
        this.upload = upload;
        this.offset = offset;
    }

    /**
     * Returns zero before writeTo. After that the count includes the offset, so a chunk starting
     * at 1000 that has sent 500 bytes reports 1500.
     */
    public final long getBytesWritten() {
        return inputStream == null ? 0 : inputStream.getBytesRead();
    }

    @Override
    public final InputStream getContent() {
        // Null until writeTo has run.
        return inputStream;
    }

    @Override
    public final long getContentLength() {
        return upload.contentLength;
    }

    @Override
    public final void writeTo(OutputStream os) throws IOException {
        if (os == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }

        // proxy chunks to original stream and report the amount transferred
        inputStream = new UploadInputStream(upload, upload.file, offset, upload.monitor);
        inputStream.onResult(listener);

        final InputStream in = inputStream;
        try {
            byte[] buffer = new byte[4096];
            int length;
            long remaining = upload.contentLength;
            while (remaining > 0) {
                // The cast stays within int range because the value never exceeds the 4096-byte
                // buffer.
                length = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));

                if (length == -1) {
                    break;
                }
                os.write(buffer, 0, length);
                remaining -= length;
            }

            os.flush();
        } finally {
            in.close();
        }
    }

    @Override
    public final void onResult(TransferListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onStart() {
        upload.monitor.onComplete();
    }

    @Override
    public final void onProgress(long bytesDone, long bytesTotal) {
        upload.monitor.onProgress(bytesDone, bytesTotal);
    }
}
