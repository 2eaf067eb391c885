package com.telteno.mobile.sync.backup.cache;

import com.telteno.mobile.backend.command.ItemType2;

/**
 * An item that the backup uploads; BackupItem is the one implementation.
 */
public interface BackupItemInfo extends BackupFile, TransferHandlerProvider
{
    String getRemoteId();

    void setRemoteId(String id);

    String getKey();

    String getPath();

    ItemType2 getType();

    String getName();

    long getSize();

    String getDescription();

    /** Path of the file on the server. */
    String getRemotePath();

    /** Upload id of a started chunked upload, or null. */
    String getUploadId();
}
