/*
 * Reads contact entries from the journal through JournalProcessor, restricted to the contact item
 * type, and keeps only contacts whose id matches the owner id. Each handled page goes to
 * uploadContacts. Here that method only logs the contacts and asks for the next page, while
 * ContactsRestoreTask overrides it to create contacts locally before continuing.
 */
package com.telteno.mobile.sync.backup.contact;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.ItemType;
import com.telteno.mobile.backend.command.JournalEntry;
import com.telteno.mobile.backend.command.JournalResponse;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fetches entries from the journal.
 *
 */
public class ContactBackupTask extends JournalProcessor {

  private static final String TAG = ContactBackupTask.class.getSimpleName();
  
  /**
   * This is the only type passed to the processor as supported, and it is filled once at class
   * load.
   */
  private static final ArrayList SUPPORTED_TYPES = new ArrayList(1);
  
  static {
    SUPPORTED_TYPES.add(ItemType.CONTACT);
  }
  
  public ContactBackupTask(String pOwnerId, ProgressListener pCallback, SessionWrapper pSession) {
    super(SUPPORTED_TYPES, pOwnerId, pCallback, pSession);
  }

  /**
   * Process contact entries from the journal.
   * 
   * @param pResponse
   *          the response from the journal service
   */
  @Override
  protected final void handleEntries(JournalResponse pResponse) {
    List contacts = new ArrayList(100);
    
    List entries = pResponse.getItems();
    for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
      JournalEntry journalEntry = (JournalEntry) iterator.next();
      Contact contact = journalEntry.getRelatedContact();
      
      // Entries without a related contact are logged and skipped, not reported as errors.
      if (contact == null) {
        Logger.logDebug(TAG, "entry: " + journalEntry.type + " has null related object, key: " + journalEntry.key);
        continue;
      }

      if (contact.matches(ownerId)) {
        contacts.add(contact);
      }
    }

    // Called even when no entry matched, so paging continues with an empty list.
    uploadContacts(contacts);
  }

  protected void uploadContacts(List pContacts)
  {
    for (Iterator iterator = pContacts.iterator(); iterator.hasNext();) {
      Contact contact = (Contact) iterator.next();
      
      Logger.logVerbose(TAG, "Contact: "
          +contact);
    }
    // The next page is requested here right away; an override takes over this step, as
    // ContactsRestoreTask does by calling fetchNext only after creation completes.
    fetchNext();
  }

}
