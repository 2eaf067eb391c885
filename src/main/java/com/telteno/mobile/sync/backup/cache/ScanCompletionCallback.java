/*
 * Finishes a scan whose last batch was saved asynchronously: it clears the manager's pending list,
 * then reports onScanFinished with the task's ResultHandler.
 */
package com.telteno.mobile.sync.backup.cache;

final class ScanCompletionCallback implements FilesSavedCallback
{
    final FileScanTask task;

    ScanCompletionCallback(FileScanTask task)
    {
        this.task = task;
    }

    @Override
    public final void onFilesSaved()
    {
        task.manager.pendingFiles.clear();

        if (task.scanSession.getListener() != null)
            task.scanSession.getListener().onScanFinished(task.resultHandler);
    }
}
