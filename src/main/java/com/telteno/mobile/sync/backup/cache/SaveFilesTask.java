/*
 * Runs BackupCacheManager.addScannedFiles as a BackgroundTask and then calls the
 * FilesSavedCallback, holding the caller's collection without copying it.
 */
package com.telteno.mobile.sync.backup.cache;

import com.telteno.mobile.sync.util.BackgroundTask;

import java.util.Collection;

final class SaveFilesTask extends BackgroundTask<Void, Void, Void>
{
    FilesSavedCallback callback;

    Collection files;

    boolean skipExisting;

    @Override
    protected final Void doInBackground(Void... params)
    {
        BackupCacheManager.addScannedFiles(files, skipExisting);

        return null;
    }

    @Override
    protected final void onPostExecute(Void voidarg)
    {
        // callback must be non-null, and it runs only after the rows have been written or rolled
        // back.
        callback.onFilesSaved();
        super.onPostExecute(voidarg);
    }

    SaveFilesTask(FilesSavedCallback callback,
                  Collection files,
                  boolean skipExisting)
    {
        this.callback = callback;
        this.files = files;
        this.skipExisting = skipExisting;
    }
}
