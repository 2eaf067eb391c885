package com.telteno.mobile.sync.backup.events;

/**
 * The SMS provider folder a message is read from and restored to.
 */
public enum SmsDirection {

    INBOX,
    SENT

}
