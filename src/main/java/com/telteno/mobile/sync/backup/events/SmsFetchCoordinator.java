/*
 * Collects hashes of the SMS messages stored on the device, then hands them to a journal task that
 * fetches remote messages and skips the ones already present. startFetch runs an SmsFetcherTask on
 * the inbox; when it completes, a second fetcher reads the sent folder, and the combined hash set
 * is passed to SmsDeduplicateTask. The journal task reports back through this class's
 * ProgressListener methods, which record the counts and forward them to the observer. A FetchState
 * field tracks the stage, so that a newly set observer can be given the current progress or the
 * last error.
 */
package com.telteno.mobile.sync.backup.events;

import android.content.Context;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.sync.backup.contact.ProgressListener;
import com.telteno.mobile.sync.util.Logger;

import java.util.HashSet;
import java.util.List;

import junit.framework.Assert;

public class SmsFetchCoordinator implements ProgressListener, SmsFetchListener {

    private static final String tag = SmsFetchCoordinator.class.getSimpleName();

    // config
    private final String accountId;
    /**
     * Can be replaced during a fetch through setObserver; all callbacks go to whichever observer
     * is current.
     */
    private ProgressListener observer;

    // tasks
    private SmsFetcherTask fetchTask;
    private final SmsDeduplicateTask journalTask;

    // state
    private Exception lastError;
    /**
     * startFetch accepts only NOT_STARTED, which is restored by cancel or by setting an observer
     * after DONE or ERROR.
     */
    private FetchState state = FetchState.NOT_STARTED;

    // progress
    private int restoredCount;
    /**
     * Both counts come from the journal task's progress reports; onCreated overwrites
     * restoredCount with the created count.
     */
    private int totalCount;

    // data
    private final HashSet collectedHashes;

    public SmsFetchCoordinator(Context pContext, String pAccountId, ProgressListener pObserver, SessionWrapper pSessionWrapper) {
        accountId = pAccountId;
        observer = pObserver;

        // This object is the journal task's callback, so journal progress, results and errors
        // arrive in onProgress, onCreated and onError.
        journalTask = new SmsDeduplicateTask(pContext, pAccountId, this, pSessionWrapper);
        collectedHashes = new HashSet();
    }

    public final void setObserver(ProgressListener pObserver) {
        observer = pObserver;

        // During any fetching stage the new observer gets the last recorded counts straight away,
        // without waiting for the next report.
        if (state.equals(FetchState.FETCH_LOCAL_INBOX) || state.equals(FetchState.FETCH_LOCAL_SENT) || state.equals(FetchState.FETCH_REMOTE)) {
            Logger.logDebug(tag, String.format("setObserver: " + "mRestoredCount:%d mTotalCount:%d", restoredCount, totalCount));
            observer.onProgress(restoredCount, totalCount);
        } else if (state.equals(FetchState.DONE)) {

            // start anew if previous was completed.
            state = FetchState.NOT_STARTED;
        } else if (state.equals(FetchState.ERROR)) {

            // notify of previous fetch when new observer is set.
            observer.onError(lastError);
            // The error is reported only once: after this reset, a later observer is not told of
            // it again.
            state = FetchState.NOT_STARTED;
        }
    }

    public final void startFetch() {
        // Fails with an AssertionFailedError if a fetch is running or its end has not been passed
        // on through setObserver.
        Assert.assertEquals(FetchState.NOT_STARTED, state);

        Logger.logDebug(tag, "Starting to fetch local inbox sms");

        totalCount = 0;
        restoredCount = 0;
        collectedHashes.clear();

        // With false, the fetcher keeps only message hashes, which is all that is needed for
        // deduplication.
        fetchTask = new SmsFetcherTask(accountId, false, this);
        state = FetchState.FETCH_LOCAL_INBOX;
        fetchTask.execute(SmsDirection.INBOX);
    }

    @Override
    public final void onFetchComplete(List pEntryList, List pHashList) {
        Assert.assertNotNull(pHashList);

        // The fetcher completes after an error too; onFetchError has already reported it.
        if (state == FetchState.ERROR) {
            return;
        }
        // The inbox result only triggers the sent fetch; the journal step waits until both folders
        // are in the set.
        if (state == FetchState.FETCH_LOCAL_INBOX) {
            Logger.logDebug(tag, "Found from inbox: " + pHashList.size() + " messages");
            collectedHashes.addAll(pHashList);

            Logger.logDebug(tag, "Starting to fetch local sent sms");

            // sent
            fetchTask = new SmsFetcherTask(accountId, false, this);
            state = FetchState.FETCH_LOCAL_SENT;
            fetchTask.execute(SmsDirection.SENT);
        } else {
            // Any other state reaching this point makes the assertion fail.
            Assert.assertEquals(FetchState.FETCH_LOCAL_SENT, state);
            collectedHashes.addAll(pHashList);
            Logger.logDebug(tag, "Found from sent: " + pHashList.size() + " messages, total: " + collectedHashes.size());
            Logger.logDebug(tag, "Starting to fetch local sent sms");

            // sent collected, proceed to backend
            state = FetchState.FETCH_REMOTE;
            // Passes the same set object, not a copy, and the journal task starts fetching remote
            // pages at once.
            journalTask.setLocalHashes(collectedHashes);
        }
    }

    @Override
    public final void onFetchProgress(Integer pProgress) {
        // not interested in degenerate local sms counts.
    }

    @Override
    public final void onFetchError(SmsFetchException pException) {
        Logger.logError(tag, "Sms fetch failed, state: " + state + ", ex: " + pException);
        // Local fetch errors are expected only while one of the two local stages is running.
        Assert.assertTrue(state == FetchState.FETCH_LOCAL_INBOX || state == FetchState.FETCH_LOCAL_SENT);
        state = FetchState.ERROR;
        lastError = pException;
        observer.onError(pException);
    }

    @Override
    public final void onProgress(int pCurrentCount, int pTotalCount) {
        Logger.logDebug(tag, String.format("onJournalProgress: pCurrentCount:%d pTotalCount:%d", pCurrentCount, pTotalCount));
        restoredCount = pCurrentCount;
        totalCount = pTotalCount;
        observer.onProgress(restoredCount, totalCount);
    }

    @Override
    public final void onCreated(int pCount) {
        Logger.logDebug(tag, String.format("onSmsRetrievedFromFsio: pCount%d, old mRestoredCount:%d, mTotalCount:%d",
                pCount, restoredCount, totalCount));

        restoredCount = pCount;

        state = FetchState.DONE;
        observer.onCreated(pCount);
    }

    @Override
    public final void onError(Exception pException) {
        state = FetchState.ERROR;
        lastError = pException;
        observer.onError(pException);
    }

    public final void cancel() {
        if (fetchTask != null) {
            // The local fetcher is cancelled with true, unlike the dedup task inside the journal
            // task, which is cancelled with false.
            fetchTask.cancel(true);
        }

        if (journalTask != null) {
            journalTask.cancel();
        }

        // Resetting the state lets startFetch be called again straight after a cancel.
        state = FetchState.NOT_STARTED;
    }

}
