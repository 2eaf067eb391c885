package com.telteno.mobile.sync.backup.contact;

/**
 * Hears from ContactCreateTask when restored contacts are written to the address book.
 */
public interface ContactsRestoreListener {

  void onContactsCreated(int pCreatedCount);

  void onCreateFailed(String pMessage);

}
