/*
 * Carries on a login that LoginManagerImpl.startLogin began by opening an FSIO ticket, and passes
 * the result to whichever LoginListener startLogin stored: the SessionWrapper, or a
 * ReloginObserver after a OneID relogin. On success it resets the shared relogin counter, sets the
 * analytics credentials and broadcasts that the connection is established. On failure, a 401 that
 * maps to a token and ticket mismatch goes to handleSessionLost to start a relogin, and the
 * listener is not told. Other 401s are reported as a lost connection, and every failure that does
 * not take the mismatch path ends with listener.onFailure.
 */
package com.telteno.mobile.backend.auth;

import com.telteno.mobile.analytics.AnalyticsEvent;
import com.telteno.mobile.analytics.OmnitureWrapper;
import com.telteno.mobile.backend.command.ErrorMapper;
import com.telteno.mobile.backend.http.LoginObserver;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorCode;
import com.telteno.mobile.error.ErrorReporter;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;

import junit.framework.Assert;

/**
 * @category FsioBackend
 * @category Oneid
 */

final  class FsioLoginListener implements LoginObserver {
	final LoginManagerImpl loginManager;

	/**
	 * @param loginManager the loginManager to set
	 */
	FsioLoginListener(LoginManagerImpl loginManager) {
		this.loginManager = loginManager;
	}

	@Override
	public final void onLoginSuccess() {
		Logger.logVerbose("LoginManagerImpl", toString() + " - FSIO login succeeded");
		Assert.assertNotNull(loginManager.loginListener);		
		// Resetting the counter here gives the next ticket mismatch the full maxReloginAttempts
		// again.
		LoginManagerImpl.reloginAttempts = 0;
		
		// Continue to session wrapper.
		loginManager.loginListener.onSuccess();
		com.telteno.mobile.analytics.OmnitureWrapper.setCredentials(ClientPreferences
				.getLoginEmail(loginManager.context));
		OmnitureWrapper.trackEvent(AnalyticsEvent.EVENT_LOGIN_SUCCESS);		
		// Transfer connection established event forward.
		LoginManagerImpl.broadcastError(loginManager.context, ErrorClass.ERROR_CLASS_CONNECTION_ESTABLISHED, null);
	}

	@Override
	public final void onLoginFailed(IOException cause, int statusCode) {
		Logger.logVerbose("LoginManagerImpl", toString() + " - FSIO login failed: "
				+ statusCode + ", " + cause.getMessage());

		// Failures that are not 401 skip error reporting and go straight to the listener.
		if (statusCode == 401) {
			// 401 - unauthorized.
			if ((cause instanceof ErrorMapper)
					&& ErrorMapper.mapError((ErrorMapper) cause) == ErrorCode.ERROR_TOKEN_AND_TICKET_NOT_MATCHING) {
				Logger.logWarning("LoginManagerImpl",
						"fsio/sebe ticket expired, error: "
								+ ((ErrorMapper) cause).getContext()
										.getErrorCode());
				++LoginManagerImpl.reloginAttempts;
				loginManager.handleSessionLost(cause);
				// The return keeps loginListener.onFailure from running, since handleSessionLost
				// either starts a relogin or reports the login failure itself.
				return;
			}
			ErrorReporter.report(ErrorClass.ERROR_CLASS_CONNECTION_LOST, cause);
		}
		// Continue to session wrapper. 
		loginManager.loginListener.onFailure(cause, statusCode);
	}
}
