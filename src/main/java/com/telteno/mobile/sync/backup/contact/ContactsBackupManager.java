package com.telteno.mobile.sync.backup.contact;

/**
 * The pending contacts count under the name the backup notification uses; ContactDbManager does
 * the work.
 */
public final class ContactsBackupManager extends ContactDbManager {
}
