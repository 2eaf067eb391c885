package com.telteno.mobile.sync.notification;

import com.telteno.mobile.sync.offline.OfflineService;

/**
 * Shows the progress of offline downloads as a notification.
 */
public final class NotificationHelper
{
  public static void updateStatus(OfflineService service)
  {
    BackupStateEvent notifier = OfflineService.getProgressNotifier();
    notifier.setNotification(NotificationSetup.OFFLINE_ID, new DownloadNotification(notifier));
  }
}
