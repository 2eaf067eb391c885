package com.telteno.mobile.sync.backup.contact;

import java.util.List;

/**
 * Listener class for contact fetch
 *
 */
public interface ContactFetchListener
{
    /**
     * Progress of the fetch
     *
     * @param value number of contacts extracted so far
     */
    public void onProgress(int value);

    /**
     * Error occurred
     *
     * @param exception the error
     */
    public void onError(RestoreException exception);

    /**
     * Complete
     *
     * @param contacts contacts array list (only when full contacts are collected)
     * @param keys array list with key string only (when only keys are collected)
     */
    public void onComplete(List contacts, List keys);
}
