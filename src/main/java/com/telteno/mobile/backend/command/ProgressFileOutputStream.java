/*
 * Writes a download into a file while counting bytes, reporting progress at most every 300 ms to
 * the TransferListener registered through onResult, and aborting when the owning
 * FileDownloadRequest is cancelled. Write failures surface as NoSpaceLeftException. onProgress
 * forwards calls to the ProgressListener supplied at construction.
 */
package com.telteno.mobile.backend.command;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.sql.Timestamp;
import java.util.Date;

import com.telteno.mobile.backend.http.TransferListener;
import com.telteno.mobile.backend.http.TransferProgressListener;
import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

/**
 * File stream that counts written bytes, reports progress and stops when the owning request is cancelled.
 */
final class ProgressFileOutputStream extends FileOutputStream implements TransferProgressListener {
    
    final FileDownloadRequest owner;
    
    private final ProgressListener progressListener;
    
    private long bytesWritten;
    
    private long lastReportTime = 0;
    
    private TransferListener reportListener;
    
    public ProgressFileOutputStream(final FileDownloadRequest owner, final File file,
            final ProgressListener progressListener) throws FileNotFoundException {
        super(file);
        this.owner = owner;
        this.progressListener = progressListener;
        this.bytesWritten = 0;
    }
    
    @Override
    public final void write(final byte[] buffer, final int offset, final int count) throws IOException {
        try {
            super.write(buffer, offset, count);
        } catch (final IOException e) {
            // Any IOException from the file becomes NoSpaceLeftException, and the original cause
            // is not kept.
            throw new NoSpaceLeftException();
        }
        
        // Cancellation is checked after the chunk is written, so that chunk is in the file but not
        // counted; bytesTransferred is clamped to Integer.MAX_VALUE because the field is an int.
        if (owner.isCancelled()) {
            Logger.logDebug("FileDownloadRequest", "write() CANCELLED at " + this.bytesWritten);
            final InterruptedIOException exception = new InterruptedIOException();
            exception.bytesTransferred = (int)(this.bytesWritten > Integer.MAX_VALUE ? Integer.MAX_VALUE
                    : this.bytesWritten);
            throw exception;
        }
        
        this.bytesWritten += count;
        
        final long time = new Timestamp(new Date().getTime()).getTime();
        // lastReportTime starts at 0, so the first write reports at once; the total is -1 because
        // the length is unknown here. Reports begin only after onResult has set the listener.
        if (time - lastReportTime > 300 && reportListener != null) {
            reportListener.onTransferProgress(this.bytesWritten, -1);
            this.lastReportTime = time;
        }
    }

    /**
     * @return the bytesWritten
     */
    public final long getBytesWritten() {
        return this.bytesWritten;
    }

    /**
     * @see com.telteno.mobile.backend.http.TransferProgressListener#onResult(com.telteno.mobile.backend.http.TransferListener)
     */
    @Override
    public final void onResult(final TransferListener listener) {
        Assert.assertNotNull(listener);
        this.reportListener = listener;
        
    }
    
    /**
     * @see com.telteno.mobile.backend.http.TransferProgressListener#onStart()
     */
    @Override
    public final void onStart() {
        
    }
    
    /**
     * @see com.telteno.mobile.backend.http.TransferProgressListener#onProgress(long, long)
     */
    @Override
    public final void onProgress(final long partial, final long total) {
        // progressListener is used without a null check, so it must be non-null once progress is
        // reported.
        this.progressListener.onProgress(partial, total);
    }
}
