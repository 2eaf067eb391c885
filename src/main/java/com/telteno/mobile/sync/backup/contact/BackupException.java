package com.telteno.mobile.sync.backup.contact;

/**
 * A failure while backing up or restoring contacts.
 */
@SuppressWarnings("serial")
public class BackupException extends Exception {
    public BackupException(String detailMessage) {
        super(detailMessage);
    }
}
