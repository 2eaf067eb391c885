package com.telteno.mobile.sync.notification;

/**
 * Told each time a BackupStateEvent changes.
 */
public interface BackupStateListener
{
  void onBackupStateChanged(BackupStateEvent stateEvent);
}
