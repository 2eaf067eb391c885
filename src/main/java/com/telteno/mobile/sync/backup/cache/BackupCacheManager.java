/*
 * Keeps the backup table, which records each file found for backup keyed by its local path, with a
 * status of 1 while waiting and 2 once its upload has started. Scanned files enter through
 * addScannedFiles, either directly or through addScannedFilesAsync on a SaveFilesTask.
 * isAlreadyBackedUp filters out unchanged files by modification time and MD5 checksum, while
 * markUploadStarted and getFilesToBackup serve the upload side. Every method reaches the table
 * through getDatabase, and BackupDbHelper builds the schema with createBackupTable followed by
 * createBackupSchema.
 */
package com.telteno.mobile.sync.backup.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.BackupDbManager;
import com.telteno.mobile.sync.backup.BackupItem;
import com.telteno.mobile.sync.filetransfer.BackupUploadTask;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.FileHashUtil;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import junit.framework.Assert;

public final class BackupCacheManager extends BackupDbManager
{
    /**
     * Saves one file outside a scan. The file must lie under a DCIM folder that
     * ScanManager.getRootFor resolves; otherwise only a warning is logged and the callback is not
     * called. The row is written with uniq set, so a file that is unchanged and already in the
     * table is skipped.
     */
    public static void addScannedFile(String file_name, ItemType2 itemType2, final FilesSavedCallback finished_callback)
    {
        File file = new File(file_name);
        BackupFolder root = ScanManager.getRootFor(file);

        if(root == null) {
            Logger.logWarning("BackupCacheManager", "addScannedFileAsync: file not in backup folder: " + file_name);
        } else {
            String myLocalPath = file.getAbsolutePath();
            String myBackupPath = root.buildTargetPath(file, itemType2);
            String myLastModified = Long.toString(file.lastModified());

            BackupItem item =
                    new BackupItem(myLocalPath, myBackupPath, itemType2,
                            myLastModified, file.length());

            ArrayList<BackupItem> files = new ArrayList<BackupItem>();
            files.add(item);

            addScannedFilesAsync(files, true, finished_callback);
        }

    }

    /**
     * The SaveFilesTask keeps this same collection object, not a copy, and reads it when its
     * doInBackground runs. For that reason ScanCompletionCallback clears the scan's pending list
     * only inside onFilesSaved.
     */
    public static void addScannedFilesAsync(Collection files, 
                                     boolean uniq,
                                     FilesSavedCallback callback)
    {
        SaveFilesTask task = new SaveFilesTask(callback, files, uniq);

        task.start(new Void[0]);
    }

    /**
     * Writes all rows in one transaction. A failing insert is only logged, so the remaining items
     * are still written. Any other exception is logged after setTransactionSuccessful has been
     * skipped, so endTransaction rolls back every row of the call.
     */
    public static void addScannedFiles(Collection<BackupFile> files, boolean uniq)
    {
        SQLiteDatabase db = getDatabase();

        db.beginTransaction();

        try {
            for (BackupFile item: files) {
                if (uniq && isAlreadyBackedUp(item))
                    continue;

                Logger.logDebug("BackupCacheManager", "addScannedFiles: " +
                                item.getLocalPath() + " : " +
                                item.getFileSize());

                // A checksum already set by isAlreadyBackedUp is reused. Otherwise the file is
                // hashed here, and a null hash is stored as an empty string while the item keeps
                // null.
                String hash = item.getChecksum();

                if(hash == null || hash.length() == 0) {
                    hash = FileHashUtil.md5File(item.getLocalPath());
                    item.setChecksum(hash);
                    if(hash == null)
                        hash = "";
                }

                ContentValues values = new ContentValues();
                values.put("local_path", item.getLocalPath());
                values.put("backup_path", item.getBackupPath());
                values.put("backup_status", 1);
                values.put("file_type", item.getFileType().toString());
                values.put("last_modified", item.getLastModified());
                values.put("file_checksum", hash);
                values.put("file_size", item.getFileSize());
                values.put("bytes_upload_id", "");

                SQLiteDatabase t_db = getDatabase();

                Assert.assertNotNull("backup");
                Assert.assertFalse(t_db.isReadOnly());

                try {
                    // local_path is the primary key, so CONFLICT_REPLACE overwrites any existing
                    // row for the same path, resetting it to status 1 with an empty upload id.
                    t_db.insertWithOnConflict("backup",
                                              null, values,
                                              SQLiteDatabase.CONFLICT_REPLACE);
                }

                catch (SQLiteException s) {
                    s.printStackTrace();
                }

                catch (Throwable t) {
                    throw t;
                } 
            }

            db.setTransactionSuccessful();
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Used to avoid the need to make a checksum comparison when the file
     * didn't change since last backup (based on last_modified).
     * @return true unnecessary to back up the file
     */
    public static boolean isAlreadyBackedUp(BackupFile item)
    {
        SQLiteDatabase db = getDatabase();

        final String SELECT =
            "local_path = ?";

        final String CONDITIONS[] = new String[1];

        CONDITIONS[0] = item.getLocalPath();

        final String LIMIT="1";

        /*
         * Return false if there is no local_path in the backup table.
         */

        Cursor cursor = null;
        String remote_checksum = null;
        String remote_last_modified = null;

        try {
            cursor = db.query("backup", new String[] {
                    "local_path",
                    "last_modified",
                    "file_checksum" },
                    SELECT, CONDITIONS, null,
                    null, null, LIMIT);

            Assert.assertFalse(cursor.getCount() > 1);

            if (cursor.getCount() == 0)
                return false;

            cursor.moveToFirst();

            remote_last_modified =
                cursor.getString(cursor.getColumnIndex(
                                "last_modified"));

            // Compare last-modified times and if the local one is newer,
            // calculate a checksum to compare to the stored one.

            long remote_modified_time = Long.parseLong(remote_last_modified);
            long local_modified_time = Long.parseLong(item.getLastModified());

            if (local_modified_time > remote_modified_time) {
                remote_checksum = cursor.getString(
                    cursor.getColumnIndex("file_checksum"));

                String checksum = FileHashUtil.md5File(item.getLocalPath());

                // Example: a stored time of 1000 and a file time of 2000 trigger hashing, and a
                // matching hash still yields true because only the time changed. With a file time
                // of 1000 or less, no hash is made and the result is true. The new hash stays on
                // the item, so addScannedFiles does not hash again.
                item.setChecksum(checksum);

                if (!remote_checksum.equals(checksum))
                    return false;
            }
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
            // A query error counts as already backed up, so the file is left out rather than
            // added.
            return true;
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }

        return true;
    }

    /**
     * Marks the file as started and stores its upload id.
     *
     * @param task information about the backup task
     */
    public static void markUploadStarted(BackupUploadTask task)
    {
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        // Status 2 sorts ahead of waiting rows in getFilesToBackup, and the stored upload id is
        // returned with the row.
        values.put("backup_status", 2);
        values.put("bytes_upload_id", task.getUploadId());

        db.beginTransaction();

        try {
            int count = db.update("backup", values, "local_path = ?",
                                   new String[] {
                                       task.getBackupFile().getLocalPath() });

            // local_path is the primary key, so at most one row matches. A path that is not in the
            // table updates nothing.
            Assert.assertTrue(count < 2);
            db.setTransactionSuccessful();
        }
        catch (SQLException t) {
            t.printStackTrace();
            throw t;
        }
        finally {
            db.endTransaction();
        }
    }


    /**
     * Returns up to count waiting or started items of the given type, with started ones first
     * because status sorts descending. Integer.MAX_VALUE means no limit; for example, count 20
     * appends " LIMIT 20". file_type is written with toString and read back with valueOf, so the
     * two must agree.
     */
    public static Collection getFilesToBackup(int count, ItemType2 itemType)
    {
        SQLiteDatabase db = getDatabase();
        final String SELECT =
            "(backup_status = 1 OR backup_status = 2 ) AND file_type = '" +
            itemType.toString() + "'";

        // sort so that started uploads appear first in the result
        final String SORT = "backup_status DESC";

        /*
         * Include only next 'count' items, if that is smaller than Integer
         * max value, else select all.
         */

        String LIMIT = "";

        if (count < Integer.MAX_VALUE)
            LIMIT = " LIMIT " + Integer.toString(count);

        String query = "SELECT local_path,backup_path,file_type," +
                "last_modified,file_checksum,bytes_upload_id FROM " +
                "backup WHERE " + SELECT + " ORDER BY " + SORT + LIMIT;

        Cursor cursor = db.rawQuery(query, null);

        Collection result = new ArrayList();
        String local_path, backup_path, last_modified;
        String file_checksum, byte_upload_id;
        ItemType2 file_type;

        while (cursor.moveToNext())
        {
            local_path = cursor.getString(
                    cursor.getColumnIndex("local_path"));

            backup_path = cursor.getString(
                    cursor.getColumnIndex("backup_path"));

            file_type =
                ItemType2.valueOf(cursor.getString(
                            cursor.getColumnIndex("file_type")));

            last_modified =
                cursor.getString(cursor.getColumnIndex(
                            "last_modified"));

            file_checksum =
                cursor.getString(cursor.getColumnIndex(
                            "file_checksum"));

            byte_upload_id =
                cursor.getString(cursor.getColumnIndex(
                            "bytes_upload_id"));

            result.add(new BackupItem(local_path, backup_path, file_type,
                        last_modified, file_checksum, byte_upload_id));
        }
        cursor.close();

        return result;
    }

    /**
     * Counts the files marked as pending or started in the backup table
     * for the enabled file types.
     */
    public static long getPendingFileCount()
    {
        // Only image and video rows are counted, and each type only when its upload is enabled, so
        // a disabled type's waiting rows add nothing.
        long backup_count = 0;

        if (ClientPreferences.isUploadFileTypeEnabled(
                                        ItemType2.MEDIA_IMAGE)) {
            backup_count = countPendingFiles(ItemType2.MEDIA_IMAGE);
        }

        if (ClientPreferences.isUploadFileTypeEnabled(
                                        ItemType2.MEDIA_VIDEO)) {
            backup_count = backup_count + countPendingFiles(ItemType2.MEDIA_VIDEO);
        }        

        Logger.logDebug("BackupCacheManager", "getCountOfFilesNeedingBackup: " +
                        backup_count);

        return backup_count;
    }

    /**
     * Runs a single count(*) over the type's waiting and started rows. The compiled statement is
     * closed in finally, even when the query throws.
     */
    private static long countPendingFiles(ItemType2 type)
    {
        SQLiteDatabase db = getDatabase();
        final String sql = 
            "SELECT count(*) FROM backup WHERE " +
            "(backup_status = 1 OR backup_status = 2) AND file_type = '" +
            type + "'";

        SQLiteStatement statement = db.compileStatement(sql);

        try {
            return statement.simpleQueryForLong();
        }
        finally {
            statement.close();
        }
    }

    /**
     * Deletes the type's waiting and started rows in one transaction, and rows with any other
     * status stay. A delete failure propagates after endTransaction rolls back.
     */
    public static void removeWaitingFilesForType(ItemType2 type)
    {
        Logger.logDebug("BackupCacheManager", "removeWaitingFilesForFileType " +
                        type);

        SQLiteDatabase db = getDatabase();

        db.beginTransaction();

        try {
            String[] args = new String[3];

            args[0] = type.toString();
            args[1] = Integer.toString(1);
            args[2] = Integer.toString(2);

            db.delete("backup",
                      "file_type = ? AND (backup_status = ? OR backup_status = ?)",
                      args);

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Every method here uses the database held by SyncApplication, so getAppContext must return
     * that class or the cast fails.
     */
    public static SQLiteDatabase getDatabase()
    {
        return ((SyncApplication)SyncApplication.getAppContext()).
            getSmsDatabase();
    }

    /**
     * The local_path primary key is what makes the REPLACE insert in addScannedFiles and the
     * single-row update in markUploadStarted hold.
     */
    public static void createBackupSchema(SQLiteDatabase db)
    {
        final String schema =
            "CREATE TABLE backup (" +
            "local_path TEXT, " +
            "backup_path TEXT, " +
            "file_type STRING, " +
            "backup_status INTEGER, " +
            "last_modified STRING, " +
            "file_checksum STRING, " +
            "file_size INTEGER, " +
            "bytes_upload_id INTEGER, " +
            "PRIMARY KEY (local_path));";

        createTable(schema, db);
    }

    public static void dropBackupTable(SQLiteDatabase db)
    {
        clearTable("backup", db);
    }

	/**
	 * BackupDbHelper runs this just before createBackupSchema, both in onCreate and in the rebuild
	 * path of onUpgrade.
	 */
	public static void createBackupTable(SQLiteDatabase db)
    {
        dropTable("backup", db);
    }
}
