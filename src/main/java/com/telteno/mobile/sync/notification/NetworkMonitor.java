package com.telteno.mobile.sync.notification;

/**
 * Shows a backup run's state as the backup notification for as long as the service holds it.
 */
public final class NetworkMonitor
{
  final BackupStateEvent state;

  NetworkMonitor(BackupStateEvent state)
  {
    this.state = state;
    state.setNotification(NotificationSetup.BACKUP_ID, new BackupNotification(state));
  }
}
