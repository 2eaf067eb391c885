/*
 * Uploads a list of contacts as one batched backend request and records the outcomes under the
 * contacts backup state. The task acts as its own transfer handler, and ContactUploadCallback
 * handles the reply using reportFailure and the progress fields shared here.
 */
package com.telteno.mobile.sync.backup.contact;

import android.content.Context;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.batch.ContactsUploadCommand;
import com.telteno.mobile.backend.command.batch.ContactsUploadRequest;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.backup.cache.TransferHandlerProvider;
import com.telteno.mobile.sync.filetransfer.FileTransferTask;
import com.telteno.mobile.sync.notification.BackupState;
import com.telteno.mobile.sync.notification.BackupStateEvent;

import java.util.List;

import org.json.JSONException;

/**
 * Uploads contacts to the backend.
 *
 */
public class ContactUploadTask extends FileTransferTask implements TransferHandlerProvider {

  /**
   * Passed unchanged to the upload command each time execute builds the request.
   */
  private final List contacts;

  /**
   * This is the same controller that getServiceStatus returns; outcomes are recorded here for
   * progressState.
   */
  final BackupStateEvent progressTracker2 = BackupService.getTransferController();

  final BackupState progressState = BackupState.BACKING_UP_CONTACTS;

  public ContactUploadTask(List pContacts) {
    super(null, null);
    
    contacts = pContacts;
  }

  @Override
  public final void execute(SessionWrapper pSession, Context context) {
    // Runs only once the queue has enqueued (activated) the task; a paused service leaves it inactive.
    if (active) {
      ContactsUploadRequest contactsUploadRequest;
      try {
        ContactsUploadCommand contactUploadCommand = new ContactsUploadCommand(contacts);
        contactsUploadRequest = new ContactsUploadRequest(contactUploadCommand);
        // Results are handled in ContactUploadCallback, not in this method.
        pSession.sendRequest(contactsUploadRequest, new ContactUploadCallback(this));
      } catch (JSONException e) {
        // A command that cannot be encoded as JSON counts as one failure for the whole batch,
        // whatever its size.
        reportFailure();
        e.printStackTrace();
      }
    }
  }

  final void reportFailure() {
    // Records zero successes and one failure for the contacts state.
    progressTracker2.recordOutcome(progressState, 0, 1);
  }

  // Implement TransferHandlerProvider 
  @Override
  public final FileTransferTask getTransferHandler() {
    // Returns itself, so providers treat the contact batch like any other file transfer task.
    return this;
  }

  // Implement FileTransferTask 
  @Override
  protected final BackupStateEvent getServiceStatus() {
    return BackupService.getTransferController();
  }

  @Override
  protected final BackupState getCategory() {
    return BackupState.BACKING_UP_CONTACTS;
  }

}
