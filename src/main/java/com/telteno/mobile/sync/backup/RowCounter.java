package com.telteno.mobile.sync.backup;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.telteno.mobile.sync.util.Logger;

/**
 * Counts the rows that a backup would read from a content provider (ContactCountTask,
 * MessageCountTask).
 */
public final class RowCounter {

	private RowCounter() {
	}

	/**
	 * The number of rows of pUri that match pSelection; 0, with the error logged under pTag, when
	 * the provider cannot be read.
	 */
	public static int count(Context pContext, Uri pUri, String pSelection, String pTag) {
		Cursor cursor = null;
		try {
			cursor = pContext.getContentResolver().query(pUri, new String[] { "_id" }, pSelection, null, null);
			if (cursor != null) {
				return cursor.getCount();
			}
		} catch (RuntimeException ex) {
			// no readable provider
			Logger.logError(pTag, ex.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}
}
