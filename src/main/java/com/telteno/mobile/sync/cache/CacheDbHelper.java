package com.telteno.mobile.sync.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;

/**
 * Cache DB for client content metadata management.
 * <p>
 * Creates and recreates the SyncCacheDB tables and indexes through
 * {@link MediaDatabase}.
 */
public final class CacheDbHelper extends SQLiteOpenHelper
{
	File dbFile;
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which discards every cached row.
	 */
	private static final int DATABASE_VERSION = 37;
	private static final String DATABASE_NAME = "SyncCacheDB";

	/**
	 * Opens the database and remembers its file location.
	 *
	 * @param context
	 *            the Current context
	 */
	public CacheDbHelper(final Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		dbFile = context.getFileStreamPath(DATABASE_NAME);
	}

	/**
	 * Creating tables
	 */
	@Override
	public final void onCreate(final SQLiteDatabase db)
	{
		Logger.logDebug("CacheDBOpenHelper", "creating tables");

		// Sync state is reset together with the freshly created empty tables.
		ClientPreferences.resetSyncState();
		MediaDatabase.createTables(db);

		MediaDatabase.createIndexes(db);
	}

	/**
	 * Upgrading database: dropping old indexes and tables and creating new
	 * ones. The cached data is lost.
	 */
	@Override
	public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		Logger.logDebug("CacheDBOpenHelper",
				"upgrading table to version " + DATABASE_VERSION + " old: " + oldVersion + " new: " + newVersion);
		// The upgrade drops all cached rows whatever oldVersion is, so sync state is reset the
		// same way as on first creation.
		ClientPreferences.resetSyncState();

		// Order matters: indexes are dropped before their tables, and tables are recreated before
		// their indexes.
		MediaDatabase.dropIndexes(db);

		{
			// Drop the old tables before re-creating the new ones.
			MediaDatabase.dropTables(db);
		}

		MediaDatabase.createTables(db);
		MediaDatabase.createIndexes(db);

	}

}
