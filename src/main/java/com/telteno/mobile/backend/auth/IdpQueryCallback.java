/*
 * Handles the completion of the OneidProvidersCommand that LoginManager.startIdPQuery sends. A
 * successful request with a parsed response hands the provider list to the IdPQueryListener. Any
 * other outcome cancels the pending logins and reports a login-failed error with the request's own
 * failure as the cause.
 */
package com.telteno.mobile.backend.auth;

import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.backend.oneid.OneidProvidersCommand;
import com.telteno.mobile.backend.oneid.OneidProvidersResponse;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorReporter;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;

import junit.framework.Assert;

/**
 * @category Oneid
 */

final class IdpQueryCallback implements RequestListener {
	final LoginManager loginManager;
	final IdPQueryListener listener;

	/**
	 * @param loginManager
	 *            the loginManager to set
	 * @param listener
	 *            the listener to set
	 */
	IdpQueryCallback(LoginManager loginManager, IdPQueryListener listener) {
		this.loginManager = loginManager;
		this.listener = listener;
	}

	@Override
	public final void onRequestComplete(BackendRequest request) {
		Assert.assertNotNull(request);
		Assert.assertTrue(request instanceof OneidProvidersCommand);
		OneidProvidersResponse response = (OneidProvidersResponse) ((OneidProvidersCommand) request).getResult();
		// Both checks are needed, because a request marked successful but carrying no response is
		// still treated as a failure.
		if (request.isSuccessful() && response != null) {
			listener.onIdPQueryResponse(response.getProviders());
		} else {
			Logger.logError("LoginManager",
					"No response from OneID for IdP -query," + " so cancelling login.");
			loginManager.cancelLogin();
			IOException cause = request.getFailure();
			// The request may record no exception, so a generic one is made to make sure the
			// reporter always gets a cause.
			if (cause == null)
				cause = new IOException("OneID Idp query failed.");
			ErrorReporter.report(ErrorClass.ERROR_CLASS_LOGIN_FAILED, cause);
		}
	}
}
