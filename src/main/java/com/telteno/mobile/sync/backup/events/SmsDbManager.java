package com.telteno.mobile.sync.backup.events;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.BackupDbManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Keeps the messages waiting for backup and, in the "sms" table, the hashes of those backed up.
 * SmsScanner fills the new list; each getNewItems call moves one batch to the pending list and
 * hands it out as an SmsUploadTask. A message leaves the pending list when its upload succeeds.
 */
public class SmsDbManager extends BackupDbManager {

    /** Messages sent in one batch request. */
    static final int BATCH_SIZE = 50;

    private static final ArrayList newItems = new ArrayList();
    private static final ArrayList pendingItems = new ArrayList();

    public static SQLiteDatabase getDatabase() {
        return ((SyncApplication) SyncApplication.getAppContext()).getCacheDatabase();
    }

    public static void createSchema(SQLiteDatabase db) {
        createTable("CREATE TABLE sms (hash TEXT, PRIMARY KEY (hash));", db);
    }

    /** Hashes of all backed-up messages. */
    static HashSet loadBackedUpHashes() {
        HashSet hashes = new HashSet();
        Cursor cursor = getDatabase().query("sms", new String[] { "hash" }, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                hashes.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return hashes;
    }

    /**
     * Replaces the waiting messages with the scanned ones that are not backed up yet. Messages
     * handed out to an upload stay pending, so a scan during that upload does not send them again.
     */
    static synchronized void setScannedItems(List pMessages) {
        HashSet done = loadBackedUpHashes();
        for (Object item : pendingItems) {
            done.add(((SmsMessage) item).getHash());
        }
        newItems.clear();
        for (Object item : pMessages) {
            SmsMessage message = (SmsMessage) item;
            if (!done.contains(message.getHash())) {
                newItems.add(message);
            }
        }
    }

    /** One upload task for the next batch of new messages, or an empty collection. */
    public static synchronized Collection getNewItems() {
        Collection result = new ArrayList(1);
        if (!newItems.isEmpty()) {
            List head = newItems.subList(0, Math.min(BATCH_SIZE, newItems.size()));
            List batch = new ArrayList(head);
            head.clear();
            pendingItems.addAll(batch);
            result.add(new SmsUploadTask(batch));
        }
        return result;
    }

    /** One upload task for messages handed out before and not yet backed up, or an empty collection. */
    public static synchronized Collection getPendingItems() {
        Collection result = new ArrayList(1);
        if (!pendingItems.isEmpty()) {
            result.add(new SmsUploadTask(new ArrayList(pendingItems.subList(0, Math.min(BATCH_SIZE, pendingItems.size())))));
        }
        return result;
    }

    public static synchronized int getPendingCount() {
        return newItems.size() + pendingItems.size();
    }

    /** Disabling drops the waiting messages. */
    public static synchronized void setEnabled(boolean pEnabled) {
        if (!pEnabled) {
            newItems.clear();
            pendingItems.clear();
        }
    }

    /** Records a message as backed up. */
    static synchronized void markBackedUp(SmsMessage pMessage) {
        pendingItems.remove(pMessage);
        newItems.remove(pMessage);
        ContentValues values = new ContentValues();
        values.put("hash", pMessage.getHash());
        insertRow("sms", values, getDatabase());
    }
}
