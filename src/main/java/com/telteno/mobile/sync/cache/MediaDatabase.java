/*
 * Keeps a local SQLite copy of media items in the files table and of devices in device_mapping,
 * and reports changes to a shared CacheWindow. Writes go through insertEntries or insertFiles,
 * which call insertFileValues and upsertFile once per item, each in its own transaction. They
 * collect the affected rowids and hand them to notifyObserver once the whole batch is done. Reads
 * turn rows back into MediaItem objects through readFile, which depends on the column order fixed
 * by getFileDefaultProjection. Folder listings come from buildQuery and are used by countRows,
 * getRowIds and indexOf, which share its ordering so that their positions line up. The static
 * fields cacheManager, showHidden and rowsPerMillis are shared by every caller, and notifications
 * reach a cache only after initCache has run.
 */
package com.telteno.mobile.sync.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.telteno.mobile.backend.command.Appearance;
import com.telteno.mobile.backend.command.FileDetails;
import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.backend.command.JournalEntry;
import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.backend.command.ThumbnailInfo;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.sync.FilterConfiguration;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.DeviceIds;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Every member is static and there are no instance fields, so all state lives in the static fields
 * below.
 */
public final class MediaDatabase {
	
	/**
	 * files holds one row per file or folder and device_mapping one row per device; buildQuery
	 * joins them on dataFolder = deviceDatafolder.
	 */
	public static final String TABLE__FILES = "files";
	public static final String TABLE__DEVICES = "device_mapping";
	
	/**
	 * Written from MediaItem.getSharedCount(); buildQuery lists only rows where this column is 0.
	 */
	public static final String COL__FILES__AV_STATUS = "av_status";

	
	/**
	 * Holds MediaItem.uniqueKey. upsertFile, setOfflineState and notifyRowIds match rows on this
	 * column, and upsertFile asserts that an update touches at most one row per value.
	 */
	public static final String COL__FILES__ID = "id";
	public static final String COL__FILES__DESC = "description";
	
	/**
	 * name and parent together form the path parent + '/' + name, which getFileByPath and
	 * deleteFile split and the path-based updates rebuild in SQL.
	 */
	public static final String COL__FILES__NAME = "name";
	public static final String COL__FILES__CONTYPE = "contentType";
	/**
	 * Milliseconds since the epoch. Folders store their accessed date here and files their created
	 * date; listings sort on it, newest first.
	 */
	public static final String COL__FILES__CREATED_DATE = "creationDate";
	public static final String COL__FILES__MODIFIED_DATE = "modifiedDate";	
	/**
	 * The three preview columns hold ThumbnailInfo cache keys, which readFile turns back into
	 * objects with ThumbnailInfo.parse.
	 */
	public static final String COL__FILES__SQUARE_PREVIEW = "smallPreview";
	public static final String COL__FILES__PREVIEW = "largePreview";
	public static final String COL__FILES__LARGE_PREVIEW = "videoPreview";
	
	/**
	 * 0 for folders and 1 for files, as written by insertFileValues; buildQuery's entryType
	 * filters on this column.
	 */
	public static final String COL__FILES__TYPE = "type";
	/**
	 * Holds MediaItem.sequence, which readFile reads back at projection index 15.
	 */
	public static final String COL__FILES__SEQUENCE = "contentSize";
	public static final String COL__FILES__STREAM_URL = "streamURl";
	
	public static final String COL__FILES__PARENT = "parent";
	/**
	 * Holds MediaItem.owner lowercased with Locale.US; readFile reads it back as the owner from
	 * projection index 0.
	 */
	public static final String COL__FILES__FORMAT = "format";
	public static final String COL__FILES__EXTENSION = "extension";
	
	/**
	 * JSON array text built from MediaItem.flags, parsed back by readShareCodes.
	 */
	public static final String COL__FILES__PUBLIC_SHARE_CODES = "shareCodes";
	public static final String COL__FILES__SHARING_STATUS = "tags";
	
	/**
	 * 0 means metadata still has to be fetched: getMissingMetadata and countMissingMetadata look
	 * for 0, while getOfflineFiles requires 1.
	 */
	public static final String COL__FILES__METADATA_STATUS = "metadataState";
	/**
	 * A value of 1 marks a row for deletion. markForDeletion sets it and clearMarkedForDeletion
	 * resets it to 0. buildQuery hides marked rows, and readFile reports a 1 as pinned.
	 */
	public static final String COL__FILES__LOCK_STATUS = "markedfordeletion";
	
	public static final String COL__FILES__VERSION_ID = "versionID";
	/**
	 * 1 when MediaItem.isHidden() is true, else 0. Listings skip rows holding 1 unless showHidden
	 * is set, and readFile maps the value to an Appearance.
	 */
	public static final String COL__FILES__HIDDEN_ON_DEVICE = "hidden_on_device";
	public static final String COL__FILES__DATE_UPLOADED = "uploadDate";

	// settable user metadata		
	public static final String COL__FILES__USER_METADATA = "userMetadata";
	
	// metadata 
	public static final String COL__FILES__METADATA_YEAR = "year";
	public static final String COL__FILES__METADATA_ALBUM = "album";
	public static final String COL__FILES__METADATA_ARTIST = "artist";
	public static final String COL__FILES__METADATA_AUTHOR = "author";
	public static final String COL__FILES__METADATA_PAGECOUNT = "pageCount";
	public static final String COL__FILES__METADATA_DURATION = "duration";
	public static final String COL__FILES__METADATA_DIMENSIONS = "dimension";
	public static final String COL__FILES__METADATA_TITLE = "title";
	public static final String COL__FILES__METADATA_PUBLIC = "drm";

	// offline
	public static final String COL__FILES__OFFLINE_STATUS = "offlinestate";
	/**
	 * Holds the first 'devices/<segment>' part of the item path, or empty text when the path has
	 * none. buildQuery joins it to deviceDatafolder, and readFile reads it as lastPath.
	 */
	public static final String COL__FILES__CACHED_DTATAFOLDER = "dataFolder";
	/**
	 * The metadata retry count, capped at 10, and the earliest time in milliseconds for the next
	 * retry; insertFileValues sets both as an exponential backoff.
	 */
	public static final String COL__FILES__METADATA_UPDATE_COUNT = "metadataUpdateAttemptCount";
	public static final String COL__FILES__METADATA_UPDATE_TIMESTAMP = "nextMetadataUpdateTime";

	
	/**
	 * Holds DeviceFolder.getSafeKey(). getDeviceById searches on it, and insertDevice compares it
	 * with the stored client device id.
	 */
	public static final String COL__DEVICE__DEVICE_ID= "deviceId";
	/**
	 * Holds DeviceFolder.getKey(); deleteDevice matches on this column rather than on deviceId.
	 */
	public static final String COL__DEVICE__DEVICE_KEY= "deviceKey";
	public static final String COL__DEVICE__DEVICE_NAME= "deviceName";
	public static final String COL__DEVICE__DEVICE_TYPE= "deviceType";
	/**
	 * Compared with files.dataFolder in buildQuery and with a folder path in getDeviceByFolder.
	 */
	public static final String COL__DEVICE__DEVICE_DATA_FOLDER= "deviceDatafolder";
	public static final String COL__DEVICE__DEVICE_CATEGORY= "deviceCategory";
	public static final String COL__DEVICE__DEVICE_MODEL= "deviceModel";
	public static final String COL__DEVICE__DEVICE_PLATFORM= "devicePlatform";
	public static final String COL__DEVICE__DEVICE_LAST_SEEN = "deviceLastseen";
	/**
	 * insertDevice writes 0 on every insert; buildQuery lists only files whose device row holds 0
	 * here.
	 */
	public static final String COL__DEVICE__HIDDEN = "deviceHidden";
	
	
	/**
	 * Joins table and column names in getFileDefaultProjection, giving names such as files.name.
	 */
	public static final String TABLE_FIELD_SEPARATOR = ".";
	/**
	 * Measured speed of the row-id query in rows per millisecond, shared by every getRowIds call.
	 * It sizes the query window and is replaced only after a read of at least 1000 rows.
	 */
	private static float rowsPerMillis = 2.0f;
	
	
	/**
	 * Read by buildQuery; while false, rows with hidden_on_device = 1 are left out of listings and
	 * counts.
	 */
	private static boolean showHidden = false;
	/**
	 * Assigned only by initCache, and only while it is still null. As long as it stays null,
	 * change notifications are dropped.
	 */
	private static CacheWindow cacheManager;	
	
	/*
	 * Returns parent folder item of item. 
	 */
	public static MediaItem getParentFolder(MediaItem item, SQLiteDatabase db) {
		// Cuts off the last '/' segment, so '/me/files/a.jpg' gives '/me/files', which
		// getFileByPath then splits into parent '/me' and name 'files'. For a path without '/',
		// lastIndexOf returns -1 and substring throws.
		String parentPath = item.path;
		parentPath = parentPath.substring(0, parentPath.lastIndexOf('/'));
		return getFileByPath(parentPath, db);
	}
	
	/**
	 * Only the first call creates the CacheWindow; later calls keep the existing one and ignore
	 * their database argument.
	 */
	public static void initCache(SQLiteDatabase database) {
		if(cacheManager == null)
			cacheManager = new CacheWindow(database);
	}
	
	/**
	 * Null until initCache has run.
	 */
	public static CacheWindow getCacheManager() {
		return cacheManager;
	}
	
	/**
	 * Calls clear on the CacheWindow but keeps the same instance registered, so later
	 * notifications still reach it.
	 */
	public static void flushCache() {
		if(cacheManager != null)
			cacheManager.clear();
	}
	
	public static boolean isShowingHiddenFiles() {
		return showHidden;
	}
	
	/**
	 * Affects only queries built afterwards. Row ids and positions fetched earlier still reflect
	 * the old setting.
	 */
	public static void setShowHiddenFiles(boolean showHidden) {
		MediaDatabase.showHidden = showHidden;
	}

	/**
	 * Walks the same ordered list that getRowIds windows, reading ids until a match.
	 * Returns a position in that list, or -1.
	 */
	public static int indexOf(MediaItem item, SQLiteDatabase db, String path, boolean showFolders, List filters) {
		// Uses the same buildQuery conditions and ORDER BY as buildRowIdQuery, so the returned
		// position is the slot that getRowIds fills with this row's rowid. For example, a match on
		// the third row read returns 2. The scan always reads ids from the start of the list, so
		// its cost grows with the item's position.
		StringBuilder queryBuilder = new StringBuilder(buildQuery(TABLE__FILES+"."+COL__FILES__ID, path, showFolders ? -1 : 1, filters));
		int index = 0;
		Cursor c = db.rawQuery(queryBuilder.toString(), null);
		try {
			while (c.moveToNext()) {
				String uniqueKey = c.getString(0);
				// Compares files.id with uniqueKey and returns at the first match; the finally
				// block still closes the cursor.
				if(uniqueKey.equals(item.uniqueKey)) {
					return index;
				}
				index++;
			}
		} finally {
			c.close();
		}

		Logger.logDebug("SYNC_DB", "indexOf not found for "+item.path+" "+path+" "+showFolders+" "+filters);
		return -1;
	}

	/**
	 * showFolders true maps to entryType -1, meaning folders and files with folders sorted first;
	 * false maps to 1, meaning files only.
	 */
	private static StringBuilder buildRowIdQuery(String path, boolean showFolders, List filters) {
		StringBuilder queryBuilder;
		if(showFolders) {
			queryBuilder = new StringBuilder(buildQuery(TABLE__FILES+".rowid", path, -1, filters));
		} else {
			queryBuilder = new StringBuilder(buildQuery(TABLE__FILES+".rowid", path, 1, filters));
		}
		return queryBuilder;
	}
	
	/*
	 * Notify world about new items
	 */
	private static void notifyObserver(final Set idsChanged) {
		// Passes the rowid set straight to CacheWindow.onItemsChanged; without a CacheWindow the
		// change is only logged.
		if(cacheManager != null) {
			cacheManager.onItemsChanged(idsChanged);
		} else {
			Logger.logDebug("SYNC_DB", "CacheManager has no observer");
		}
	}
	
	private static void notifyRowIds(final Set objectIds, SQLiteDatabase db) {
		if(cacheManager == null)
			return;
		// Translates files.id values into rowids, because the CacheWindow is notified with rowids.
		// Each id is quoted with sqlEscapeString because the values are written into the SQL text
		// rather than bound.
		Set rawIds = new HashSet();
		List escapedIds = new ArrayList();
		for (Object objectId : objectIds) {
			escapedIds.add(DatabaseUtils.sqlEscapeString(String.valueOf(objectId)));
		}
		StringBuilder idQuery = new StringBuilder();
		idQuery.append("SELECT rowid FROM files WHERE id IN (");
		idQuery.append(TextUtils.join(",", escapedIds));
		idQuery.append(")");
    	Cursor c = null;
		try {
			c = db.rawQuery(idQuery.toString(), null);
			while(c.moveToNext()) {
				long rawId = c.getLong(0);
				rawIds.add(rawId);
			}
		} catch (SQLException e) {
			Logger.logDebug("SYNC_DB", "Failure getting rawIDs for object IDs", e);
		} finally {
			if(c != null)
				c.close();
		}

		notifyObserver(rawIds);		
	}

	private static void notifyPaths(final Set pathsChanged, SQLiteDatabase db) {
		if(cacheManager == null)
			return;
		Set rawIds = new HashSet();
		List escapedPaths = new ArrayList();
		for (Object changedPath : pathsChanged) {
			escapedPaths.add(DatabaseUtils.sqlEscapeString(String.valueOf(changedPath)));
		}
		StringBuilder idQuery = new StringBuilder();
		// Rebuilds each row's path as parent || '/' || name so it can be compared with full paths
		// such as '/me/files/a.jpg'.
		idQuery.append("SELECT rowid FROM files WHERE parent || '/' || name IN (");
		idQuery.append(TextUtils.join(",", escapedPaths));
		idQuery.append(")");
    	Cursor c = null;
		try {
			c = db.rawQuery(idQuery.toString(), null);
			while(c.moveToNext()) {
				long rawId = c.getLong(0);
				rawIds.add(rawId);
			}
		} catch (SQLException e) {
			Logger.logDebug("SYNC_DB", "Failure getting rawIDs for object IDs", e);
		} finally {
			if(c != null)
				c.close();
		}

		notifyObserver(rawIds);		
	}
	
	public static MediaItem getFileById(String id, SQLiteDatabase db) {
		String columns = getFileDefaultProjection();
    	String where = COL__FILES__ID+" = ?";
    	String parameters[] = { id };

    	// Orders by creationDate with LIMIT 1, so at most one row is read. Null comes back when no
    	// row matches or when the row fails JSON parsing.
    	Cursor c = db.query(TABLE__FILES, columns.split(","), where, parameters, null, null, COL__FILES__CREATED_DATE, "1");
    	MediaItem item = null;
    	try {
    		if(c.getCount() == 1) {
    			c.moveToFirst();
    			item = readFile(c);
    		}
    	} catch (JSONException e) {
			Logger.logDebug("SYNC_DB", "Failure deserializing media object ", e);
    	} finally {
    		c.close();
    	}
    	return item;
    }

	public static MediaItem getFileByPath(String path, SQLiteDatabase db) {
		int lastSlashIndex = path.lastIndexOf('/');
		// A path must contain '/'; a bare name such as 'a.jpg' fails this assertion before any
		// query runs.
		Assert.assertTrue(lastSlashIndex >= 0 );
		// For example, '/me/files/a.jpg' becomes name 'a.jpg' and parent '/me/files'. The lookup
		// then has the same LIMIT 1 and null-on-miss behaviour as getFileById.
		String name = path.substring(lastSlashIndex + 1);
		String parent = path.substring(0, lastSlashIndex);
		
		String columns = getFileDefaultProjection();
    	String where = COL__FILES__NAME+" = ? AND "+COL__FILES__PARENT+" = ?";
    	String parameters[] = { name, parent };
    	Cursor c = db.query(TABLE__FILES, columns.split(","), where, parameters, null, null, COL__FILES__CREATED_DATE, "1");
    	MediaItem item = null;
    	try {
    		if(c.getCount() == 1) {
    			c.moveToFirst();
    			item = readFile(c);
    		}
    	} catch (JSONException e) {
			Logger.logDebug("SYNC_DB", "Failure deserializing media object ", e);
    	} finally {
    		c.close();
    	}
    	return item;
    }
	
	public static Set getFilesInFolder(String curParentPath, SQLiteDatabase db) {
		String columns = getFileDefaultProjection();
    	// LIKE with a trailing % matches any parent that begins with curParentPath, so '/me/files'
    	// also matches rows whose parent is '/me/files/photos'. A JSONException stops the read,
    	// and the items gathered so far are returned.
    	String where = COL__FILES__PARENT + " LIKE ?";
    	String parameters[] = { curParentPath + "%" };
    	Cursor c = db.query(TABLE__FILES, columns.split(","), where, parameters, null, null, COL__FILES__CREATED_DATE, null);
    	Set files = new HashSet();
    	try {
    		while (c.moveToNext()) {
    			MediaItem item = readFile(c);
    			files.add(item);
    		}
    	} catch (JSONException e) {
			Logger.logDebug("SYNC_DB", "Failure deserializing media object ", e);
    	} finally {
    		c.close();
    	}
    	return files;
	}
	
	/**
	 * Returns an array with one slot per listed row, in buildQuery order, but fills only a window
	 * of rowids around offset unless the whole list is cheap enough to read at once.
	 */
	public static long[] getRowIds(SQLiteDatabase db, String path, boolean showFolders, List filters, int offset) {
		StringBuilder queryBuilder = buildRowIdQuery(path, showFolders, filters);
		Cursor c = null;
		// The count and the windowed query run in one transaction, so both see the same table
		// state and the array size matches the query.
		db.beginTransaction();
		try {
			int count = countRows(db, path, showFolders, filters);
			// The window grows with the measured speed but never drops below 1000 rows. At the
			// initial 2.0 rows per ms, 500 * 2.0 = 1000; after a measured 4.0 it becomes 2000.
			int usedLimit = Math.max(Math.round(500 * (rowsPerMillis)), 1000);

			// Centres the window on the requested offset, then slides it back so it doesn't run
			// past the end. Example: count 5000, offset 4800 and limit 1000 give 4300, which is
			// moved to 5000 - 1000 = 4000.
			int usedOffset = Math.max(offset - usedLimit/2, 0);
			if(usedOffset + usedLimit > count) {
				usedOffset = Math.max(count - usedLimit, 0);
				Logger.logDebug("SYNC_DB", "idQuery. moving offset");
			}			
			// True when the whole list should load within about 1000 ms at the measured rate, for
			// example 2000 rows or fewer at 2.0 rows per ms. In that case the query runs without
			// LIMIT.
			boolean fetchAllInDoubleTime = rowsPerMillis * 1000 >= count;
			
			if(usedLimit >= count || fetchAllInDoubleTime) {
				usedOffset = 0;
			} else {
				queryBuilder.append(" LIMIT ").append(usedLimit).append(" OFFSET ").append(usedOffset);
			}
			long started = System.currentTimeMillis();
			c = db.rawQuery(queryBuilder.toString(), null);
			// The array spans the whole list; only slots from usedOffset onward are filled, and
			// all others keep 0.
			long[] rowids = new long[count];

			int row_count = 0;					
			// The bound check keeps writes inside the array even if the query returns more rows
			// than the earlier count.
			while (c.moveToNext() && usedOffset+row_count < rowids.length) {
				long id = c.getLong(0);
				rowids[usedOffset + row_count] = id;
				row_count++;
			}
			db.setTransactionSuccessful();
			
			// only large enough result sets update the measured rate
			long duration = System.currentTimeMillis() - started;
			if(row_count >= 1000) {
				// Example: 1000 rows in 249 ms give 1000 / 250 = 4.0 rows per ms. The added 1
				// avoids dividing by zero when the read takes less than a millisecond.
				rowsPerMillis = (float) row_count / (1 + duration);
			}
			
			Logger.logDebug("SYNC_DB", "idQuery. duration: "+duration+" rowsPerMillis: "+rowsPerMillis+" usedLimit: "+usedLimit+" offset: "+usedOffset+" rows returned: "+row_count+"/"+rowids.length + " fetchAll:" + (usedLimit >= count) +" fetchAllInDoubleTime: "+ fetchAllInDoubleTime);			
			return rowids;
		} finally {
    		if(c != null)
    			c.close();
    		db.endTransaction();
		}
	}
	
	/**
	 * Looks rows up by SQLite rowid, the value that getRowIds returns and that the change
	 * notifications carry.
	 */
	public static MediaItem getFileByRowId(long rowId, SQLiteDatabase db) {		
		String columns = getFileDefaultProjection();
    	String where = "rowid"+" = ?";
    	String parameters[] = { String.valueOf(rowId) };
    	Cursor c = db.query(TABLE__FILES, columns.split(","), where, parameters, null, null, COL__FILES__CREATED_DATE, "1");
    	MediaItem item = null;
    	try {
    		if(c.getCount() == 1) {
    			c.moveToFirst();
    			item = readFile(c);
    		}
    	} catch (JSONException e) {
			Logger.logDebug("SYNC_DB", "Failure deserializing media object ", e);
    	} finally {
    		c.close();
    	}
    	return item;
	}

	public static Set getFilesByRowIds(Set rawIds, SQLiteDatabase db) {
		StringBuilder rawIdQuery = new StringBuilder();
		rawIdQuery.append("SELECT ");
		rawIdQuery.append(getFileDefaultProjection());
		rawIdQuery.append(" FROM ");
		rawIdQuery.append(TABLE__FILES);
		rawIdQuery.append(" WHERE ");
		rawIdQuery.append("rowid");
		rawIdQuery.append(" IN (");
		// The rowids are joined into the SQL text as plain numbers; ids whose rows no longer exist
		// are simply missing from the result.
		rawIdQuery.append(TextUtils.join(",", rawIds));
		rawIdQuery.append(")");
		Cursor c = db.rawQuery(rawIdQuery.toString(), null);
		Set files = new HashSet();
		try {
			while (c.moveToNext()) {
				MediaItem item = readFile(c);
				files.add(item);
			}
		} catch (JSONException e) {
			Logger.logDebug("SYNC_DB", "Failure deserializing media object ", e);
		} finally {
			c.close();
		}
		return files;
	}
	
	/**
	 * Returns up to 100 file paths whose metadata is pending and whose retry time has passed or
	 * was never set; folders (type 0) are never returned. Each path is rebuilt as parent + '/' +
	 * name and asserted to be a file path.
	 */
	public static Set getMissingMetadata(SQLiteDatabase database, long timestamp) {
		Set paths = new HashSet();
		// The timestamp is written into the SQL as a number. Rows reset by invalidateMetadata
		// carry a retry time of 0 and so qualify at once.
		String query = "SELECT parent, name FROM files WHERE type = 1 AND metadataState = 0 AND (nextMetadataUpdateTime < "+timestamp+" OR nextMetadataUpdateTime IS NULL) LIMIT 100";
		Cursor c = database.rawQuery(query, null); 
		try {
			while (c.moveToNext()) {
				String parent = c.getString(c.getColumnIndex("parent"));
				String name = c.getString(c.getColumnIndex("name"));
				String key = parent+"/"+name;
				Logger.logDebug("SYNC_DB", "Missing metadata for "+key);
				Assert.assertTrue(MediaItem.isFilePath(key));
				paths.add(key);
			}
		} finally {
			c.close();
		}
		Logger.logDebug("SYNC_DB", "getMissingMetadata. found: "+paths.size());
		return paths;
	}

	public static int countMissingMetadata(SQLiteDatabase database) {
		// Counts files whose metadata is pending or whose retry time was never set. Unlike
		// getMissingMetadata, it ignores retry times in the future and has no limit of 100.
		SQLiteStatement st = database.compileStatement("SELECT count(*) FROM files WHERE (metadataState = 0 OR nextMetadataUpdateTime IS NULL) AND type = 1");
		int res;
		try {
			res = (int) st.simpleQueryForLong();			
		} finally {
			st.close();
		}
		return res;
	}
	/**
	 * Deletes by name and parent, split at the last '/'. Unlike the insert paths, it sends no
	 * change notification to the CacheWindow.
	 */
	public static void deleteFile(String fileKey, SQLiteDatabase db) {
		Logger.logDebug("SYNC_DB", "deleteFile "+fileKey);
		db.beginTransaction();
		try {			
			int pos = fileKey.lastIndexOf('/');
			Assert.assertTrue(pos >= 0);
			String name = fileKey.substring(pos + 1);
			String parent = fileKey.substring(0, pos);
			db.delete(TABLE__FILES, COL__FILES__NAME + " = ? AND " + COL__FILES__PARENT + " = ?", new String[]{name, parent});
			db.setTransactionSuccessful();		
		} finally {
    		db.endTransaction();		
		}
	}
	
	/**
	 * Gives each journal entry its own transaction. An entry with a file is upserted, one with
	 * only a device is written to device_mapping, and one with neither is only logged.
	 */
	public static void insertEntries(Collection entries, SQLiteDatabase db) {
		Set idsChanged = new HashSet();		
		long started = System.currentTimeMillis();
		for (Iterator iter = entries.iterator(); iter.hasNext();) {
			final JournalEntry entry = (JournalEntry) iter.next();
			try {
				db.beginTransaction();
				MediaItem file = entry.getRelatedFile();
				if(file == null) {
					DeviceFolder device = entry.getRelatedDevice();
					if(device != null) {
						insertDevice(device, db, idsChanged);
					} else {
						Logger.logError("SYNC_DB", "Tried to insert entry with no file or device");
					}
				} else {
					insertFileValues(file, db, idsChanged);
				}		
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
				throw e;
			} finally {
	    		db.endTransaction();
			}
		}		
		Logger.logDebug("SYNC_DB", "All metadata from batch processed.");
		// Sends one notification per batch, holding the rowids of every file row and device row
		// written; both tables' rowids share this set.
		notifyObserver(idsChanged);
		Logger.logDebug("SYNC_DB", "insert metadatadata took (ms) "+(System.currentTimeMillis()-started));
	}
	
	/**
	 * Same per-item transaction and error handling as insertEntries, for MediaItems that come
	 * without journal entries.
	 */
	public static void insertFiles(Collection entries, SQLiteDatabase db) {
		Set idsChanged = new HashSet();		
		long started = System.currentTimeMillis();
		for (Iterator iter = entries.iterator(); iter.hasNext();) {
			final MediaItem file = (MediaItem) iter.next();
			try {
				db.beginTransaction();
				insertFileValues(file, db, idsChanged); 
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
				throw e;
			} finally {
	    		db.endTransaction();
			}
		}		
		Logger.logDebug("SYNC_DB", "All metadata from batch processed.");
		notifyObserver(idsChanged);
		Logger.logDebug("SYNC_DB", "insert metadatadata took (ms) "+(System.currentTimeMillis()-started));
	}
	
	/**
	 * Maps one MediaItem onto a files row, upserts it by uniqueKey and adds the resulting rowid to
	 * idsChanged. Several fields go into columns with other names, such as hash into description
	 * and group into extension, and readFile reads these columns back by position.
	 */
	private static void insertFileValues(MediaItem item, SQLiteDatabase db, Set idsChanged) {
		ContentValues data = new ContentValues();
		data.put(MediaDatabase.COL__FILES__ID, item.uniqueKey);
		
		String fileFolder = "";
		String absolutePath = item.path;
		// The first 'devices/<segment>' in the path becomes dataFolder, so
		// '/me/files/devices/abc/photos/x.jpg' gives 'devices/abc'. With no match the value stays
		// empty, and buildQuery's join then finds a device only if one has an empty data folder.
		Pattern DEVICE_ROOT_PATTERN = Pattern.compile("(devices/[^/]+)");
		Matcher dataFolderMatcher = DEVICE_ROOT_PATTERN.matcher(absolutePath);
		if(dataFolderMatcher.find()) {
			fileFolder = dataFolderMatcher.group(1);
		} 
		data.put(COL__FILES__CACHED_DTATAFOLDER, fileFolder);
		data.put(COL__FILES__DATE_UPLOADED, item.accessedDate.getTime());

		// Folders store accessedDate as both their creation and modification time; files use their
		// own created and modified dates.
		if(item.type.equals(ItemType2.FOLDER)) {
			data.put(COL__FILES__TYPE, 0);
			data.put(COL__FILES__CREATED_DATE, item.accessedDate.getTime());
			data.put(COL__FILES__MODIFIED_DATE, item.accessedDate.getTime());
		} else {
			data.put(COL__FILES__TYPE, 1);
			data.put(COL__FILES__CREATED_DATE, item.createdDate.getTime());
			data.put(COL__FILES__MODIFIED_DATE, item.modifiedDate.getTime());
		}

		data.put(COL__FILES__DESC, item.hash);
		data.put(COL__FILES__EXTENSION, item.group);
		
		data.put(COL__FILES__SEQUENCE, item.sequence);
    	data.put(COL__FILES__STREAM_URL, item.parentId);

		data.put(COL__FILES__VERSION_ID, item.versionId);

		data.put(COL__FILES__METADATA_STATUS, item.loadState);
		
		// loadState 0 means metadata is still pending, so the next retry time is set with
		// exponential backoff.
		if(item.loadState == 0) {
			
			int attemptCount = 0;
			// Reads the existing row to continue its attempt count; this extra query runs inside
			// the caller's transaction.
			MediaItem oldItem = getFileById(item.uniqueKey, db);
			// exponential backoff
			if(oldItem != null) {
				attemptCount = Math.min(10, oldItem.cacheLevel+1);
			}
			long tstamp = System.currentTimeMillis();
			// The delay is 2^attemptCount seconds. A new row starts at 0 and waits 1 s, a row
			// already at 3 moves to 4 and waits 16 s, and the cap of 10 limits the wait to 1024 s.
			long nextTimeStamp = tstamp + (long) Math.pow(2,attemptCount) * 1000L;
			data.put(COL__FILES__METADATA_UPDATE_COUNT, attemptCount);
			data.put(COL__FILES__METADATA_UPDATE_TIMESTAMP, nextTimeStamp);
			Logger.logDebug("SYNC_DB", item.name+" metadata out of date. Attempts: "+attemptCount+" next attempt after "+((nextTimeStamp-tstamp)/1000L)+" seconds.");
		} else {
			// Once metadata is loaded, both the retry count and the retry time are reset.
			data.put(COL__FILES__METADATA_UPDATE_COUNT, 0);
			data.put(COL__FILES__METADATA_UPDATE_TIMESTAMP, 0);

		}
		
		// Flags are written only when present, so a null array leaves the stored shareCodes value
		// untouched when an existing row is updated.
		if(item.flags != null) {
			JSONArray jsonFlags = new JSONArray();
			for (int i = 0; i < item.flags.length; i++) {
				jsonFlags.put(item.flags[i]);
			}
			data.put(COL__FILES__PUBLIC_SHARE_CODES, jsonFlags.toString());
		}
		// Lowercasing with Locale.US makes the stored value independent of the device language;
		// locale rules such as the Turkish dotted i don't apply.
		if(item.owner != null)
			data.put(COL__FILES__FORMAT, item.owner.toLowerCase(Locale.US));
		data.put(COL__FILES__NAME, DeviceIds.getFileName(item.path));
		data.put(COL__FILES__PARENT, DeviceIds.getParentPath(item.path));
		data.put(COL__FILES__CONTYPE, item.type.name());

		FileDetails details = item.getDetails();
		// Detail columns are written only when details exist, and a null drmProtected leaves the
		// drm column as it was. Some details land in columns of other names, such as id in year
		// and bitrate in duration.
		if(item.getDetails() != null) {
			data.put(COL__FILES__METADATA_YEAR, details.id);
			data.put(COL__FILES__METADATA_ALBUM, details.album);
			data.put(COL__FILES__METADATA_ARTIST, details.artist);
			data.put(COL__FILES__METADATA_AUTHOR, details.trackNumber);
			data.put(COL__FILES__METADATA_PAGECOUNT, details.rating);
			data.put(COL__FILES__METADATA_DURATION, details.bitrate);
			data.put(COL__FILES__METADATA_DIMENSIONS, details.codec);
			data.put(COL__FILES__METADATA_TITLE, details.title);
			if(details.drmProtected != null)
				data.put(COL__FILES__METADATA_PUBLIC, details.drmProtected ? 1 : 0);
 		} 
		String metadata = item.getMetadata();
		if(metadata != null) {
			data.put(COL__FILES__USER_METADATA, metadata);
		}

		data.put(COL__FILES__AV_STATUS, item.getSharedCount());
		data.put(COL__FILES__HIDDEN_ON_DEVICE, item.isHidden() ? 1 : 0);
		
		ThumbnailInfo thumbnailInfo	= item.getThumbnail();
		if(thumbnailInfo != null) {
	    	data.put(COL__FILES__SQUARE_PREVIEW, thumbnailInfo.getCacheKey());
		}

		thumbnailInfo	= item.getPreview();
		if(thumbnailInfo != null) {
	    	data.put(COL__FILES__PREVIEW, thumbnailInfo.getCacheKey());
		}
		
		thumbnailInfo	= item.getLargePreview();
		if(thumbnailInfo != null) {
	    	data.put(COL__FILES__LARGE_PREVIEW, thumbnailInfo.getCacheKey());
		}
		
		// Null comes back only when no rowid could be read; the item is then left out of the
		// notification.
		Long rowId = upsertFile(TABLE__FILES, item.uniqueKey, data, db);
		if(rowId != null) {	        	
        	idsChanged.add(rowId);
		} else {
			Logger.logDebug("SYNC_DB", "Metadata insertion failed for id: "+item.uniqueKey+", key: "+item.path);
		}
	}

	/**
	 * Resets metadata state, retry count and retry time for the given paths, in chunks of at most
	 * 100, so that getMissingMetadata picks them up at once. The caller's set is emptied as chunks
	 * are taken from it.
	 */
	public static void invalidateMetadata(Set pathsToReset, SQLiteDatabase db) {
		while(!pathsToReset.isEmpty()) {
			Set pathsChunksToReset = new HashSet();
			for (Iterator iterator = pathsToReset.iterator(); iterator.hasNext();) {
				String path = (String) iterator.next();
				pathsChunksToReset.add(path);
				// A chunk closes once it holds 100 paths, which keeps each UPDATE to at most 100
				// bound parameters.
				if(pathsChunksToReset.size() == 100)
					break;
			}
			pathsToReset.removeAll(pathsChunksToReset);
		
			db.beginTransaction();
			try {			
				String sqlQuery = "parent || '/' || name IN (";
				StringBuilder sql = new StringBuilder(sqlQuery);
				boolean isFirst = true;
				// Adds one '?' placeholder per path, so the paths are bound as arguments rather
				// than written into the SQL.
				for(int i=0;i<pathsChunksToReset.size();i++) {
					if(isFirst) {
						sql.append("?");
						isFirst = false;
					} else {
						sql.append(",?");
					}
				}			
				sql.append(")");
				
				ContentValues data = new ContentValues();
				data.put(MediaDatabase.COL__FILES__METADATA_STATUS, 0);
				data.put(MediaDatabase.COL__FILES__METADATA_UPDATE_COUNT, 0);
				data.put(MediaDatabase.COL__FILES__METADATA_UPDATE_TIMESTAMP, 0L);
				
				db.update(TABLE__FILES, data, sql.toString(), (String[]) pathsChunksToReset.toArray(new String[pathsChunksToReset.size()]));
				db.setTransactionSuccessful();				
				notifyPaths(pathsChunksToReset, db);
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
	    		db.endTransaction();		
			}
		}
	}
	
	/**
	 * Writes one device row with CONFLICT_REPLACE, so a row clashing on a unique constraint is
	 * replaced, and adds its device_mapping rowid to idsChanged. Any failure, including the key
	 * and name assertions, is printed and reported as false.
	 */
	private static boolean insertDevice(DeviceFolder device, SQLiteDatabase db, Set idsChanged) {
		boolean inserted = false;
		try {
			Assert.assertNotNull(device.getKey());
			Assert.assertNotNull(device.getName());
	
			ContentValues data = new ContentValues();
	    	data.put(MediaDatabase.COL__DEVICE__DEVICE_ID, device.getSafeKey());
	    	data.put(MediaDatabase.COL__DEVICE__DEVICE_KEY, device.getKey());
	    	data.put(MediaDatabase.COL__DEVICE__DEVICE_NAME, device.getName());
	    	data.put(MediaDatabase.COL__DEVICE__DEVICE_DATA_FOLDER, device.getDataFolder());
	    	data.put(MediaDatabase.COL__DEVICE__DEVICE_CATEGORY, device.getCategory());
	    	data.put(MediaDatabase.COL__DEVICE__DEVICE_MODEL, device.getModel());
	    	data.put(MediaDatabase.COL__DEVICE__DEVICE_PLATFORM, device.getPlatform());
	    	// Every insert writes deviceHidden 0, so writing a device again makes it visible in
	    	// listings. deviceType and deviceLastseen aren't written, so a replaced row holds
	    	// their column defaults.
	    	data.put(MediaDatabase.COL__DEVICE__HIDDEN, 0);
	    	long rowId = db.insertWithOnConflict(TABLE__DEVICES, null, data, SQLiteDatabase.CONFLICT_REPLACE);
	    	if(rowId == -1) {
            	Logger.logError("SYNC_DB", "Failed to insert device "+device.getName()+" : "+device.getSafeKey());
	    	} else {
            	Logger.logDebug("SYNC_DB", "Inserted device "+device.getName()+" : "+device.getSafeKey());
            	inserted = true;

	    		// keep the stored name of this device up to date
	    		if(ClientPreferences.getDeviceId().equals(device.getSafeKey())) {
	    			ClientPreferences.setDeviceName(device.getName());
	    		}

	    		idsChanged.add(rowId);
	    	}
		} catch(Throwable t) {
			t.printStackTrace();	
		}
		return inserted;
	}

	/**
	 * Deletes by deviceKey (DeviceFolder.getKey()), not by the safe key in deviceId. That device's
	 * files stay in the files table but drop out of listings, since buildQuery's join no longer
	 * finds a device for their dataFolder.
	 */
	public static void deleteDevice(String key, SQLiteDatabase db) {
		Logger.logDebug("SYNC_DB", "deleteFile "+key);
		db.beginTransaction();
		try {
			String[] whereArgs = new String[]{key};
			int rowsDeleted = db.delete(TABLE__DEVICES, MediaDatabase.COL__DEVICE__DEVICE_KEY + " = ?", whereArgs);
			if(rowsDeleted > 0)
				Logger.logDebug("SYNC_DB", "Device deleted: "+key);

			db.setTransactionSuccessful();
		} finally {
    		db.endTransaction();		
		}
		// Notifies with null instead of a rowid set, as markForDeletion and clearMarkedForDeletion
		// also do.
		notifyObserver(null);
	}

	/**
	 * Reads every device row, hidden or not; with no ORDER BY, the order is whatever SQLite
	 * returns.
	 */
	public static List getDevices(SQLiteDatabase db) {
		List devices = new ArrayList();
    	Cursor c = db.query(TABLE__DEVICES, null, null, null, null, null, null);
    	try {
    		while (c.moveToNext()) {
    			String deviceKey = c.getString(c.getColumnIndex(MediaDatabase.COL__DEVICE__DEVICE_KEY));
    			String deviceName = c.getString(c.getColumnIndex(MediaDatabase.COL__DEVICE__DEVICE_NAME));
    			String deviceType = c.getString(c.getColumnIndex(MediaDatabase.COL__DEVICE__DEVICE_TYPE));
    			String dataFolder = c.getString(c.getColumnIndex(MediaDatabase.COL__DEVICE__DEVICE_DATA_FOLDER));
    			String lastSeen = c.getString(c.getColumnIndex(MediaDatabase.COL__DEVICE__DEVICE_LAST_SEEN));
     			DeviceFolder deviceFolder = new DeviceFolder(deviceKey, deviceName, deviceType, dataFolder, lastSeen);
     			deviceFolder.setCategory(c.getString(c.getColumnIndex(MediaDatabase.COL__DEVICE__DEVICE_CATEGORY)));
     			deviceFolder.setModel(c.getString(c.getColumnIndex(MediaDatabase.COL__DEVICE__DEVICE_MODEL)));
     			deviceFolder.setPlatform(c.getString(c.getColumnIndex(MediaDatabase.COL__DEVICE__DEVICE_PLATFORM)));
    			devices.add(deviceFolder);
    		}
    	} finally {
    		c.close();
    	}
    	return devices;
	}

	public static DeviceFolder getDeviceById(String deviceSafeKey, SQLiteDatabase db) {
		return findDevice(deviceSafeKey, null, db);
	}
	
	public static DeviceFolder getDeviceByFolder(String folderPath, SQLiteDatabase db) {
		return findDevice(null, folderPath, db);
	}
	
	/**
	 * id takes precedence over folder. Passing neither fails the assertion, which throws before
	 * the null cursor would be used. Only the first matching row is read, and null is returned
	 * when none matches.
	 */
	private static DeviceFolder findDevice(String id, String folder, SQLiteDatabase db) {
		Cursor c = null;
    	if(id != null) {
    		c = db.query(TABLE__DEVICES, null, MediaDatabase.COL__DEVICE__DEVICE_ID + " = ?", new String[]{id}, null, null, null);
    	} else if(folder != null) {
    		c = db.query(TABLE__DEVICES, null, MediaDatabase.COL__DEVICE__DEVICE_DATA_FOLDER + " = ?", new String[]{folder}, null, null, null);
    	} else {
    		Assert.fail("No search parameter.");
    	}
    	
    	DeviceFolder device = null;
    	try {
    		if (c.moveToFirst()) {
    			String deviceKey = c.getString(c.getColumnIndex(MediaDatabase.COL__DEVICE__DEVICE_KEY));
    			String deviceName = c.getString(c.getColumnIndex(MediaDatabase.COL__DEVICE__DEVICE_NAME));
    			String deviceType = c.getString(c.getColumnIndex(MediaDatabase.COL__DEVICE__DEVICE_TYPE));
    			String dataFolder = c.getString(c.getColumnIndex(MediaDatabase.COL__DEVICE__DEVICE_DATA_FOLDER));
    			String lastSeen = c.getString(c.getColumnIndex(MediaDatabase.COL__DEVICE__DEVICE_LAST_SEEN));
    			device = new DeviceFolder(deviceKey, deviceName, deviceType, dataFolder, lastSeen);
 				device.setCategory(c.getString(c.getColumnIndex(MediaDatabase.COL__DEVICE__DEVICE_CATEGORY)));
 				device.setModel(c.getString(c.getColumnIndex(MediaDatabase.COL__DEVICE__DEVICE_MODEL)));
 				device.setPlatform(c.getString(c.getColumnIndex(MediaDatabase.COL__DEVICE__DEVICE_PLATFORM)));
    		}
		} finally {
			c.close();
		}
    	
    	return device;
	}

	/**
	 * Returns the full paths of every row marked for deletion, the same rows that the listings
	 * hide.
	 */
	public static Set getMarkedForDeletion(SQLiteDatabase db) {
		Set lockedSet = new HashSet();
		
		Cursor c = db.query(TABLE__FILES, new String[]{COL__FILES__PARENT,COL__FILES__NAME}, COL__FILES__LOCK_STATUS + " = 1", null, null, null, null);
		try {
			while(c.moveToNext()) {
				String parent = c.getString(0);
				String name = c.getString(1);
				String path = joinParentAndName(parent, name);
				lockedSet.add(path);
            }
        } finally {
        	c.close();
        }
		return lockedSet;
	}

	/**
	 * Reverses the split in getFileByPath and deleteFile: parent '/me/files' and name 'a.jpg' give
	 * '/me/files/a.jpg'.
	 */
	private static String joinParentAndName(String parent, String name) {
		String path = parent+"/"+name;
		return path;
	}

	/**
	 * Sets markedfordeletion to 1 for the rows whose parent/name path is in pathsToLock, binding
	 * one parameter per path in a single statement. Errors are printed, not thrown.
	 */
	public static void markForDeletion(String[] pathsToLock, SQLiteDatabase db) {
		db.beginTransaction();
		try {			
			Logger.logDebug("SYNC_DB", "clearMarkedForDeletionStates: "+Arrays.toString(pathsToLock));
			String sqlQuery = "parent || '/' || name IN (";
			StringBuilder sql = new StringBuilder(sqlQuery);
			boolean isFirst = true;
			for(int i=0;i<pathsToLock.length;i++) {
				if(isFirst) {
					sql.append("?");
					isFirst = false;
				} else {
					sql.append(",?");
				}
			}			
			sql.append(")");			
			ContentValues data = new ContentValues();
			data.put(MediaDatabase.COL__FILES__LOCK_STATUS, 1);
		
			db.update(TABLE__FILES, data, sql.toString(), pathsToLock);
			db.setTransactionSuccessful();
			notifyObserver(null);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public static void clearMarkedForDeletion(String[] pathsToReset, SQLiteDatabase db) {
		db.beginTransaction();
		try {			
			ContentValues data = new ContentValues();
			data.put(MediaDatabase.COL__FILES__LOCK_STATUS, 0);
			// A null array clears the mark on every row of files, not only on rows that are
			// marked.
			if(pathsToReset == null) {
				Logger.logDebug("SYNC_DB", "clearMarkedForDeletionStates: ALL");
				db.update(TABLE__FILES, data, null, null);
			} else {
				Logger.logDebug("SYNC_DB", "clearMarkedForDeletionStates: "+Arrays.toString(pathsToReset));
				String sqlQuery = "parent || '/' || name IN (";
				StringBuilder sql = new StringBuilder(sqlQuery);
				boolean isFirst = true;
				for(int i=0;i<pathsToReset.length;i++) {
					if(isFirst) {
						sql.append("?");
						isFirst = false;
					} else {
						sql.append(",?");
					}
				}			
				sql.append(")");
				db.update(TABLE__FILES, data, sql.toString(), pathsToReset);
			}
			db.setTransactionSuccessful();
			notifyObserver(null);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Returns files kept offline (offlinestate > 0) whose metadata is loaded (metadataState 1). A
	 * JSONException ends the read with the items gathered so far.
	 */
	public static Set getOfflineFiles(SQLiteDatabase db) {
		String columns = getFileDefaultProjection();
    	String where = COL__FILES__OFFLINE_STATUS + " > ? AND " + COL__FILES__METADATA_STATUS + " = ?";
    	String parameters[] = { "0", String.valueOf(1) };
    	Cursor c = db.query(TABLE__FILES, columns.split(","), where, parameters, null, null, null);
    	Set files = new HashSet();
    	try {
        	while (c.moveToNext()) {
        		MediaItem item = readFile(c);
           		files.add(item);    		
        	}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
    	return files;
	}

	/**
	 * Updates by files.id, then notifies with the matching rowid, which notifyRowIds looks up.
	 */
	public static void setOfflineState(String uniqueKey, int offlineState, SQLiteDatabase db) {
		db.beginTransaction();
		try {			
			Logger.logDebug("SYNC_DB", "setOfflineState: "+uniqueKey);
			ContentValues data = new ContentValues();
			data.put(MediaDatabase.COL__FILES__OFFLINE_STATUS, offlineState);
	
			db.update(MediaDatabase.TABLE__FILES, data, "id = ?", new String[]{uniqueKey});
			db.setTransactionSuccessful();				
            Set ids = new HashSet();
            ids.add(uniqueKey);
			notifyRowIds(ids, db);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
    		db.endTransaction();	
		}
	}
	
	// ------------------- LOW LEVEL ---------------------- //	
	
	private static Long insertRow(String tableName, ContentValues data, SQLiteDatabase db) {
		// Asserts a table name and a writable database, then inserts with CONFLICT_REPLACE; the
		// catch only rethrows, so an SQLException reaches the caller unchanged.
		Assert.assertNotNull(tableName);
		Assert.assertFalse(db.isReadOnly());
		
		Long rowId = null;
    	try {
    		rowId = db.insertWithOnConflict(tableName, null, data, SQLiteDatabase.CONFLICT_REPLACE);
    		return rowId;
    	} catch (SQLException e) {
    		throw e;
    	}
    }
	
	
	/**
	 * Updates the row with the given id first and inserts only when no row matched. An update in
	 * place keeps the row's rowid, which getRowIds and the notifications use to identify rows,
	 * whereas a REPLACE deletes the row and inserts a new one.
	 */
	private static Long upsertFile(String tableName, String uniqueKey, ContentValues data, SQLiteDatabase db) {
		Assert.assertNotNull(tableName);
		Assert.assertFalse(db.isReadOnly());
		
		Long rowId = null;
    	try {
			int count = db.update(tableName, data, "id = ?", new String[]{uniqueKey});
    		if (count == 0) {
    			rowId = insertRow(tableName, data, db);
    		} else {
    			Assert.assertFalse(count > 1);
				// update() returns only a count, so the rowid is read back with a query on the id,
				// quoted with sqlEscapeString.
				Cursor cursor = db.rawQuery("SELECT rowid FROM " + TABLE__FILES + " WHERE " + 
										MediaDatabase.COL__FILES__ID + " = " + 
										DatabaseUtils.sqlEscapeString(uniqueKey), null);
				if (cursor.moveToFirst()) {
					rowId = cursor.getLong(0);
				}
				cursor.close();
    		}
    		return rowId;
    	} catch (SQLException e) {
    		throw e;
    	}
    }
	
	/**
	 * Builds a MediaItem from the current cursor row using the fixed column positions of
	 * getFileDefaultProjection. Several columns feed item fields of other names.
	 */
	private static MediaItem readFile(Cursor c) throws JSONException {
		// The cursor has to sit on a row; callers position it with moveToFirst or moveToNext
		// first.
		Assert.assertTrue(!c.isBeforeFirst() && !c.isAfterLast());

		// The current time fills the constructor's second date argument, because the projection
		// holds no modifiedDate column.
		long defaultTimeStamp = System.currentTimeMillis();
		
		MediaItem item = null;
		long creationDate;
		long uploadDate;

		String[] shareCodes = readShareCodes(c);
		
		String metadata = getStringColumn(c, 13);
		String filename = getStringColumn(c, 1);

		String extension = getStringColumn(c, 14);
		Long sequence = getLongColumn(c, 15, Long.valueOf(0));		
		creationDate = getLongColumn(c, 9, Long.valueOf(defaultTimeStamp));
		uploadDate = getLongColumn(c, 10, Long.valueOf(defaultTimeStamp));
		Long version = getLongColumn(c, 16, Long.valueOf(0));		
		String squarePreview = getStringColumn(c, 23);
		String largePreview = getStringColumn(c, 24);
		String videoPreview = getStringColumn(c, 25);
		// The path is rebuilt from parent (index 3) and name (index 1).
		String path = joinParentAndName(getStringColumn(c, 3), filename);
		// Indexes 27 and 28 hold the metadata retry count and retry time; they become the item's
		// cache info, and insertFileValues reads cacheLevel to continue the backoff.
		int cacheLevel = getIntColumn(c, 27, Integer.valueOf(0));
		long cacheExpires = getLongColumn(c, 28, Long.valueOf(0));
		// contentType holds ItemType2.name(), so valueOf restores the type; text that isn't a
		// constant name makes valueOf throw IllegalArgumentException.
		ItemType2 type = ItemType2.valueOf(getStringColumn(c, 5));
		// Index 0 is the format column, where insertFileValues stores the lowercased owner.
		String owner = getStringColumn(c, 0);
		
		item = new MediaItem(path, filename, new Date(creationDate), new Date(defaultTimeStamp), new Date(uploadDate), null, shareCodes, null, type, owner, extension, sequence, version);
		item.setThumbnails(ThumbnailInfo.parse(squarePreview, item.getDataUrl()), ThumbnailInfo.parse(largePreview, item.getDataUrl()));
		item.setLargePreview(ThumbnailInfo.parse(videoPreview, item.getDataUrl()));
		item.loadState = getIntColumn(c, 6, Integer.valueOf(2));
		// Index 30 is offlinestate, read here as subfolderCount; index 26 is the rowid.
		item.subfolderCount = getIntColumn(c, 30, Integer.valueOf(0));
		item.rowId = getIntColumn(c, 26, Integer.valueOf(0)).intValue();
		
		Assert.assertTrue(!c.isBeforeFirst() && !c.isAfterLast());
		String album = getStringColumn(c, 18);
		String artist = getStringColumn(c, 22);
		Integer pageCount = getIntColumn(c, 19, Integer.valueOf(0));
		// Duration is read from index 17 as text and parsed as a double, giving 0 when empty;
		// non-numeric text throws NumberFormatException.
		String duration = c.getString(17);
		Double tmpDuration = Double.valueOf(0);
		if(duration != null && duration.length() > 0) {
			tmpDuration = Double.parseDouble(duration);
		}
		// Index 32 is the drm column; any non-zero value becomes isPublic true.
		Boolean isPublic = getIntColumn(c, 32, Integer.valueOf(1)) != 0;
		// Index 20 is the dimension column, passed to FileDetails as format; index 15 is read a
		// second time as the last argument.
		String format = getStringColumn(c, 20);
		String title = getStringColumn(c, 21);
		Long sequence2 = getLongColumn(c, 15, Long.valueOf(0));
		item.setDetails(new FileDetails(null, album, artist, null, pageCount, tmpDuration, isPublic, format, title, sequence2));			
		item.setCacheInfo(cacheLevel, cacheExpires);
		
		// A markedfordeletion value of 1 is reported as pinned.
		item.setPinned(getIntColumn(c, 7, Integer.valueOf(0))==1);
		
		if(metadata != null && metadata.length() > 0) {
			item.setMetadata(metadata);
		}
		// lastPath takes the dataFolder column (index 31), which also serves as the key for the
		// device lookup below.
		item.lastPath = getStringColumn(c, 31);
		
		// Device folders trigger a second query, on the application's sync database, for their
		// device row; it runs while the caller's cursor is still open.
		if(item.isDeviceFolder()) {
			SyncApplication app = (SyncApplication) SyncApplication.getAppContext();
			SQLiteDatabase db = app.getSyncDatabase();
			item.deviceInfo = MediaDatabase.getDeviceByFolder(item.lastPath, db);
		}
		
		// hidden_on_device 0 maps to VISIBLE and any other value to HIDDEN.
		item.visibility = getIntColumn(c, 8, Integer.valueOf(0)) == 0 ? Appearance.VISIBLE : Appearance.HIDDEN;

		return item;
    }
	
	/**
	 * Passes entryType 0, so buildQuery adds type = 0 and only folders are counted, under the same
	 * listing conditions.
	 */
	public static int countAllRows(SQLiteDatabase db, String path, List filters) {
		String query = buildQuery("count(*)", path, 0, filters);
		SQLiteStatement st = db.compileStatement(query);
		int res;
		try {
			res = (int) st.simpleQueryForLong();
		} finally {
			st.close();
		}
		return res;
	}
	
	/**
	 * showFolders true counts folders and files, false counts files only, matching the array size
	 * that getRowIds allocates.
	 */
	public static int countRows(SQLiteDatabase db, String path, boolean showFolders, List filters) {
		String query;
		if(showFolders) {
			query = buildQuery("count(*)", path, -1, filters);
		} else {
			query = buildQuery("count(*)", path, 1, filters);
		}
		SQLiteStatement st = db.compileStatement(query);
		int res;
		try {
			res = (int) st.simpleQueryForLong();
		} finally {
			st.close();
		}
		return res;
	}
	
	/**
	 * Builds the SELECT used by every listing and count; columns is inserted as given, for example
	 * 'count(*)' or 'files.rowid'. entryType -1 keeps both types and sorts folders (type 0) before
	 * files, while any other value keeps only rows of that type.
	 */
	private static String buildQuery(String columns, String path, int entryType, List filters) {
		StringBuilder queryString = new StringBuilder();
		String listPath = FilterConfiguration.maskIfActive(path);

		queryString.append("SELECT ").append(columns).append(" FROM ");
		// The two tables are joined in the WHERE clause further down: dataFolder must equal
		// deviceDatafolder and the device must not be hidden, so files without a visible matching
		// device never appear.
		queryString.append(MediaDatabase.TABLE__FILES).append(",").append(MediaDatabase.TABLE__DEVICES); 
		queryString.append(" WHERE ");
		// Only rows whose markedfordeletion is NULL or 0 are listed.
		queryString.append("(").append(MediaDatabase.COL__FILES__LOCK_STATUS).append(" IS NULL OR ").append(MediaDatabase.COL__FILES__LOCK_STATUS).append(" = 0) AND ");
		queryString.append(MediaDatabase.COL__FILES__AV_STATUS).append(" = 0");
		
		if(!MediaDatabase.isShowingHiddenFiles()) {
			queryString.append(" AND ").append(MediaDatabase.COL__FILES__HIDDEN_ON_DEVICE);
			queryString.append(" = 0 ");
		}

		// With no path after maskIfActive, every row whose parent starts with '/me/files/devices'
		// is listed; otherwise only direct children of that exact parent.
		if(listPath == null || listPath.length() == 0) {
			queryString.append(" AND ").append(MediaDatabase.COL__FILES__PARENT).append(" LIKE ").append(DatabaseUtils.sqlEscapeString("/me/files/devices%"));
		} else {
			queryString.append(" AND ").append(MediaDatabase.COL__FILES__PARENT).append(" = ").append(DatabaseUtils.sqlEscapeString(listPath));	
		}

		String orderBy = " ORDER BY creationDate DESC, name ASC";
		// The ORDER BY is chosen here but appended last, after the filters and the join
		// conditions.
		if(entryType != -1) {
			queryString.append(" AND ").append(MediaDatabase.COL__FILES__TYPE).append(" = ").append(entryType);
		} else {
			orderBy = " ORDER BY type ASC,creationDate DESC, name ASC";
		}

		// all filters are combined with AND
		if(filters != null && !filters.isEmpty()) {
			queryString.append(" AND (");
			boolean firstCategory = true;
			for (Iterator iterator = filters.iterator(); iterator.hasNext();) {
				// Each filter writes its own SQL condition through appendState, and that text goes
				// into the query as written, so each filter has to produce a complete condition.
				Flaggable tCategory = (Flaggable) iterator.next();
				StringBuilder state = new StringBuilder();
				tCategory.appendState(state);
				
				if(!firstCategory) {					
					queryString.append(" AND ");
				}

				queryString.append(state);
				firstCategory = false;
			}
			queryString.append(")");
		}
		
		queryString.append(" AND ").append(MediaDatabase.COL__FILES__CACHED_DTATAFOLDER).append(" = ").append(MediaDatabase.COL__DEVICE__DEVICE_DATA_FOLDER);
		queryString.append(" AND ").append(MediaDatabase.COL__DEVICE__HIDDEN).append(" = 0 ");
		queryString.append(orderBy);

		String queryResult = queryString.toString();
		
    	Logger.logDebug("SYNC_DB", "SQL statement ready: "+queryResult);
		return queryResult;
	}
	
	/**
	 * Index 11 is shareCodes, the JSON array written by insertFileValues, and null gives an empty
	 * array. If an element can't be read as a string, the remaining slots stay null.
	 */
	private static String[] readShareCodes(Cursor c) throws JSONException {
		String[] shareCodes = new String[0];
		String codes = c.getString(11);
		if(codes != null) {
			// Text that isn't a JSON array throws JSONException, which the callers of readFile
			// catch and log.
			JSONArray jsonCodes = new JSONArray(codes);
			int count = jsonCodes.length();
			shareCodes = new String[count];
			for (int i = 0; i < shareCodes.length; i++) {
				try {
					shareCodes[i] = jsonCodes.getString(i);
				} catch (Exception e) {
					String errorMsg = "error: "+count+" "+Arrays.toString(shareCodes)+" "+jsonCodes.toString();
					Logger.logWarning("SYNC_DB", errorMsg, e);
					break;
				}
			}
		}
		return shareCodes;
	}

	/**
	 * A negative index returns the fallback (empty text for strings); any other index reads the
	 * column as stored.
	 */
	private static String getStringColumn(Cursor c, int index) {
		return index >= 0 ? c.getString(index) : "";
	}

	private static Long getLongColumn(Cursor c, int index, Long fallback) {
		return index >= 0 ? c.getLong(index) : fallback;
	}
	
	private static Integer getIntColumn(Cursor c, int index, Integer fallback) {
		return index >= 0 ? c.getInt(index) : fallback;
	}

    /**
     * Runs every statement in SyncSchema.CREATE_TABLE_SQL; a failing statement is printed and the
     * remaining ones still run.
     */
    public static void createTables(SQLiteDatabase db) {
    	Logger.logDebug("SYNC_DB", "creating tables");
    	for (String createTable : SyncSchema.CREATE_TABLE_SQL) {
    		try {
    			db.execSQL(createTable);
    		} catch (SQLException e) {
    			e.printStackTrace();
    		}
    	}
	}

    /**
     * Same pattern as createTables, for SyncSchema.CREATE_INDEX_SQL, logging each statement before
     * it runs.
     */
    public static void createIndexes(SQLiteDatabase database) {
    	Logger.logDebug("SYNC_DB", "creating indexes");
    	for (String createIndex : SyncSchema.CREATE_INDEX_SQL) {
    		try {
        		Logger.logDebug("SYNC_DB", "create index: "+createIndex);
    			database.execSQL(createIndex);
    		} catch (SQLException e) {
    			e.printStackTrace();
    		}
    	}
	}

    /**
     * Catches every Exception, not just SQLException, so a failing drop doesn't stop the loop.
     */
    public static void dropIndexes(SQLiteDatabase database) {
    	for (String createIndex : SyncSchema.DROP_INDEX_SQL) {
    		try {
        		Logger.logDebug("SYNC_DB", "drop index: "+createIndex);
        		database.execSQL(createIndex);
    		} catch (Exception e) {
				e.printStackTrace();    			
    		}
    	}
	}
	
	/**
	 * Each table is dropped in its own transaction. An SQLiteException is logged and rolls back
	 * only that table, and the loop continues with the next one.
	 */
	public static void dropTables(SQLiteDatabase db) {
		for (String table : SyncSchema.TABLE_NAMES) {
			try {
				Assert.assertFalse(db.isReadOnly());
				db.beginTransaction();
				try {
		    		db.execSQL("DROP TABLE IF EXISTS " + table);
		    		db.setTransactionSuccessful();
		    	} catch (SQLiteException e) {
					Logger.logWarning("SYNC_DB", "drop table failed for: "+table, e);
		    	} finally {
		    		db.endTransaction();
		    	}
			} catch (Exception e) {
				e.printStackTrace();    			
			}
		}
	}
	
	/**
	 * Deletes all rows but keeps the tables and indexes; as in dropTables, each table commits on
	 * its own.
	 */
	public static void clearTables(SQLiteDatabase db) {
		for (String table : SyncSchema.TABLE_NAMES) {
			try {
				Assert.assertFalse(db.isReadOnly());
				db.beginTransaction();
				try {
		    		db.delete(table, null, null);
		    		db.setTransactionSuccessful();
		    	} catch (SQLiteException e) {
					Logger.logWarning("SYNC_DB", "clear table failed for: "+table, e);
		    	} finally {
		    		db.endTransaction();
		    	}
			} catch (Exception e) {
				e.printStackTrace();    			
			}
		}
	}

	/**
	 * Counts every row of files, ignoring the marked, hidden and device conditions that buildQuery
	 * applies.
	 */
	public static int countFiles(SQLiteDatabase db) {
		SQLiteStatement st = db.compileStatement("SELECT count(*) from files;");
		int res;
		try {
			res = (int) st.simpleQueryForLong();
		} finally {
			st.close();
		}
		return res;
	}

	/*
	 * Comma separated list of the file columns, in the order readFile expects them.
	 */
	 
	private static String getFileDefaultProjection() {		 	
		// The order here sets the indexes readFile uses: 0 format, 1 name, 2 id, 3 parent, 5
		// contentType, 26 rowid, 31 dataFolder, 32 drm. Adding a column anywhere but the end
		// shifts every later index. The string is also split on ',' for SQLiteDatabase.query, so
		// no entry may contain a comma.
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__FORMAT).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__NAME).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__ID).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__PARENT).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__TYPE).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__CONTYPE).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__METADATA_STATUS).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__LOCK_STATUS).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__HIDDEN_ON_DEVICE).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__CREATED_DATE).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__DATE_UPLOADED).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__PUBLIC_SHARE_CODES).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__SHARING_STATUS).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__USER_METADATA).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__EXTENSION).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__SEQUENCE).append(",");
		stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__VERSION_ID).append(",");
		
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__METADATA_DURATION).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__METADATA_ALBUM).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__METADATA_PAGECOUNT).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__METADATA_DIMENSIONS).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__METADATA_TITLE).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__METADATA_ARTIST).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__SQUARE_PREVIEW).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__PREVIEW).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__LARGE_PREVIEW).append(",");
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+"rowid").append(","); 
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__METADATA_UPDATE_COUNT).append(","); 
    	stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__METADATA_UPDATE_TIMESTAMP).append(","); 
		stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__AV_STATUS).append(","); 
		stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__OFFLINE_STATUS).append(","); 
		stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__CACHED_DTATAFOLDER).append(","); 		
        // The last entry has no trailing comma, so split(',') yields no empty column name.
        stringBuffer.append(MediaDatabase.TABLE__FILES+TABLE_FIELD_SEPARATOR+MediaDatabase.COL__FILES__METADATA_PUBLIC); 
   		String columns = stringBuffer.toString();
		return columns;
	}

	
}
