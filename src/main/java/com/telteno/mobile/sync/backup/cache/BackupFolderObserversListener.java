package com.telteno.mobile.sync.backup.cache;

import java.util.HashMap;

/**
 * Receives the started folder observers from RegisterObserversTask, keyed by BackupFolder.
 */
public interface BackupFolderObserversListener
{
    void setBackupFolderObservers(HashMap observers);
}
