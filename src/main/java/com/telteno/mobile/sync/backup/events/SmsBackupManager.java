package com.telteno.mobile.sync.backup.events;

/**
 * The pending SMS count under the name the backup notification uses; SmsDbManager does the work.
 */
public final class SmsBackupManager extends SmsDbManager {
}
