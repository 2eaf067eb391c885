package com.telteno.mobile.sync.notification;

import android.content.Intent;

import com.telteno.mobile.sync.DialogActivity;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.dialogs.SubscriptionNagDialogFragment;

import java.util.Date;

/**
 * Shows the subscription nag (days left, or expired) through DialogActivity.
 */
public final class ExpirationNotifier
{
  /**
   * Starts DialogActivity's subscription nag from the application. The server time and the
   * subscription end are passed as epoch milliseconds under SubscriptionNagDialogFragment's keys.
   * Both dates must be non-null, because getTime is called on each.
   */
  public static void show(SyncApplication application, Date serverTime, Date subscriptionEnd)
  {
    Intent intent = DialogActivity.createSubscriptionNagIntent(application);
    intent.putExtra(SubscriptionNagDialogFragment.serverDateKey, serverTime.getTime());
    intent.putExtra(SubscriptionNagDialogFragment.expirationDateKey, subscriptionEnd.getTime());
    application.startActivity(intent);
  }
}
