package com.telteno.mobile.sync.backup.cache;

import android.os.FileObserver;

/**
 * Watches one directory and hands its events, with the full path, to the BackupFolderObserver
 * that owns it.
 */
final class DirectoryObserver extends FileObserver
{
    private final BackupFolderObserver owner;

    private final String directory;

    DirectoryObserver(BackupFolderObserver owner, String path, int mask)
    {
        super(path, mask);
        this.owner = owner;
        this.directory = path;
    }

    @Override
    public final void onEvent(int event, String path)
    {
        if (path != null)
            owner.onEvent(event & FileObserver.ALL_EVENTS, directory + "/" + path);
    }
}
