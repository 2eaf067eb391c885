/*
 * Provides static table helpers that run create, drop, clear and insert on a caller-supplied
 * SQLite database, and builds the next upload batch for BackupService. The helpers log or print
 * SQL failures and do not rethrow them. collectBackupItems reads types in a fixed order (SMS,
 * contacts, images, videos) and moves on to the next type only while fewer than 10 items are
 * gathered. It clears a type's pending flag once that type has nothing left.
 */
package com.telteno.mobile.sync.backup;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.backup.cache.BackupCacheManager;
import com.telteno.mobile.sync.backup.contact.ContactDbManager;
import com.telteno.mobile.sync.backup.events.SmsDbManager;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.Collection;

import junit.framework.Assert;

public class BackupDbManager {		
	protected static void createTable(String createSQL, SQLiteDatabase database) {
		Logger.logDebug("BackupDBManager", "creating table");
		
		try {
			// A failed create is only printed, so callers get no signal and later statements may
			// fail on the missing table.
			database.execSQL(createSQL);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected static void dropTable(String tableName, SQLiteDatabase database) {
		database.beginTransaction();
		
		try {
			database.execSQL("DROP TABLE IF EXISTS " + tableName);
			// The drop is committed only if this line is reached; otherwise endTransaction in the
			// finally block rolls it back.
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			Logger.logError("BackupDBManager", "drop table failed", e);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * For this method to succeed, sql database must not be read only
	 */
	protected static void clearTable(String tableName, SQLiteDatabase database) {
		Assert.assertFalse(database.isReadOnly());
		
		database.beginTransaction();
		
		try {
			// A null where clause deletes every row of the table.
			database.delete(tableName, null, null);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			Logger.logError("BackupDBManager", "clear table failed for: " + tableName, e);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}
	
	protected static void insertRow(String tableName, ContentValues cv, SQLiteDatabase database) {
		Assert.assertNotNull(tableName);
		Assert.assertFalse(database.isReadOnly());
		
		try {
			// With CONFLICT_REPLACE, a row whose key already exists replaces the old row instead
			// of failing the insert.
			database.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method is for getting data to be uploaded from DB.
	 * Collect sms/contact data from DB.
	 * Collect media data from media cache files.
	 */
	public static Collection collectBackupItems() {
		Collection items = new ArrayList();

		if (ClientPreferences.isBackupPending(ItemType2.SMS)) {
			items.addAll(SmsDbManager.getNewItems());
			
			// items is empty before the SMS step, so pending SMS are fetched only when there are
			// no new SMS.
			if (items.size() == 0) {
				items.addAll(SmsDbManager.getPendingItems());
			}
			
			if (SmsDbManager.getPendingCount() == 0) {
				ClientPreferences.setBackupPending(ItemType2.SMS, false);
			}
		} else if (ClientPreferences.isUploadFileTypeEnabled(ItemType2.SMS) == false) {
			// SMS is neither pending nor enabled here, so its manager is switched off.
			SmsDbManager.setEnabled(false);
		}
		
		if (items.size() < 10) {
			if (ClientPreferences.isBackupPending(ItemType2.CONTACTS)) {
				items.addAll(ContactDbManager.getNewItems());
				
				// This tests the whole batch, not just contacts. If 3 new SMS were added, pending
				// contacts are not fetched this round.
				if (items.size() == 0) {
					items.addAll(ContactDbManager.getPendingItems());
				}
				
				if (ContactDbManager.getPendingCount() == 0) {
					ClientPreferences.setBackupPending(ItemType2.CONTACTS, false);
				}
			} else if (ClientPreferences.isUploadFileTypeEnabled(ItemType2.CONTACTS) == false) {
				ContactDbManager.setEnabled(false);
			}
			
			if (items.size() < 10) {
				if (ClientPreferences.isBackupPending(ItemType2.MEDIA_IMAGE)) {
					// Asks only for the free slots. With 4 items already gathered, at most 6
					// images are requested.
					items.addAll(BackupCacheManager.getFilesToBackup(10 - items.size(), ItemType2.MEDIA_IMAGE));
				} else {
					// When images are not pending, any cached files still waiting for that type
					// are dropped.
					BackupCacheManager.removeWaitingFilesForType(ItemType2.MEDIA_IMAGE);
				}
				
				if (items.size() < 10) {
					if (ClientPreferences.isBackupPending(ItemType2.MEDIA_VIDEO)) {
						items.addAll(BackupCacheManager.getFilesToBackup(10 - items.size(), ItemType2.MEDIA_VIDEO));
					} else {
						BackupCacheManager.removeWaitingFilesForType(ItemType2.MEDIA_VIDEO);
					}
					
					// Counts cached files of all types. Both media flags are cleared together, and
					// only when the batch had room for the video step.
					long pendingCount = BackupCacheManager.getPendingFileCount();
					
					if (pendingCount == 0) {
						Logger.logDebug("BackupDBManager", "no files left to backup");
						
						ClientPreferences.setBackupPending(ItemType2.MEDIA_IMAGE, false);
						ClientPreferences.setBackupPending(ItemType2.MEDIA_VIDEO, false);
					} else {
						Logger.logDebug("BackupDBManager", "files to backup: " + pendingCount);
					}
				}
			}
		}
		
		// May be empty; BackupService.startUploads then stops the backup.
		return items;
	}
}
