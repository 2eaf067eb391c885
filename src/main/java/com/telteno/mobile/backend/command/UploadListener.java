package com.telteno.mobile.backend.command;

/**
 * Listener for upload progress and completion.
 */
public interface UploadListener
{
    /**
     * Informs about upload progress.
     *
     * @param uploadedBytesCount bytes uploaded to server.
     * @param totalCount         bytes in file.
     */
    void onProgress(long uploadedBytesCount, long totalCount);

    void onComplete();
}
