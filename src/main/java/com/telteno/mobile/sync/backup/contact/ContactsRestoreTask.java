/*
 * Restores contacts from the backend journal into the local address book and skips those already
 * present. startRestore stores the local contact hashes and starts the journal fetch. Each page is
 * filtered by hash and handed to a ContactCreateTask, and the next page is requested only after
 * creation reports back.
 */
package com.telteno.mobile.sync.backup.contact;

import android.content.Context;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.sync.backup.events.SmsFetchException;
import com.telteno.mobile.sync.util.Logger;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

public class ContactsRestoreTask extends ContactBackupTask implements ContactsRestoreListener {

  private static final String TAG = ContactsRestoreTask.class.getSimpleName();
  
  /**
   * Hashes of the local contacts, compared with computeHash of each backend contact; startRestore
   * must set them before any page arrives.
   */
  private Collection localContacts;
  
  private int processedCount;

  private int createdCount;
  
  private final Context context;
 
  /**
   * The creation running for the current page; it is null between pages, so cancel then has
   * nothing extra to stop.
   */
  private ContactCreateTask createTask;
  
  public ContactsRestoreTask(Context pContext, String pAccountName, ProgressListener pProgressListener, SessionWrapper pSession) {
    super(pAccountName, pProgressListener, pSession);
    
    context = pContext;
  }
  
  @Override
  public final void reset() {
    // The plain reset always fails with an assertion error, so a restore must begin through
    // startRestore, which sets the local hashes first.
    Assert.fail();
  }

  public final void startRestore(Collection pLocalContacts) {
    localContacts = pLocalContacts;
    
    super.reset();
  }

  @Override
  protected final void uploadContacts(List pContacts)
  {
    Assert.assertNotNull(localContacts);
    
    // Adding the page size and then subtracting what remains after filtering counts only the
    // duplicates: a page of 10 with 3 duplicates adds 10, then subtracts 7, for a net of 3.
    processedCount += pContacts.size();
    
    removeDuplicates(localContacts, pContacts);
    
    processedCount -= pContacts.size();

    reportProgress();
    
    // The next page waits for onContactsCreated, so pages are processed one at a time.
    createTask = new ContactCreateTask(context, this, pContacts);
    createTask.executeTask();
  }
  
  /**
   * Removes the duplicate entries from the backend and updates the backend
   * items.
   * 
   * @param pLocalContacts
   *          contacts in the local address book
   * @param pBackendContacts
   *          contacts to be uploaded to the backend
   */
  private void removeDuplicates(Collection pLocalContacts, List pBackendContacts) {
    int initialCount = pBackendContacts.size();
    
    Logger.logDebug(TAG, "removeDuplicates, before : "+initialCount+", local : "+pLocalContacts.size());
    int removedCount = 0;

    for (Iterator iterator = pBackendContacts.iterator(); iterator.hasNext();) {
      Contact backendContact = (Contact) iterator.next();
      String hash = backendContact.computeHash();

      if (pLocalContacts.contains(hash)) {
        Logger.logVerbose(TAG, "existing contact found for hash: "
            + hash);
        // Removing through the iterator edits the page in place, and the caller relies on this
        // when it reads the new size.
        iterator.remove();
        ++removedCount;
      }
    }
    Logger.logDebug(TAG, "removeDuplicates, after : "+pBackendContacts.size());

    Logger.logDebug(TAG, "removed " + removedCount + " duplicate contacts");
  }

  @Override
  public final void onContactsCreated(int pCreatedCount) {
    
    Logger.logDebug(TAG, String.format("onContactsCreateComplete: pCreatedCount:%d",pCreatedCount));
    
    createdCount += pCreatedCount;
    reportProgress();
    
    createTask = null;
    
    fetchNext();
  }
  
  @Override
  public final void onCreateFailed(String pMessage) {

    createTask = null;
    // The failure message is wrapped in an exception for the listener, and then the whole restore
    // is cancelled.
    callback.onError(new SmsFetchException(pMessage));
    
    cancel();
  }
  
  private void reportProgress() {
    // Example: 3 duplicates skipped and 7 contacts created, with a journal total of 50, reports 10
    // of 50.
    int progressCurrent = processedCount + createdCount + 0;

    // attempts holds the journal total from the first response that reported a positive total, and
    // it stays zero until then.
    int progressMax = attempts;
    
    Logger.logDebug(TAG, String.format("onContactsCreateProgress: pProgress:%d, restored:%d, mTotalCount", 0, progressCurrent, attempts));
    
    callback.onProgress(progressCurrent, progressMax);
  }

  @Override
  public final void cancel() {
    // Stops a page creation that is still running before cancelling the journal fetch itself.
    if (createTask != null) {
      createTask.cancel(true);
    }
    
    super.cancel();
  }
}
