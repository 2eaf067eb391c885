package com.telteno.mobile.backend.command;

/**
 * Receives progress of a file download.
 */
public interface ProgressListener {
    
    /**
     * Receives partial and total unchanged from ProgressFileOutputStream.onProgress.
     */
    void onProgress(final long partial, final long total);
}
