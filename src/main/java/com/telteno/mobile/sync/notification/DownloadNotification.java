/*
 * Supplies the download-specific parts of BaseNotification: a title naming the file being fetched,
 * result text, and a tap target chosen by state. A running download uses DialogActivity's
 * cancel-download intent. A failure builds an error intent with the failed file count and message,
 * and any other state returns to MainActivity.
 */
package com.telteno.mobile.sync.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.sync.DialogActivity;
import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.R;

public class DownloadNotification extends BaseNotification
{

	public DownloadNotification(BackupStatus state)
	{
		super(state);
	}

	@Override
	protected PendingIntent getContentIntent(Context context)
	{
		Intent notificationIntent;

		String tempIconText;
		switch (state.getState())
		{
		case FAILED:
			tempIconText = context.getString(R.string.NOTIFICATION_DOWNLOAD_FAILED);

			int total = state.getFailedCount(BackupState.DOWNLOADING_FILES);
			// The count and failure message are added only when at least one file failed;
			// otherwise the text is just the failure heading.
			if (total > 0)
			{
				tempIconText += "\n" + String.format(context.getString(R.string.NOTIFICATION_X_FILES), total);
				tempIconText += "\n" + state.getFailureMessage(BackupState.DOWNLOADING_FILES) + "\n";
			}

			notificationIntent = DialogActivity.createErrorIntent(context, tempIconText);
			break;
		case DOWNLOADING_FILES:
			notificationIntent = DialogActivity.createCancelDownloadIntent(context);
			break;
		case COMPLETED:
		default:
			notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.setFlags(notificationIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
			break;
		}

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		return contentIntent;
	}

	@Override
	final protected String getContentTitle(Context context)
	{
		String tempIconText = "";
		// The index is converted from zero-based, so index 2 of 7 shows as 3 of 7. The file name
		// is read in every state but used only while downloading.
		int currentProgressIndex = state.getCurrentIndex() + 1;
		int total = state.getCount(null);

		String currentFileName = state.getCurrentFileName();

		switch (state.getState())
		{
		case FAILED:
			tempIconText = String.format(context.getString(R.string.NOTIFICATION_DOWNLOAD_FAILED));
			break;
		case DOWNLOADING_FILES:
			tempIconText = String.format(context.getString(R.string.NOTIFICATION_DOWNLOADING_X_OF_Y), currentProgressIndex, total, currentFileName);
			break;
		case COMPLETED:
			tempIconText = String.format(context.getString(R.string.NOTIFICATION_DOWNLOAD_COMPLETE));
			break;
		default:
			break;
		}
		return tempIconText;
	}

	@Override
	final protected String getContentText(Context context)
	{
		String tempIconText = "";

		// Only failure and completion produce text. While downloading, BaseNotification shows the
		// percentage or paused label instead of this.
		switch (state.getState())
		{
		case FAILED:
			tempIconText = String.format(context.getString(R.string.NOTIFICATION_TAP_FOR_MORE_DETAILS));
			break;
		case COMPLETED:
			// The completed count comes from the DOWNLOADING_FILES queue, unlike the title, which
			// passes null.
			int total = state.getCount(BackupState.DOWNLOADING_FILES);
			tempIconText = String.format(context.getString(R.string.NOTIFICATION_X_FILES), total);
			break;
		default:
			break;
		}

		return tempIconText;
	}
}
