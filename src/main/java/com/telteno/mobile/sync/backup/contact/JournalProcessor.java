/*
 * Base for fetching journal entries from the backend through a chain of requests. reset clears the
 * position and calls fetchNext. fetchNext either sends a JournalRequest with a
 * JournalResponseCallback or, once the position is at the end, finishes and reports fetchedCount
 * to the callback. The subclass handles each response in handleEntries.
 */
package com.telteno.mobile.sync.backup.contact;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.JournalRequest;
import com.telteno.mobile.backend.command.JournalResponse;
import com.telteno.mobile.sync.util.Logger;

import java.util.List;

/**
 * Base class for fetching journal entries from the backend.
 */
public abstract class JournalProcessor {
	private final List entries;
	protected final String ownerId;
	protected final ProgressListener callback;
	private final SessionWrapper requester;
	JournalRequest pendingRequest;
	protected Long lastEntry;
	protected Long maxJournal;
	protected int attempts;
	int fetchedCount = 0;

	public JournalProcessor(List pEntries, String pOwnerId, ProgressListener pCallback, SessionWrapper pRequester)    {
        entries = pEntries;
        ownerId = pOwnerId;
        callback = pCallback;
        requester = pRequester;
    }

    protected void reset()  {
        lastEntry = null;
        maxJournal = null;
        fetchNext();
    }

    protected final void fetchNext() {
        Logger.logDebug("FsioJournalProcessor", "send next, last: " + lastEntry + ", max: " + this.maxJournal);
        // Stops when lastEntry is set and either lastEntry + 1 reaches maxJournal or lastEntry is
        // negative; for example, lastEntry 9 with maxJournal 10 finishes. A null lastEntry, as
        // after reset, always sends a request.
        if (lastEntry != null && ( lastEntry + 1 >= maxJournal || lastEntry < 0)) {
            finishFetch();
            callback.onCreated(fetchedCount);
        } else {
            pendingRequest = new JournalRequest(lastEntry, maxJournal, true, entries, entries);
            requester.sendRequest(pendingRequest, new JournalResponseCallback(this));
        }
    }

	protected void finishFetch() {
		Logger.logDebug("FsioJournalProcessor", "All journal entries fetched. New journal MAX: " + this.maxJournal);
	}

	protected boolean isFinished() {
		return false;
	}

	/**
	 * Only the most recently sent request is cancelled.
	 */
	public void cancel() {
		if (pendingRequest != null) {
			requester.cancelRequest(pendingRequest);
		}
	}

	protected abstract void handleEntries(JournalResponse res);
}
