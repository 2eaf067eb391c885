/*
 * Maps a media item's type to a drawable resource for grid display and for fullscreen display.
 * Both methods switch on item.type and fall back to the "other" icon for null items and for types
 * without a case. Only the grid variant distinguishes folders, choosing between uploads folders,
 * device folders resolved through a shared DeviceIconResolver, and plain folders. In fullscreen,
 * folders get the "other" icon.
 */
package com.telteno.mobile.sync.util;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.DrawableIds;
import com.telteno.mobile.sync.R;

public final class FileIconMapper {
	/**
	 * Built once and shared by all calls, with the DrawableIds class and the grid folder icon name
	 * prefix.
	 */
	private static final DeviceIconResolver gridFolderIcons = new DeviceIconResolver(DrawableIds.class, "ic_grid_filetype_folder_");

	public static int getGridIconRes(final MediaItem item){
		// Starts as the fallback, so null items and unmatched types return it unchanged.
		int iconRes = R.drawable.ic_grid_filetype_other;
		if (item != null) {
			switch (item.type) {
			case MEDIA_AUDIO: iconRes = R.drawable.ic_grid_filetype_music; break;
			case MEDIA_VIDEO: iconRes = R.drawable.ic_grid_filetype_videos; break;
			case MEDIA_IMAGE: iconRes = R.drawable.ic_grid_filetype_images; break;
			case MEDIA_PLAYLIST: iconRes = R.drawable.ic_grid_filetype_playlist; break;
			case FILE_ARCHIVE: iconRes = R.drawable.ic_grid_filetype_compressed; break;
			case FILE_DOCUMENT: iconRes = R.drawable.ic_grid_filetype_documents; break;
			case FILE_PDF: iconRes = R.drawable.ic_grid_filetype_pdf; break;
			case FILE_EXCEL: iconRes = R.drawable.ic_grid_filetype_excel; break;
			case FILE_POWERPOINT: iconRes = R.drawable.ic_grid_filetype_powerpoint; break;
			case FILE_WORD: iconRes = R.drawable.ic_grid_filetype_word; break;
			case FILE_WEB: iconRes = R.drawable.ic_grid_filetype_web; break;
			case FILE_PRESENTATION: iconRes = R.drawable.ic_grid_filetype_presentation; break;
			case FILE_SPREADSHEET: iconRes = R.drawable.ic_grid_filetype_spreadsheet; break;
			case FILE_EMAIL: iconRes = R.drawable.ic_grid_filetype_email; break;
			case FILE_SYSTEM: iconRes = R.drawable.ic_grid_filetype_system; break;
			case FOLDER: {
				// Uploads is checked first, so a folder that is both an uploads folder and a
				// device folder gets the uploads icon.
				if (item.isUploadsFolder()) {
					iconRes = R.drawable.ic_grid_filetype_folder_uploads;
				} else if (item.isDeviceFolder()) {
					iconRes = gridFolderIcons.resolveIconForDevice(item);
				} else {
					iconRes = R.drawable.ic_grid_filetype_folder;
				}
			} break;
			default: break;
			}
		}
		return iconRes;
	}

	public static int getFullscreenIconRes(final MediaItem item) {
		// Null is mapped to FILE_UNKNOWN so the switch has a non-null value, and that value lands
		// in the default case.
		final ItemType2 itemType = item == null ? ItemType2.FILE_UNKNOWN : item.type;
		int res;
		switch(itemType) {
		case MEDIA_AUDIO: res = R.drawable.ic_fullscreen_filetype_music; break;
		case MEDIA_VIDEO: res = R.drawable.ic_fullscreen_filetype_videos; break;
		case MEDIA_IMAGE: res = R.drawable.ic_fullscreen_filetype_images; break;
		case MEDIA_PLAYLIST: res = R.drawable.ic_fullscreen_filetype_playlist; break;
		case FILE_ARCHIVE: res = R.drawable.ic_fullscreen_filetype_compressed; break;
		case FILE_DOCUMENT: res = R.drawable.ic_fullscreen_filetype_documents; break;
		case FILE_PDF: res = R.drawable.ic_fullscreen_filetype_pdf; break;
		case FILE_EXCEL: res = R.drawable.ic_fullscreen_filetype_excel; break;
		case FILE_POWERPOINT: res = R.drawable.ic_fullscreen_filetype_powerpoint; break;
		case FILE_WORD: res = R.drawable.ic_fullscreen_filetype_word; break;
		case FILE_WEB: res = R.drawable.ic_fullscreen_filetype_web; break;
		case FILE_PRESENTATION: res = R.drawable.ic_fullscreen_filetype_presentation; break;
		case FILE_SPREADSHEET: res = R.drawable.ic_fullscreen_filetype_spreadsheet; break;
		case FILE_EMAIL: res = R.drawable.ic_fullscreen_filetype_email; break;
		case FILE_SYSTEM: res = R.drawable.ic_fullscreen_filetype_system; break;
		// Any type not listed here, including FOLDER and FILE_UNKNOWN, gets the generic fullscreen
		// icon.
		default: res = R.drawable.ic_fullscreen_filetype_other; break;
		}
		return res;
	}
}
