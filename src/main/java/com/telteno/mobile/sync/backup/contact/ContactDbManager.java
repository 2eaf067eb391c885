package com.telteno.mobile.sync.backup.contact;

import android.database.sqlite.SQLiteDatabase;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.BackupDbManager;
import com.telteno.mobile.sync.backup.BackupQueue;

import java.util.Collection;
import java.util.List;

/**
 * Keeps the contacts waiting for backup and, in the "contacts" table, the hashes of those backed
 * up (the lists and the table are kept by a BackupQueue). ContactScanner fills the new list; each
 * getNewItems call moves one batch to the pending list and hands it out as a ContactUploadTask. A
 * contact leaves the pending list once ContactStore saves it.
 */
public class ContactDbManager extends BackupDbManager {

  /** Contacts sent in one upload request. */
  static final int BATCH_SIZE = 50;

  private static final BackupQueue queue = new BackupQueue("contacts", BATCH_SIZE) {
    protected SQLiteDatabase getDatabase() {
      return ContactDbManager.getDatabase();
    }

    protected String getHash(Object pItem) {
      return ((Contact) pItem).computeHash();
    }

    protected Object createUploadTask(List pBatch) {
      return new ContactUploadTask(pBatch);
    }

    protected void remove(Object pItem) {
      // Contact.equals compares content, so the same instance is looked up by identity.
      for (int i = pendingItems.size() - 1; i >= 0; i--) {
        if (pendingItems.get(i) == pItem) {
          pendingItems.remove(i);
        }
      }
    }
  };

  public static SQLiteDatabase getDatabase() {
    return ((SyncApplication) SyncApplication.getAppContext()).getContactsDatabase();
  }

  public static void createSchema(SQLiteDatabase db) {
    createTable("CREATE TABLE contacts (hash TEXT, PRIMARY KEY (hash));", db);
  }

  /**
   * Replaces the waiting contacts with the scanned ones that are not backed up yet. Contacts
   * handed out to an upload stay pending, so a scan during that upload does not send them again.
   */
  static void setScannedItems(List pContacts) {
    queue.setScannedItems(pContacts);
  }

  /** One upload task for the next batch of new contacts, or an empty collection. */
  public static Collection getNewItems() {
    return queue.getNewItems();
  }

  /** One upload task for contacts handed out before and not saved yet, or an empty collection. */
  public static Collection getPendingItems() {
    return queue.getPendingItems();
  }

  public static int getPendingCount() {
    return queue.getPendingCount();
  }

  /** Disabling drops the waiting contacts. */
  public static void setEnabled(boolean pEnabled) {
    queue.setEnabled(pEnabled);
  }

  /** Records a contact as backed up. */
  static void markBackedUp(Contact pContact) {
    queue.markBackedUp(pContact);
  }
}
