/*
 * Reads the upload's file from a start offset and tracks the absolute file position in bytesRead.
 * It stops with an exception when the upload is cancelled and sends throttled progress to a
 * TransferListener. The constructor skips to the offset; each read then checks the request's
 * cancelled state, adds the bytes read, and notifies the listener when enough time or data has
 * passed.
 */
package com.telteno.mobile.backend.command;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

import junit.framework.Assert;

import com.telteno.mobile.backend.http.ProgressListener;
import com.telteno.mobile.backend.http.TransferListener;
import com.telteno.mobile.sync.util.Logger;

/** A FileInputStream that reports transferred bytes. */
final class UploadInputStream extends FileInputStream implements ProgressListener {
        private static final String LOG_TAG = "FsioPartialUploadCommandV2";

        private TransferListener listener;
        private long bytesRead;
        private final UploadListener monitor;
        private long lastNotifyTime = 0;
        private long lastNotifiedBytes = 0;
        final PartialUploadRequest upload;

        public UploadInputStream(PartialUploadRequest upload, File file, long offset,
                UploadListener listener) throws IOException {
            super(file);
            
            this.upload = upload;
            this.monitor = listener;
            this.bytesRead = offset;

            // A short skip, such as an offset past the end of the file, is logged and makes
            // construction fail with an IOException.
            if (bytesRead > 0) {
                try {
                    long skipped = skip(bytesRead);
                    if(skipped != bytesRead) {
                        Logger.logError(LOG_TAG, "skip failed: " + skipped +
                                " != " + bytesRead);
                        throw new IOException("skip failed");
                    }
                } catch (IOException e) {
                    Logger.logError(LOG_TAG, e.getMessage());
                    throw e;
                }
            }
        }

        @Override
        public final int read(byte[] b, int off, int len) throws IOException {
            int result = 0;

            result = super.read(b, off, len);
            
            // Cancellation is checked after the read, so the bytes just read are not counted.
            // bytesTransferred is the current position clamped to Integer.MAX_VALUE.
            if (upload.isCancelled()) {
                Logger.logDebug(LOG_TAG, "read() CANCELLED at " +bytesRead);
                InterruptedIOException e = new InterruptedIOException();
                e.bytesTransferred = (int) (bytesRead > Integer.MAX_VALUE ? Integer.MAX_VALUE : bytesRead);
                throw e;
            }

                // End of stream returns -1, which must not be added to the count.
                if (result > 0) bytesRead += result;

                if (listener != null) {
                    long current = System.currentTimeMillis();
                    long timeDiff = current - lastNotifyTime;
                    // A notice goes out when a second or more has passed, when the clock did not
                    // advance or went back, or when more than progressStep bytes have been read
                    // since the last notice. progressStep is fileLength / 100, so for a
                    // 1,000,000-byte file a jump past 10,000 bytes notifies at once. The first
                    // read with a listener set notifies, because lastNotifyTime starts at 0.
                    if (timeDiff >= 1000 || timeDiff <= 0 || 
                            bytesRead - lastNotifiedBytes > upload.progressStep) {
                        lastNotifyTime = current;
                        lastNotifiedBytes = bytesRead;
                        listener.onTransferProgress(bytesRead, 0);
                    }
                }
            return result;
        }

		@Override
		public final void onResult(TransferListener listener) {
			Assert.assertNotNull(listener);
			this.listener = listener;			
		}

        @Override
        public final void onStart() {
            monitor.onComplete();
        }

        @Override
        public final void onProgress(long bytesDone, long bytesTotal) {
            monitor.onProgress(bytesDone, bytesTotal);
        }
        
        public final long getBytesRead() {
            return bytesRead;
        }

        @Override
        public final int available() throws IOException {
            return super.available();
        }
}
