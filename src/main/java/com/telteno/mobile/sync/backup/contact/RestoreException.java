/*
 * BackupException subtype carrying only a message, used for contact restore errors.
 */
package com.telteno.mobile.sync.backup.contact;

@SuppressWarnings("serial")
public final class RestoreException extends BackupException {
    public RestoreException(String detailMessage) {
        super(detailMessage);
    }
}
