package com.telteno.mobile.sync.backup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * The items of one kind waiting for backup and, in a table with a hash column, the hashes of those
 * backed up; ContactDbManager and SmsDbManager each keep one. A scan fills the new list; each
 * getNewItems call moves one batch to the pending list and hands it out as an upload task. An item
 * leaves the pending list once it is marked backed up.
 */
public abstract class BackupQueue {

	private final String table;
	private final int batchSize;
	protected final ArrayList newItems = new ArrayList();
	protected final ArrayList pendingItems = new ArrayList();

	protected BackupQueue(String pTable, int pBatchSize) {
		table = pTable;
		batchSize = pBatchSize;
	}

	protected abstract SQLiteDatabase getDatabase();

	protected abstract String getHash(Object pItem);

	/** The upload task that sends one batch. */
	protected abstract Object createUploadTask(List pBatch);

	/** Takes a backed-up item off the lists. */
	protected abstract void remove(Object pItem);

	/** Hashes of all backed-up items. */
	private HashSet loadBackedUpHashes() {
		HashSet hashes = new HashSet();
		Cursor cursor = getDatabase().query(table, new String[] { "hash" }, null, null, null, null, null);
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
	 * Replaces the waiting items with the scanned ones that are not backed up yet. Items handed
	 * out to an upload stay pending, so a scan during that upload does not send them again.
	 */
	public synchronized void setScannedItems(List pItems) {
		HashSet done = loadBackedUpHashes();
		for (Object item : pendingItems) {
			done.add(getHash(item));
		}
		newItems.clear();
		for (Object item : pItems) {
			if (!done.contains(getHash(item))) {
				newItems.add(item);
			}
		}
	}

	/** One upload task for the next batch of new items, or an empty collection. */
	public synchronized Collection getNewItems() {
		Collection result = new ArrayList(1);
		if (!newItems.isEmpty()) {
			List head = newItems.subList(0, Math.min(batchSize, newItems.size()));
			List batch = new ArrayList(head);
			head.clear();
			pendingItems.addAll(batch);
			result.add(createUploadTask(batch));
		}
		return result;
	}

	/** One upload task for items handed out before and not backed up yet, or an empty collection. */
	public synchronized Collection getPendingItems() {
		Collection result = new ArrayList(1);
		if (!pendingItems.isEmpty()) {
			result.add(createUploadTask(new ArrayList(pendingItems.subList(0, Math.min(batchSize, pendingItems.size())))));
		}
		return result;
	}

	public synchronized int getPendingCount() {
		return newItems.size() + pendingItems.size();
	}

	/** Disabling drops the waiting items. */
	public synchronized void setEnabled(boolean pEnabled) {
		if (!pEnabled) {
			newItems.clear();
			pendingItems.clear();
		}
	}

	/** Records an item as backed up. */
	public synchronized void markBackedUp(Object pItem) {
		remove(pItem);
		ContentValues values = new ContentValues();
		values.put("hash", getHash(pItem));
		BackupDbManager.insertRow(table, values, getDatabase());
	}
}
