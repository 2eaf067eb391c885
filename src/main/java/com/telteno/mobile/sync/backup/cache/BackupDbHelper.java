/*
 * Opens the BackupDB database at version 4 and builds or migrates the backup table that
 * BackupCacheManager uses. A fresh install runs createBackupTable and then createBackupSchema. An
 * upgrade from version 3 migrates rows in place, and any other old version rebuilds the table
 * through the same two calls.
 */
package com.telteno.mobile.sync.backup.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.mobile.sync.util.Logger;

public final class BackupDbHelper extends SQLiteOpenHelper 
{
    private static final String DATABASE_NAME = "BackupDB";
	private static final int VERSION = 4;

	public BackupDbHelper(Context context)
	{
		super(context, DATABASE_NAME, null, VERSION);
	}

	@Override
	public final void onCreate(SQLiteDatabase db)
	{
		Logger.logDebug("FileBackupDBOpenHelper", "creating tables");
        BackupCacheManager.createBackupTable(db);
		BackupCacheManager.createBackupSchema(db);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db,
								int oldVersion, int newVersion)
	{
        Logger.logDebug("FileBackupDBOpenHelper", "upgrading table to version " +
                VERSION + " old: " + oldVersion + " new: " + newVersion);

        if (oldVersion == 3) {
            db.beginTransaction();

            try {
                // SQLite gives existing rows a null value in the added column.
                db.execSQL("ALTER TABLE backup ADD COLUMN bytes_upload_id");

                ContentValues values = new ContentValues();
                values.put("backup_status", 4);

                // Order matters: 3 becomes 4 before 2 becomes 3. Done the other way round, rows
                // that started at 2 would end up at 4 too.
                db.update("backup", values, "backup_status = ?",
                            new String[] { "3" });

                values = new ContentValues();
                values.put("backup_status", 3);

                db.update("backup", values, "backup_status = ?",
                            new String[] { "2" });

                db.setTransactionSuccessful();
            }
            catch (SQLException e) {
                e.printStackTrace();
                throw e;
            }
            finally {
                db.endTransaction();
            }
        }
        else {
            BackupCacheManager.createBackupTable(db);
            BackupCacheManager.createBackupSchema(db);
        }
	}
}
