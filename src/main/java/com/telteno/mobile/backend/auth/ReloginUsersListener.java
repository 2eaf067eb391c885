/*
 * Continues a relogin once the OneID users query has answered. When there is a user id, it stores
 * the id as the user UUID, turns validTo from epoch milliseconds into the token expiry, and stores
 * the username as the login email when one is given. It then starts the FSIO login with a
 * ReloginObserver. A null id, which UsersQueryCallback sends on failure, broadcasts a login-failed
 * error and ends the chain.
 */
package com.telteno.mobile.backend.auth;

import com.telteno.mobile.backend.oneid.OneidBackendException;
import com.telteno.mobile.backend.oneid.OneidError;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.Date;

 final class ReloginUsersListener implements UsersResultListener {
	/**
	 * @param oneIdListener the oneIdListener to set
	 */
	ReloginUsersListener(OneIdLoginListener oneIdListener) {
		this.oneIdListener = oneIdListener;
	}

	final OneIdLoginListener oneIdListener;

	@Override
	public final void onUsersResult(String userId, long validTo, String username) {
		if (userId != null) {
			ClientPreferences.setOneIdUserUuid(userId);
			Date tokenExpiryDate = new Date(validTo);
			ClientPreferences.setTokenExpiryDates(oneIdListener.loginManager.context,
					tokenExpiryDate);
			if (username != null)
				ClientPreferences
						.setLoginEmail(oneIdListener.loginManager.context,
								username);			
			// This must be set before startLogin, because ReloginObserver forwards both success
			// and failure to loginManager.sessionWrapper.
			oneIdListener.loginManager.sessionWrapper = ((SyncApplication)SyncApplication.getAppContext()).getBackendSession();
			oneIdListener.loginManager.startLogin(new ReloginObserver(this));
		} else {
			Logger.logDebug("LoginManagerImpl",
					"Users query after OneID relogin failed.");
			LoginManagerImpl.broadcastError(oneIdListener.loginManager.context,
					ErrorClass.ERROR_CLASS_LOGIN_FAILED,
					new OneidBackendException("Users query failed.",
							OneidError.NO_UUID_FROM_USERS_QUERY));
		}
	}

}
