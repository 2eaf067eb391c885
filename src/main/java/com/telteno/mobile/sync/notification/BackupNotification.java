/*
 * Supplies the backup-specific parts of the notification that BaseNotification builds: a per-kind
 * progress title, a fixed tap hint, and a tap target chosen by state. Completion and failure build
 * DialogActivity intents carrying per-kind count text, and other states open the auto-backup
 * settings.
 */
package com.telteno.mobile.sync.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.sync.AutoBackupSettingsActivity;
import com.telteno.mobile.sync.DialogActivity;
import com.telteno.mobile.sync.R;

/**
 * Notification for backup progress and results.
 */
final public class BackupNotification extends BaseNotification
{

	public BackupNotification(BackupStatus state)
	{
		super(state);
	}

	@Override
	protected final PendingIntent getContentIntent(Context context)
	{
		Intent notificationIntent;

		switch (state.getState())
		{
		// On completion, SMS, contacts and files each add a line only when their count is above
		// zero. For example, 0 messages, 4 contacts and 10 files add two lines.
		case COMPLETED:
			String tempIconText = context.getString(R.string.NOTIFICATION_BACKUP_COMPLETE);

			int total;

			total = state.getCount(BackupState.BACKING_UP_SMS);
			if (total > 0) tempIconText += "\n" + String.format(context.getString(R.string.NOTIFICATION_X_MESSAGES), total);

			total = state.getCount(BackupState.BACKING_UP_CONTACTS);
			if (total > 0) tempIconText += "\n" + String.format(context.getString(R.string.NOTIFICATION_X_CONTACTS), total);

			total = state.getCount(BackupState.BACKING_UP_FILES);
			if (total > 0) tempIconText += "\n" + String.format(context.getString(R.string.NOTIFICATION_X_FILES), total);

			notificationIntent = DialogActivity.createBackupResultsIntent(context, tempIconText);
			break;
		// Failure text uses the failed counts and each kind's failure message. SMS and contacts
		// append the message after a comma, while files put it on its own line.
		case FAILED:
			// tempIconText and total were declared in the COMPLETED case. Switch cases share one
			// scope, so they are reused here without a new declaration.
			tempIconText = context.getString(R.string.NOTIFICATION_BACKUP_FAILED);

			total = state.getFailedCount(BackupState.BACKING_UP_SMS);

			if (total > 0)
			{
				tempIconText += "\n" + String.format(context.getString(R.string.NOTIFICATION_X_MESSAGES), total);
				tempIconText += ", " + state.getFailureMessage(BackupState.BACKING_UP_SMS) + "\n";
			}

			total = state.getFailedCount(BackupState.BACKING_UP_CONTACTS);
			if (total > 0)
			{
				tempIconText += "\n" + String.format(context.getString(R.string.NOTIFICATION_X_CONTACTS), total);
				tempIconText += ", " + state.getFailureMessage(BackupState.BACKING_UP_CONTACTS) + "\n";
			}

			total = state.getFailedCount(BackupState.BACKING_UP_FILES);
			if (total > 0)
			{
				tempIconText += "\n" + String.format(context.getString(R.string.NOTIFICATION_X_FILES), total);
				tempIconText += "\n" + state.getFailureMessage(BackupState.BACKING_UP_FILES) + "\n";
			}

			notificationIntent = DialogActivity.createErrorIntent(context, tempIconText);
			break;
		default:
			// Other states, including the in-progress ones, open the auto-backup settings.
			// CLEAR_TOP reuses an existing instance, and NO_HISTORY keeps it off the back stack
			// once left.
			notificationIntent = new Intent(context, AutoBackupSettingsActivity.class);
			notificationIntent.setFlags(notificationIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
			break;
		}
		// Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of a matching pending
		// intent, so a tap shows the latest text.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		return contentIntent;
	}

	@Override
	protected final String getContentTitle(Context context)
	{
		String tempIconText = "";
		// The current index is zero-based, so index 0 of 5 items reads as 1 of 5.
		int currentProgressIndex = state.getCurrentIndex() + 1;
		int total = state.getCount(null);

		switch (state.getState())
		{
		case BACKING_UP_FILES:

			String currentFileName = state.getCurrentFileName();

			tempIconText = String.format(context.getString(R.string.NOTIFICATION_BACKING_UP_X_OF_Y), currentProgressIndex, total, currentFileName);
			break;
		case BACKING_UP_SMS:
			tempIconText = String.format(context.getString(R.string.NOTIFICATION_BACKING_UP_SMS_X_OF_Y), currentProgressIndex, total);
			break;
		case BACKING_UP_CONTACTS:
			tempIconText = String.format(context.getString(R.string.NOTIFICATION_BACKING_UP_CONTACTS_X_OF_Y), currentProgressIndex, total);
			break;
		case COMPLETED:
			tempIconText = String.format(context.getString(R.string.NOTIFICATION_BACKUP_COMPLETE));
			break;
		case FAILED:
			tempIconText = String.format(context.getString(R.string.NOTIFICATION_BACKUP_FAILED));
			break;
		default:
			break;
		}
		return tempIconText;
	}

	@Override
	final protected String getContentText(Context context)
	{
		// This hint appears only once the backup is no longer in progress. While it runs,
		// BaseNotification shows a percentage or a paused label instead.
		return String.format(context.getString(R.string.NOTIFICATION_TAP_FOR_MORE_DETAILS));
	}
}
