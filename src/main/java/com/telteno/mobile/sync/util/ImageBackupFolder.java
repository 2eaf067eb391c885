/*
 * Reads the image backup folder name from string resources, using the application context held by
 * SyncApplication.
 */
package com.telteno.mobile.sync.util;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;

public final class ImageBackupFolder {

    public static String getImageBackupFolderName() {
		return SyncApplication.getAppContext().getResources().getString(R.string.IMAGE_BACKUP_FOLDER_NAME);
	}
}
