package com.telteno.mobile.sync.backup.cache;

import com.telteno.mobile.backend.command.ItemType2;

/**
 * A scanned media file as the "backup" table stores it. BackupItem holds it: local path as key,
 * backup path as path, last modified as name, checksum as remote id.
 */
public interface BackupFile
{
    String getLocalPath();

    String getBackupPath();

    ItemType2 getFileType();

    String getLastModified();

    long getFileSize();

    String getChecksum();

    void setChecksum(String checksum);
}
