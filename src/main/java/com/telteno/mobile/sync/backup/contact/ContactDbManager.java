package com.telteno.mobile.sync.backup.contact;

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
 * Keeps the contacts waiting for backup and, in the "contacts" table, the hashes of those backed
 * up. ContactScanner fills the new list; each getNewItems call moves one batch to the pending list
 * and hands it out as a ContactUploadTask. A contact leaves the pending list once ContactStore
 * saves it.
 */
public class ContactDbManager extends BackupDbManager {

  /** Contacts sent in one upload request. */
  static final int BATCH_SIZE = 50;

  private static final ArrayList newItems = new ArrayList();
  private static final ArrayList pendingItems = new ArrayList();

  public static SQLiteDatabase getDatabase() {
    return ((SyncApplication) SyncApplication.getAppContext()).getContactsDatabase();
  }

  public static void createSchema(SQLiteDatabase db) {
    createTable("CREATE TABLE contacts (hash TEXT, PRIMARY KEY (hash));", db);
  }

  /** Hashes of all backed-up contacts. */
  static HashSet loadBackedUpHashes() {
    HashSet hashes = new HashSet();
    Cursor cursor = getDatabase().query("contacts", new String[] { "hash" }, null, null, null, null, null);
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
   * Replaces the waiting contacts with the scanned ones that are not backed up yet. Contacts
   * handed out to an upload stay pending, so a scan during that upload does not send them again.
   */
  static synchronized void setScannedItems(List pContacts) {
    HashSet done = loadBackedUpHashes();
    for (Object item : pendingItems) {
      done.add(((Contact) item).computeHash());
    }
    newItems.clear();
    for (Object item : pContacts) {
      Contact contact = (Contact) item;
      if (!done.contains(contact.computeHash())) {
        newItems.add(contact);
      }
    }
  }

  /** One upload task for the next batch of new contacts, or an empty collection. */
  public static synchronized Collection getNewItems() {
    Collection result = new ArrayList(1);
    if (!newItems.isEmpty()) {
      List head = newItems.subList(0, Math.min(BATCH_SIZE, newItems.size()));
      List batch = new ArrayList(head);
      head.clear();
      pendingItems.addAll(batch);
      result.add(new ContactUploadTask(batch));
    }
    return result;
  }

  /** One upload task for contacts handed out before and not saved yet, or an empty collection. */
  public static synchronized Collection getPendingItems() {
    Collection result = new ArrayList(1);
    if (!pendingItems.isEmpty()) {
      result.add(new ContactUploadTask(new ArrayList(pendingItems.subList(0, Math.min(BATCH_SIZE, pendingItems.size())))));
    }
    return result;
  }

  public static synchronized int getPendingCount() {
    return newItems.size() + pendingItems.size();
  }

  /** Disabling drops the waiting contacts. */
  public static synchronized void setEnabled(boolean pEnabled) {
    if (!pEnabled) {
      newItems.clear();
      pendingItems.clear();
    }
  }

  /** Records a contact as backed up. */
  static synchronized void markBackedUp(Contact pContact) {
    // Contact.equals compares content, so the same instance is looked up by identity.
    for (int i = pendingItems.size() - 1; i >= 0; i--) {
      if (pendingItems.get(i) == pContact) {
        pendingItems.remove(i);
      }
    }
    ContentValues values = new ContentValues();
    values.put("hash", pContact.computeHash());
    insertRow("contacts", values, getDatabase());
  }
}
