package com.telteno.mobile.sync.notification;

import com.telteno.mobile.sync.filetransfer.FileTransferService;

/**
 * Attaches the notifications of user-started uploads and downloads to their notifiers.
 */
public final class TransferNotifications
{
  public static void prepareUploadNotification(FileTransferService service)
  {
    BackupStateEvent notifier = FileTransferService.getUploadNotifier();
    notifier.setNotification(NotificationSetup.UPLOAD_ID, new BackupNotification(notifier));
  }

  public static void prepareDownloadNotification(FileTransferService service)
  {
    BackupStateEvent notifier = FileTransferService.getDownloadNotifier();
    notifier.setNotification(NotificationSetup.DOWNLOAD_ID, new DownloadNotification(notifier));
  }
}
