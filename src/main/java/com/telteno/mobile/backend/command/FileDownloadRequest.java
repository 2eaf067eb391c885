/*
 * Downloads a response body straight into a local file. The constructor opens a
 * ProgressFileOutputStream on the file, and that one object serves as both the output stream the
 * response is written to and the transfer progress listener, so byte counts, progress reports and
 * cancellation checks all live there. When the request fails, the server's error body has been
 * written into the same file, so readErrorBody reads the file back and parses it as JSON.
 */
package com.telteno.mobile.backend.command;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import com.telteno.mobile.backend.http.ResponseParseException;
import com.telteno.mobile.backend.http.TransferProgressListener;
import com.telteno.mobile.sync.util.IoUtils;
import com.telteno.mobile.sync.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Download request that writes the response body into a file.
 */
public final class FileDownloadRequest extends ImageDownloadRequest {
    
    private final File file;
    
    private final ProgressFileOutputStream outputStream;

    public FileDownloadRequest(final String url, final File file, final ProgressListener progressListener)
            throws FileNotFoundException {
        super(url);
        this.file = file;
        // Opening the stream here creates or truncates the target file when the request is
        // constructed, which is why the constructor can throw FileNotFoundException; the stream
        // keeps this request so it can check cancellation on each write.
        this.outputStream = new ProgressFileOutputStream(this, file, progressListener);
    }

    /**
     * @return the downloadedBytes
     */
    public final long getDownloadedBytes() {
        return this.outputStream.getBytesWritten();
    }

    @Override
    protected final TransferProgressListener getProgressListener() {
        return outputStream;
    }

    @Override
    public final OutputStream getOutputStream() {
        return outputStream;
    }
    
    /**
     * The error body was written into the target file, so it is read back from there.
     */
    @Override
    protected final void readErrorBody() throws IOException {
        Logger.logVerbose("FileDownloadRequest", this.toString() + " parsing failed response");
        
        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;
        String body = null;
        try {
            fis = new FileInputStream(file);
            baos = IoUtils.readFully(fis);
            body = baos.toString("UTF-8");
            setError(new JSONObject(body));
            
            Logger.logVerbose("FileDownloadRequest", this.toString() + " parsing error message succeeded");
        } catch (final JSONException e) {
            // Only a body that is not valid JSON becomes a ResponseParseException; I/O errors
            // while reading the file propagate unchanged.
            throw new ResponseParseException("Invalid error response", e, body);
        } finally {
            IoUtils.closeQuietly(baos);
            IoUtils.closeQuietly(fis);
        }
    }
}
