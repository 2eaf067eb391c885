package com.telteno.mobile.sync.backup.cache;

/**
 * Marker for an optional observer of BackupFolderObserver events.
 */
public interface FolderEventListener
{
}
