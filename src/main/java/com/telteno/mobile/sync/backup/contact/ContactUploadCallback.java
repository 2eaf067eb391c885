/*
 * Handles the backend reply to a batched contact upload for ContactUploadTask. Each sub-request's
 * outcome is recorded against the task's progress state. A success saves the contact to
 * ContactStore, and a failure sets an error message and counts one failure. Afterwards the counts
 * go to the listener unless the task is complete.
 */
package com.telteno.mobile.sync.backup.contact;

import com.telteno.mobile.backend.command.batch.ContactsUploadRequest;
import com.telteno.mobile.backend.command.batch.Request;
import com.telteno.mobile.backend.command.batch.Response;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.util.Logger;

final class ContactUploadCallback implements RequestListener {

  final ContactUploadTask task;

  ContactUploadCallback(ContactUploadTask pTask) {
    task = pTask;
  }

  @Override
  public final void onRequestComplete(BackendRequest pRequest) {
    // When the whole request fails, no per-contact outcome is recorded; the listener only learns
    // that the task changed.
    if (pRequest.hasFailed()) {
      task.listener.onTaskUpdated(task);
    } else {
      ContactsUploadRequest request = (ContactsUploadRequest) pRequest;
      for (int i = 0; i < request.getResultCount(); ++i) {
        Request subRequest = request.getRequest(i);
        Response response = subRequest.getResponse();

        if (response.isSuccessful()) {
          Contact contact = (Contact) subRequest.getRelatedObject();
          // A contact is saved locally only after the backend has accepted it.
          ContactStore.save(contact);

          task.progressTracker2.recordOutcome(task.progressState, 1, 0);
        } else {
          Logger.logWarning("ContactAutoUploadTask", "Contact upload failed: " + response.getErrorMessage());

          task.getServiceStatus().setError(task.progressState, ErrorMessages.getErrorCodeMessage(task.listener.getContext(), response.getErrorCode()));

          task.reportFailure();
        }
      }

      // Counts are read after the loop, so one progress call covers every sub-request in this
      // response.
      if (!task.progressTracker.isComplete(task)) {
        int successCount = task.progressTracker2.getSuccessCount(task.progressState);
        int failureCount = task.progressTracker2.getFailureCount(task.progressState);

        task.listener.onProgress(task, successCount, failureCount);
      }
    }
  }
}
