package com.telteno.mobile.backend.http;

/**
 * Listener for progress of background tasks.
 */
public interface ProgressListener {

    /**
     * Notifies that the listened operation work has started.
     */
    void onStart();

    /**
     * Notifies about progress of the listened operation.
     *
     * @param current
     *            current progress
     * @param max
     *            maximum progress value
     */
    void onProgress(long current, long max);

    /**
     * Notifies when operation has been completed.
     *
     * @param listener
     *            the transfer result
     */
    void onResult(TransferListener listener);
}
