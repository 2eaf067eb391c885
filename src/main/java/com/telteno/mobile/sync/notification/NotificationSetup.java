/*
 * Registers the low-importance channel that the notifications post to, named after the product,
 * before any notification is shown. It also holds the notification ids.
 */
package com.telteno.mobile.sync.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.telteno.mobile.sync.R;

/**
 * Creates the notification channel that the transfer and backup notifications use.
 */
public final class NotificationSetup
{
  public static final String CHANNEL_ID = "sync_transfers";

  /**
   * These ids are distinct, so each notification kind replaces only its own earlier one.
   * NetworkMonitor uses BACKUP_ID and NotificationHelper uses OFFLINE_ID.
   */
  static final int UPLOAD_ID = 1;
  static final int DOWNLOAD_ID = 2;
  static final int BACKUP_ID = 3;
  static final int OFFLINE_ID = 4;

  public static void init(Context context)
  {
    // Channels exist only from API 26 on, so on older versions nothing is created.
    if (Build.VERSION.SDK_INT >= 26)
    {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.PRODUCT_NAME_LONG), NotificationManager.IMPORTANCE_LOW);
      ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
  }
}
