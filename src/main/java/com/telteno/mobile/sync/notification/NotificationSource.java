package com.telteno.mobile.sync.notification;

import android.app.Notification;
import android.content.Context;

/**
 * Supplies the state and the built Android notification for one kind of task.
 */
public interface NotificationSource
{
	/**
	 * Returns true if this notification is cancelled.
	 * 
	 * 
	 * @return True if the notification is cancelled.
	 */
	public boolean isCancelled();

	/**
	 * Returns true if notification indicates an operation that is in progress.
	 * 
	 * 
	 * @return True if the task associated with notification is in progress.
	 */
	public boolean isInProgress();

	/**
	 * Builds notification to be shown to user.
	 * 
	 * 
	 * @param context
	 *            Context for creating Android notification.
	 * @return Android Notification object or null for no notification.
	 */
	public Notification buildNotification(Context context);
}
