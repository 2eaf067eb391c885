/*
 * Handles the completion of the OneidUserCommand that LoginManager.queryUsers sends, and passes
 * the user id, validTo and username to a UsersResultListener. On failure it logs the status code,
 * the failure reason and whether a response was missing, then calls the listener with a null id, 0
 * and null.
 */
package com.telteno.mobile.backend.auth;

import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.backend.oneid.OneidUserCommand;
import com.telteno.mobile.backend.oneid.OneidUserResponse;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;

import junit.framework.Assert;

final class UsersQueryCallback implements RequestListener {
	final LoginManager loginManager;
	final UsersResultListener listener;

	/**
	 * @param loginManager
	 *            the loginManager to set
	 * @param listener
	 *            the listener to set
	 */
	UsersQueryCallback(LoginManager loginManager, UsersResultListener listener) {
		this.loginManager = loginManager;
		this.listener = listener;
	}

	@Override
	public final void onRequestComplete(BackendRequest request) {
		Logger.logVerbose("LoginManager", "Users -query request done.");
		Assert.assertNotNull(request);
		// The cast below relies on this check.
		Assert.assertTrue(request instanceof OneidUserCommand);
		OneidUserResponse response = (OneidUserResponse) ((OneidUserCommand) request).getResult();
		// If OneID query fails, do not step the login further, we can't do
		// anything now.
		if (request.isSuccessful() && response != null)
			listener.onUsersResult(response.getOneidId(),
					response.getValidTo(), response.getUserName());
		else {
			Logger.logError("LoginManager",
					"OneID Users -query failed, response code: "
							+ request.getStatusCode());
			IOException failure = request.getFailure();
			if (failure != null)
				Logger.logError("LoginManager",
						"Users -query failure reason: " + failure.getMessage());
			if (response == null)
				Logger.logError("LoginManager",
						"Users -query response was not received.");
			// The listener is called on every completion, so its chain is not left waiting, and
			// the null id tells it that the query failed.
			listener.onUsersResult(null, 0L, null);
		}
	}
}
