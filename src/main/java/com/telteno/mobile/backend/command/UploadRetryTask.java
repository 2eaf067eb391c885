package com.telteno.mobile.backend.command;

/**
 * Task that continues the upload of the given uploader.
*/
final class UploadRetryTask implements Runnable
{
    /**
     * Held strongly, so a posted task keeps the uploader alive until it runs or is removed.
     */
    final ChunkedUploader uploader;

    /**
     * Constructs task, requires uploader to relaunch
     * @param uploader
     */
    UploadRetryTask(ChunkedUploader uploader)
    {
        this.uploader = uploader;
    }

    /**
     * Start task execution
     */
    @Override
    public final void run()
    {
        uploader.proceedUpload();
    }
}
