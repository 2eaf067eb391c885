/*
 * Handles each journal page returned to a JournalProcessor and updates its shared paging state
 * before passing the page on. On success it counts the fetched items, takes the journal maximum
 * from the first response, moves the last-entry position, records the overall total once and calls
 * handleEntries. On failure it reports an error to the processor's callback.
 */
package com.telteno.mobile.sync.backup.contact;

import com.telteno.mobile.backend.command.JournalRequest;
import com.telteno.mobile.backend.command.JournalResponse;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.events.SmsFetchException;
import com.telteno.mobile.sync.util.Logger;

import java.util.List;

/**
 * Handle the response from the Journal server.
 * 
 */
final class JournalResponseCallback implements RequestListener {

  final JournalProcessor processor;

  JournalResponseCallback(JournalProcessor pProcessor) {
    processor = pProcessor;
  }

  @Override
  public final void onRequestComplete(BackendRequest pRequest) {
    if (pRequest.isSuccessful()) {
      JournalResponse response = ((JournalRequest) pRequest).getResponse();
      Long latestId = response.getLatestId();
      // A negative latest id only logs an empty journal, and handling continues below.
      if (latestId != null && latestId < 0L)
      {
        Logger.logVerbose("FsioJournalProcessor", "empty journal received, all done");
      }
      int total = response.getTotal();
      List items = response.getItems();
      processor.fetchedCount += items.size();

      Long journalMax = response.getJournalMax();
      // Only the first response sets the maximum, and if the processor then reports finished, the
      // page is not handled.
      if (processor.maxJournal == null) {
        processor.maxJournal = journalMax;

        if (processor.isFinished())
          return;
      }

      if (items.isEmpty()) {
        // An empty page moves the position straight to the journal maximum.
        processor.lastEntry = processor.maxJournal;
      } else {
        processor.lastEntry = latestId;

        if (total > 0) {
          Logger.logVerbose("FsioJournalProcessor", "total in response: " + total);

          // The total comes from the first response with a positive total and is kept for later
          // pages; ContactsRestoreTask uses it as its progress maximum.
          if (processor.attempts == 0) {
            Logger.logVerbose("FsioJournalProcessor", "total in whole journal: " + total);
            processor.attempts = total;
          }
        }
      }

      processor.handleEntries(response);

    } else {
      Logger.logError("FsioJournalProcessor", "Failure: " + pRequest.getFailure());
      // The failure is turned into a readable message for the callback, and no entries are
      // handled.
      processor.callback.onError(new SmsFetchException(ErrorMessages.getIoErrorMessage(SyncApplication.getAppContext(), pRequest.getFailure())));
    }
  }

}
