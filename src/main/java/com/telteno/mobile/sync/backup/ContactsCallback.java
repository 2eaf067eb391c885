/*
 * Receives the result of a contact fetch started by ContactsObserver. It marks contacts as pending
 * backup when the fetched hash list differs from the last one, and it clears the observer's
 * running task.
 */
package com.telteno.mobile.sync.backup;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.backup.contact.ContactFetchListener;
import com.telteno.mobile.sync.backup.contact.RestoreException;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.util.List;

final class ContactsCallback implements ContactFetchListener {

  final ContactsObserver observer;

  ContactsCallback(ContactsObserver owner) {
    observer = owner;
  }

  @Override
  public final void onProgress(int pProgress) {}

  @Override
  public final void onComplete(List pContacts, List pHashes) {
    // see if the contacts have really changed (compared to the observer`s list)
    if (observer.contacts == null || !observer.contacts.equals(pHashes)) {
      // On the first fetch the stored list is null, so contacts are always marked pending once.
      ClientPreferences.setBackupPending(ItemType2.CONTACTS, true);
      observer.notifySyncChanged();

      observer.contacts = pHashes;
    }
    // Clearing the task lets the observer's next onChange start a new fetch, and onError does the
    // same.
    observer.syncTask = null;
  }

  @Override
  public final void onError(RestoreException pEx) {
    observer.syncTask = null;
  }
}
