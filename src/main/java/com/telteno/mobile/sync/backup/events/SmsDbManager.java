package com.telteno.mobile.sync.backup.events;

import android.database.sqlite.SQLiteDatabase;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.BackupDbManager;
import com.telteno.mobile.sync.backup.BackupQueue;

import java.util.Collection;
import java.util.List;

/**
 * Keeps the messages waiting for backup and, in the "sms" table, the hashes of those backed up
 * (the lists and the table are kept by a BackupQueue). SmsScanner fills the new list; each
 * getNewItems call moves one batch to the pending list and hands it out as an SmsUploadTask. A
 * message leaves the pending list when its upload succeeds.
 */
public class SmsDbManager extends BackupDbManager {

    /** Messages sent in one batch request. */
    static final int BATCH_SIZE = 50;

    private static final BackupQueue queue = new BackupQueue("sms", BATCH_SIZE) {
        protected SQLiteDatabase getDatabase() {
            return SmsDbManager.getDatabase();
        }

        protected String getHash(Object pItem) {
            return ((SmsMessage) pItem).getHash();
        }

        protected Object createUploadTask(List pBatch) {
            return new SmsUploadTask(pBatch);
        }

        protected void remove(Object pItem) {
            pendingItems.remove(pItem);
            newItems.remove(pItem);
        }
    };

    public static SQLiteDatabase getDatabase() {
        return ((SyncApplication) SyncApplication.getAppContext()).getCacheDatabase();
    }

    public static void createSchema(SQLiteDatabase db) {
        createTable("CREATE TABLE sms (hash TEXT, PRIMARY KEY (hash));", db);
    }

    /**
     * Replaces the waiting messages with the scanned ones that are not backed up yet. Messages
     * handed out to an upload stay pending, so a scan during that upload does not send them again.
     */
    static void setScannedItems(List pMessages) {
        queue.setScannedItems(pMessages);
    }

    /** One upload task for the next batch of new messages, or an empty collection. */
    public static Collection getNewItems() {
        return queue.getNewItems();
    }

    /** One upload task for messages handed out before and not yet backed up, or an empty collection. */
    public static Collection getPendingItems() {
        return queue.getPendingItems();
    }

    public static int getPendingCount() {
        return queue.getPendingCount();
    }

    /** Disabling drops the waiting messages. */
    public static void setEnabled(boolean pEnabled) {
        queue.setEnabled(pEnabled);
    }

    /** Records a message as backed up. */
    static void markBackedUp(SmsMessage pMessage) {
        queue.markBackedUp(pMessage);
    }
}
