package com.telteno.mobile.sync.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.R;

/**
 * A fixed notification that is never cancelled or in progress and opens MainActivity.
 */
public class DefaultNotification implements NotificationSource
{
	String	title	= null;
	String	text	= null;

	@Override
	final public boolean isCancelled()
	{
		return false;
	}

	@Override
	final public boolean isInProgress()
	{
		return false;
	}

	/**
	 * Creates a notification with this instance's title and text, using the product name when no title is set.
	 * 
	 * @param context
	 */
	@Override
	public final Notification buildNotification(Context context)
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationSetup.CHANNEL_ID).setSmallIcon(R.drawable.ic_notification).setContentIntent(getContentIntent(context)).setOngoing(this.isInProgress()).setAutoCancel(!this.isInProgress());

		// A null or empty title is replaced by the product name and kept in the field for later
		// builds.
		if (title == null || title.length() == 0)
		{
			title = context.getString(R.string.PRODUCT_NAME_LONG);
		}

		NotificationCompat.Builder notification = builder.setContentTitle(title).setContentText(text)

		.setTicker(title);

		return notification.build();
	}

	/**
	 * Returns pending intent to be used in notification.
	 * 
	 * @param context
	 * @return PendingIntent for what to do if user taps on the notification.
	 */
	protected PendingIntent getContentIntent(Context context)
	{
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// CLEAR_TOP brings an existing MainActivity forward instead of stacking a new one.
		notificationIntent.setFlags(notificationIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		return contentIntent;
	}
}
