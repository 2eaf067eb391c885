/*
 * Connects the backup service to its notification by attaching it to the transfer controller, and
 * logs the scanner's state when a scan starts.
 */
package com.telteno.mobile.sync.notification;

import com.telteno.mobile.sync.backup.BackupScannerService;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.util.Logger;

/**
 * Notification hooks of the backup and scanner services.
 */
public final class NotificationUtils
{
  public static NetworkMonitor createNetworkMonitor(BackupService service)
  {
    return new NetworkMonitor(BackupService.getTransferController());
  }

  public static void onScanStarted(BackupScannerService service)
  {
    Logger.logDebug("NotificationUtils", "scan started, state " + BackupScannerService.getScanState().getState());
  }
}
