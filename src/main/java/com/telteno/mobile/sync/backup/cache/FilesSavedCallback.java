package com.telteno.mobile.sync.backup.cache;

/**
 * Called on the main thread once scanned files are written to the backup table.
 */
public interface FilesSavedCallback
{
    void onFilesSaved();
}
