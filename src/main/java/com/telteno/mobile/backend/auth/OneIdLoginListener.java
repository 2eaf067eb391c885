/*
 * Observes the OneID relogin that LoginManagerImpl.startRelogin starts. On success it stores the
 * new OneID id and its validTo date as the token expiry, then queries the OneID user through a
 * ReloginUsersListener, which goes on to the FSIO login. On failure the result goes to the
 * manager's current loginListener. Only a 401 also broadcasts a login-failed error with
 * NOT_AUTHORIZED.
 */
package com.telteno.mobile.backend.auth;

import com.telteno.mobile.backend.http.LoginObserver;
import com.telteno.mobile.backend.oneid.OneidBackendException;
import com.telteno.mobile.backend.oneid.OneidError;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.util.Date;

/**
 * Listener used for the OneID relogin.
 */
final class OneIdLoginListener implements LoginObserver {
	final LoginManagerImpl loginManager;

	/**
	 * @param loginManager the loginManager to set
	 */
	OneIdLoginListener(LoginManagerImpl loginManager) {
		this.loginManager = loginManager;
	}

	@Override
	public final void onLoginSuccess() {
		Logger.logVerbose("LoginManagerImpl", toString() + " - OneId login succeeded");
		String oneIdToken = loginManager.oneIdManager.getOneidTicketHolder().getOneidId();
		Date refreshDate = loginManager.oneIdManager.getOneidTicketHolder().getValidTo();
		ClientPreferences.setOneIdToken(loginManager.context, oneIdToken);
		// This expiry is interim: ReloginUsersListener overwrites it with the validTo that the
		// users query returns.
		ClientPreferences.setTokenExpiryDates(loginManager.context, refreshDate);

		// Query OneID User to know valid date of Token.
		loginManager.queryUsers(ClientPreferences.getOneIdToken(loginManager.context),
				new ReloginUsersListener(this));
	}

	@Override
	public final void onLoginFailed(IOException cause, int statusCode) {
		Logger.logWarning("LoginManagerImpl", toString() + " - OneId relogin failed.");	
		// Continue to session wrapper.
		loginManager.loginListener.onFailure(cause, statusCode);
		// Report the error.
		if (statusCode == 401) {
			// The broadcast carries its own NOT_AUTHORIZED exception, not the IOException the
			// listener received.
			LoginManagerImpl.broadcastError(loginManager.context, ErrorClass.ERROR_CLASS_LOGIN_FAILED, new OneidBackendException("OneID relogin failed.", OneidError.NOT_AUTHORIZED));			
		}
	}
}
