/*
 * Holds the SQL for the cache database: three table creations, four indexes on the files table,
 * the matching index drops and the table names.
 */
package com.telteno.mobile.sync.cache;

/**
 * Tiny class for holding onto SyncCacheDB table and index definitions.
 *
 */
public final class SyncSchema
{
	/**
	 * Each entry is a single statement; files is keyed by its text id column, while settings and
	 * device_mapping are keyed by id and deviceKey.
	 */
	public static final String CREATE_TABLE_SQL[] = new String[] {

	"CREATE TABLE files (id TEXT PRIMARY KEY, name TEXT, parent TEXT, type " +
	"BOOLEAN, dataFolder TEXT, contentType TEXT, creationDate INTEGER," +
	" modifiedDate INTEGER, uploadDate INTEGER, description TEXT," +
	" shareCodes TEXT, tags TEXT, format TEXT, extension TEXT," +
	" userMetadata TEXT, contentSize INTEGER, versionID INTEGER," +
	" metadataState INTEGER, markedfordeletion INTEGER, hidden_on_device INTEGER," +
	" offlinestate INTEGER, streamURl TEXT, year INTEGER,album TEXT,artist" +
	" TEXT,author TEXT,pageCount INTEGER,duration REAL,dimension TEXT,title TEXT,smallPreview" +
	" TEXT,largePreview TEXT, videoPreview TEXT, nextMetadataUpdateTime INTEGER, " +
	"metadataUpdateAttemptCount INTEGER, av_status INTEGER, drm INTEGER);"
	,

	"CREATE TABLE settings ("
+ " id STRING PRIMARY KEY,"
+ "value STRING);"
	,

	"CREATE TABLE device_mapping ("
+ " deviceKey STRING PRIMARY KEY,"
+ "deviceId STRING,"
+ "deviceName STRING,"
+ "deviceType STRING,"
+ "deviceLastseen STRING,"
+ "deviceDatafolder STRING,"
+ "deviceCategory STRING,"
+ "deviceModel STRING,"
+ "devicePlatform STRING,"
+ "deviceHidden INTEGER"
+ ");"

	};

	/**
	 * All four indexes are on files, so these statements need the tables from CREATE_TABLE_SQL to
	 * exist first.
	 */
	public static final String CREATE_INDEX_SQL[] = new String[] {

	"CREATE INDEX files_index_upload ON files(uploadDate)",

	"CREATE INDEX files_index_modified ON files(modifiedDate)",

	"CREATE INDEX files_index_parent ON files(parent)",

	"CREATE INDEX files_index_created ON files(creationDate)"

	};

	/**
	 * Each drop names one index from CREATE_INDEX_SQL; IF EXISTS lets them run without error when
	 * an index is absent.
	 */
	public static final String DROP_INDEX_SQL[] = new String[] {

		"DROP INDEX IF EXISTS files_index_upload",

		"DROP INDEX IF EXISTS files_index_modified",

		"DROP INDEX IF EXISTS files_index_parent",

		"DROP INDEX IF EXISTS files_index_created"

	};

	/**
	 * The same three tables as CREATE_TABLE_SQL, in the same order.
	 */
	public static final String TABLE_NAMES[] = new String[] {

	"files", "settings", "device_mapping"

	};
}
