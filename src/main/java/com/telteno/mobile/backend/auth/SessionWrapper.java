package com.telteno.mobile.backend.auth;

import android.os.Handler;

import com.telteno.mobile.backend.command.ClientVersionRequest;
import com.telteno.mobile.backend.command.TokenRequest2;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import junit.framework.Assert;

/**
 * Fsio backend session wrapper.
 */

public final class SessionWrapper implements LoginListener {
	protected final TokenRequest2 backend;
	private final LoginManager loginManager;

	// Pending requests: the key is the request and the response listener
	// is the value.
	private final Hashtable pendingRequests = new Hashtable();
	// Requests held back until a OneID token is available.
	final Hashtable deferredRequests = new Hashtable();

	private final Handler handler = new Handler();
	/**
	 * A single runnable instance is posted for every deferred request. new Handler() binds to the
	 * Looper of the constructing thread, so this object must be created on a thread that has one.
	 */
	private final Runnable retryRunnable = new DeferredRequestRunnable(this);

	/**
	 * Constructor
	 */
	public SessionWrapper() {
		backend = null;
		loginManager = null;
	}

	/**
	 * Construct with the given backend and login manager.
	 * 
	 * @param backend
	 * @param loginManager
	 */
	public SessionWrapper(TokenRequest2 backend, LoginManager loginManager) {
		this.backend = backend;
		this.loginManager = loginManager;
	}

	private LoginListener observer;

	/**
	 * Do a login and call the observer on success or failure.
	 * 
	 * @param targetListener
	 */
	public final void login(LoginListener targetListener) {
		// Only one login at a time: a second call before the first result arrives fails these
		// assertions, because observer is cleared only in the callbacks.
		Assert.assertFalse("Login already ongoing", loginManager
				.isLoginOngoing());
		Assert.assertNotNull(targetListener);
		Assert.assertNull(observer);
		observer = targetListener;
		loginManager.startLogin(this);
	}

	/**
	 * Callback when logged in from LoginManager
	 * 
	 */
	@Override
	public final void onSuccess() {
		// The observer is cleared after notifying, so a later login() passes the assertNull check.
		if (observer != null) {
			observer.onSuccess();
			observer = null;
		}
		// Has anything got stuck while FSIO login was pending?
		RequestListener requestListener;
		// Requests queued while login was pending are replayed only after the observer has been
		// told. Hashtable enumeration order is unspecified, so they are not sent in queue order.
		for (Enumeration e = pendingRequests.keys(); e.hasMoreElements();) {
			BackendRequest request = (BackendRequest) e.nextElement();
			Logger.logDebug("FsioBackendSessionWrapper",
					"Execute pending request: " + request);
			requestListener = (RequestListener) pendingRequests.get(request);
			backend.sendRequest(request, requestListener);
		}
		pendingRequests.clear();
	}

	/**
	 * Callback when login fails from LoginManager
	 * 
	 * @param cause
	 * @param status
	 */
	@Override
	public final void onFailure(IOException cause, int status) {
		Logger.logVerbose("FsioBackendSessionWrapper", "loginMgrFailed");
		if (observer == null)
			Logger
					.logDebug("FsioBackendSessionWrapper",
							"Login failed but there is no observer to notify about it.");
		else {
			observer.onFailure(cause, status);
			observer = null;
		}
		// Queued requests are failed even when no observer is waiting.
		failPendingRequests(pendingRequests);
	}

	public final boolean isLoginOngoing() {
		return loginManager.isLoginOngoing();
	}

	/**
	 * Logout, i.e. delete credentials, cancel/fail request and login and
	 * reset/release anything session related.
	 * 
	 */
	public final void logout() {
		// Detach first so the observer set by login() is dropped and not notified of this logout.
		detach();
		failPendingRequests(pendingRequests);
		failPendingRequests(deferredRequests);
		loginManager.logout();
	}

	/**
	 * Cancel the login if it is ongoing.
	 */
	public final void detach() {
		observer = null;
		loginManager.cancelLogin();
	}

	/**
	 * Send a request through the backend, checking authentication and retrying
	 * login if got lost lately.
	 * 
	 * @param request
	 * @param listener
	 */
	public final void sendRequest(BackendRequest request,
			RequestListener listener) {
		Assert.assertNotNull(request);
		Assert.assertNotNull(listener);

		// Client version requests skip both the OneID token check and the login check.
		if (request instanceof ClientVersionRequest) {
			backend.sendRequest(request, listener);
			return;
		}

		// Check for OneID token first; send the incoming request to a queue, if
		// no token yet.
		if (!(ClientPreferences.getOneIdToken(SyncApplication.getAppContext())
				.length() > 0)) {
			// Keyed by request: re-sending the same request object replaces its listener instead
			// of queuing it twice. The retry runs on a later pass of the handler's loop.
			deferredRequests.put(request, listener);
			handler.post(retryRunnable);
			return;
		}
		// isLoginNeeded() may itself start a OneID relogin when the token refresh date has passed.
		if (!loginManager.isLoginNeeded()) {
			Logger.logDebug("FsioBackendSessionWrapper", "Execute request "
					+ request.toString());
			backend.sendRequest(request, listener);
		} else {
			Logger.logDebug("FsioBackendSessionWrapper",
					"Add request to the queue " + request.toString());
			pendingRequests.put(request, listener);
			// Make sure that login has been started, not necessarily
			// by this object
			if (!loginManager.isLoginOngoing()) {
				Logger.logDebug("FsioBackendSessionWrapper", "Also do login");
				loginManager.startLogin(this);
			}
		}
	}

	/**
	 * Cancel a request; from queue, pending list or in outgoing request.
	 * 
	 * @param request
	 */
	public final void cancelRequest(BackendRequest request) {
		Assert.assertNotNull(request);
		Logger.logDebug("FsioBackendSessionWrapper", "Cancel " + request);
		// Checked in order: pending queue, deferred queue, then the backend. Requests removed from
		// a queue get no listener callback.
		if (pendingRequests.containsKey(request)) {
			Logger
					.logDebug("FsioBackendSessionWrapper",
							"Request was in pending queue, remove it");
			pendingRequests.remove(request);
		} else if (deferredRequests.containsKey(request))
			deferredRequests.remove(request);
		else {
			Logger.logDebug("FsioBackendSessionWrapper",
					"Cancel outgoing request " + request);
			backend.cancelRequest(request);
		}
	}

	/**
	 * Same as {@link #sendRequest(BackendRequest, RequestListener)}.
	 */
	public final void execute(BackendRequest request, RequestListener listener) {
		sendRequest(request, listener);
	}

	/**
	 * Same as {@link #sendRequest(BackendRequest, RequestListener)}.
	 */
	public final void submit(BackendRequest request, RequestListener listener) {
		sendRequest(request, listener);
	}

	/**
	 * Same as {@link #cancelRequest(BackendRequest)}.
	 */
	public final void cancel(BackendRequest request) {
		cancelRequest(request);
	}

	/**
	 * Called when the OneID sign-in has stored its token and user: logs in to FSIO, tells the
	 * listener, and sends the requests that waited for the token.
	 */
	public final void onLoginCompleted(LoginListener listener) {
		login(listener);
		sendDeferredRequests();
	}

	/**
	 * Sends the requests held back while no OneID token was stored, once there is one.
	 */
	final void sendDeferredRequests() {
		if (ClientPreferences.getOneIdToken(SyncApplication.getAppContext()).length() > 0) {
			Hashtable copy = (Hashtable) deferredRequests.clone();
			deferredRequests.clear();
			for (Enumeration e = copy.keys(); e.hasMoreElements();) {
				BackendRequest request = (BackendRequest) e.nextElement();
				sendRequest(request, (RequestListener) copy.get(request));
			}
		}
	}

	/**
	 * Each request is marked as a network failure before its listener runs. The listener is read
	 * from the live table, so an entry already removed during an earlier callback is skipped.
	 */
	static void failPendingRequests(Hashtable pending) {
		// Make a copy of pending since the individual request handlers may
		// return earlier than we clear the queue
		Hashtable copy = (Hashtable) pending.clone();
		Enumeration keys = copy.keys();
		while (keys.hasMoreElements()) {
			BackendRequest request = (BackendRequest) keys.nextElement();
			request.markNetworkFailure();
			RequestListener listener = (RequestListener) pending.get(request);
			pending.remove(request);
			if (listener != null)
				listener.onRequestComplete(request);
		}
	}
}
