package com.telteno.mobile.sync.backup.cache;

/**
 * Receives the progress and the end of a media scan.
 */
public interface ScanListener
{
    void onScanStarted();

    /** Number of files found so far. */
    void onProgress(int fileCount);

    void onScanFinished(ResultHandler results);

    void onScanCancelled();
}
