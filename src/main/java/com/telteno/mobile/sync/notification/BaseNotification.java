package com.telteno.mobile.sync.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.telteno.mobile.sync.R;

/**
 * A base implementation of build notification.
 */
public abstract class BaseNotification implements NotificationSource
{
	/**
	 * Last notification built; on API 13 and lower its contentView gets a custom progress layout.
	 */
	Notification					notification;

	public BaseNotification(BackupStatus state)
	{
		this.state = state;
	}

	BackupStatus					state;

	/**
	 * Title is passed to c() on the first build and on every build that is not in progress.
	 */
	boolean							titleRequired			= true;

	protected final int				maxProgress				= 100;

	@Override
	public final boolean isCancelled()
	{
		return state.getState().equals(BackupState.CANCELLED);
	}

	/**
	 * Builds notification from the current state.
	 * 
	 * @param context
	 * @return null to cancel the notification
	 */
	@Override
	public final Notification buildNotification(Context context)
	{
		// IDLE and CANCELLED produce no notification; the null return means none is shown.
		if (state.getState().equals(BackupState.IDLE) || state.getState().equals(BackupState.CANCELLED))
		{
			return null;
		}

		String title = getContentTitle(context);

		boolean inProgress = isInProgress();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationSetup.CHANNEL_ID).setSmallIcon(R.drawable.ic_notification).setContentIntent(getContentIntent(context)).setOngoing(inProgress).setAutoCancel(!inProgress).setContentTitle(title).setOnlyAlertOnce(true).setShowWhen(false).setContentText(
		getProgressText(context));

		if (titleRequired || !inProgress)
		{
			builder.setTicker(title);
			titleRequired = false;
		}

		notification = builder.build();

		// A progress of -1 means unknown, so no bar is drawn.
		float progress = state.getProgress();

		// Do not show progress if the progress is unknown
		if (inProgress && progress > -1)
		{
			// API 14 and up use the builder's own progress; older versions fall back to a
			// RemoteViews layout.
			if (Build.VERSION.SDK_INT > 13)
			{
				// Progress is a fraction, so 0.42 becomes 42 out of maxProgress 100.
				builder.setProgress(maxProgress, (int) (progress * 100), false);
				notification = builder.build();
			}
			else
			{
				if (inProgress && notification != null)
				{
					// Just update views
				}
				else
				{
					notification = builder.build();
				}
				Notification notif = notification;

				RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
				contentView.setImageViewResource(R.id.notif_image, R.drawable.ic_notification);
				String content = getProgressText(context);
				contentView.setTextViewText(R.id.notif_header, getContentTitle(context));
				contentView.setTextViewText(R.id.notif_text, content);
				contentView.setProgressBar(R.id.notif_progress_bar, maxProgress, (int) (progress * 100), false);

				notif.contentView = contentView;
			}
		}

		return notification;
	}

	/**
	 * Returns pending intent to be used in notification.
	 * 
	 * @param context
	 * @return PendingIntent for what to do if user taps on the notification.
	 */
	abstract protected PendingIntent getContentIntent(Context context);

	/**
	 * Returns content title to be used in notification.
	 * 
	 * @param context
	 * @return Content title to be used in notification.
	 */
	abstract protected String getContentTitle(Context context);

	/**
	 * Returns progress text to be used in notification.
	 * 
	 * @param context
	 * @return Progress text to be used in notification.
	 */
	protected String getProgressText(Context context)
	{
		String transferStatusText = "";
		if (isInProgress())
		{
			transferStatusText = "";
			if (state.isPaused())
			{
				transferStatusText = context.getString(R.string.FILE_TRANSFER_PAUSED_SHORT_TITLE);
			}
			else
			{
				// For example, 0.5 gives "50%", and an unknown progress of -1 gives -100, which
				// leaves the text empty.
				int percentDone = (int) (state.getProgress() * 100);
				if (percentDone >= 0)
				{
					transferStatusText = String.valueOf(percentDone) + "%";
				}
			}
		}
		else
		{
			// Finished states show the subclass's content text instead of a percentage.
			transferStatusText = getContentText(context);
		}
		return transferStatusText;
	}

	/**
	 * Returns content text to be used in notification.
	 * 
	 * @param context
	 * @return Content text to be used in notification.
	 */
	abstract protected String getContentText(Context context);

	@Override
	final public boolean isInProgress()
	{
		// True for every state except FAILED, COMPLETED and CANCELLED, including IDLE.
		return !state.getState().equals(BackupState.FAILED) && !state.getState().equals(BackupState.COMPLETED) && !state.getState().equals(BackupState.CANCELLED);
	}
}
