/*
 * Runs a contact restore in two steps under a small state machine. startFetch launches a
 * ContactFetcherTask for local contacts; its onComplete collects them and starts the remote lookup
 * in ContactsRestoreTask. Progress, completion and errors are forwarded to the current observer.
 * The last outcome is kept in state so an observer attached later through setObserver still
 * receives it, after which the state returns to NOT_STARTED and a new fetch may begin.
 */
package com.telteno.mobile.sync.backup.contact;

import android.content.Context;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.sync.util.Logger;

import java.util.HashSet;
import java.util.List;

import junit.framework.Assert;

/**
 * Restorer for contacts.
 *
 * 1) Fetch contacts.
 * 2) Request remote lookup.
 */
public class ContactRestorer implements ProgressListener, ContactFetchListener {
	private static final String TAG = ContactRestorer.class.getSimpleName();
	
	private final String accountId;
	private final ContactsRestoreTask remoteLookup;
	private final HashSet localContacts;

	private ProgressListener observer;
	/**
	 * Must be NOT_STARTED for startFetch to run; cancel resets it, and so does handing a DONE or
	 * ERROR outcome to an observer in setObserver.
	 */
	private RestoreState state = RestoreState.NOT_STARTED;
	
	private int totalCount;
	private int restoredCount;
	private ContactFetcherTask fetchTask;
	private RestoreException lastError;

	public ContactRestorer(Context context, String accountId, ProgressListener observer, SessionWrapper requester) {
        this.accountId = accountId;
        this.observer = observer;
        remoteLookup = new ContactsRestoreTask(context, accountId, this, requester);
        localContacts = new HashSet();
	}

    /**
     * Replays state to a newly attached observer: the current counts while fetching, or the stored
     * final outcome, which is consumed once delivered.
     */
    public final void setObserver(ProgressListener listener) {
        observer = listener;
        if (state.equals(RestoreState.FETCH_REMOTE) || state.equals(RestoreState.FETCH_LOCAL)) {
            Logger.logDebug(TAG, String.format("setObserver: mRestoredCount:%d mTotalCount:%d", restoredCount, totalCount));
            observer.onProgress(restoredCount, totalCount);
        }

        if (state.equals(RestoreState.DONE)) {
            observer.onCreated(restoredCount);
            state = RestoreState.NOT_STARTED;
        } else if (state.equals(RestoreState.ERROR)) {
            observer.onError(lastError);
            state = RestoreState.NOT_STARTED;
        }
    }

    public final void startFetch() {
        // The assertion fails if a restore is already running or a finished outcome has not yet
        // been handed to an observer.
        Assert.assertEquals(RestoreState.NOT_STARTED, state);
        Logger.logDebug(TAG, "Starting to fetch local contacts");
        totalCount = 0;
        restoredCount = 0;
        localContacts.clear();
        fetchTask = new ContactFetcherTask(accountId, false, this);
        state = RestoreState.FETCH_LOCAL;
        fetchTask.execute(new Void[]{null});
    }

    public final void cancel() {
        state = RestoreState.NOT_STARTED;
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
        if (remoteLookup != null) {
            remoteLookup.cancel();
        }
    }

	/**
	 * Callback from contact fetch task. Launches remote lookup.
	 */
	@Override
	public final void onComplete(List pDeviceContacts, List pRemainingContacts) {
		Assert.assertNotNull(pRemainingContacts);
		// Results that arrive after cancel, or in any other state, are ignored, so a cancelled
		// fetch cannot start a remote lookup.
		if (state == RestoreState.FETCH_LOCAL) {
			localContacts.addAll(pRemainingContacts);
			Logger.logDebug(TAG, "Found: " + pRemainingContacts.size() + " local contacts, total: " + localContacts.size());
			state = RestoreState.FETCH_REMOTE;
			Logger.logDebug(TAG, "Starting remote lookup.");
			remoteLookup.startRestore(localContacts);
		}
	}

	@Override
	public final void onProgress(int percentCompleted) {
	}

	@Override
	public final void onError(RestoreException ex) {
		Logger.logError(TAG, "Contact fetch failed, state: " + state + ", ex: " + ex);
		// Expected only during the local fetch. The error is stored so setObserver can replay it
		// to a later observer.
		Assert.assertTrue(state == RestoreState.FETCH_LOCAL);
		state = RestoreState.ERROR;
		lastError = ex;
		observer.onError(ex);
	}

	@Override
	public final void onProgress(int pCurrentCount, int pTotalCount) {
		Logger.logDebug(TAG, String.format("onSmsProgress: pCurrentCount:%d pTotalCount:%d", pCurrentCount, pTotalCount));
		restoredCount = pCurrentCount;
		totalCount = pTotalCount;
		observer.onProgress(restoredCount, totalCount);
	}

	@Override
	public final void onCreated(int pTotalCount) {
		// Stays DONE until an observer receives it via setObserver or cancel is called; startFetch
		// is blocked until then.
		state = RestoreState.DONE;
		restoredCount = pTotalCount;
		observer.onCreated(restoredCount);
	}

	@Override
	public final void onError(Exception e) {
		state = RestoreState.ERROR;
		observer.onError(e);
	}
}
