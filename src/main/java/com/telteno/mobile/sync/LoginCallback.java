/*
 * Handles the account lookup that ends a login. A null key reports a failure. A key unlike the
 * stored one logs the backend out and reports an invalid-user failure. Otherwise the key, expiry
 * and email are saved before the login manager is told.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.auth.UsersResultListener;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.util.Date;

final class LoginCallback implements UsersResultListener {
	
	final OperatorLoginActivity activity;
	
	LoginCallback(final OperatorLoginActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onUsersResult(final String accountKey, final long tokenExpiry, final String email) {
		
		if (accountKey != null) {
			final String oldAccountKey = ClientPreferences.getOneIdUserUuid();
			// Example: an empty stored key accepts any incoming key; a stored key equal to the
			// incoming one only refreshes expiry and email; a different stored key is rejected and
			// left unchanged.
			if (oldAccountKey.length() > 0 && !oldAccountKey.equals(accountKey)) {
				((SyncApplication)SyncApplication.getAppContext()).getBackendClient().logout();
				OperatorLoginActivity.reportLoginFailure(new SyncErrorException("Not the same user as before. Only one user is supported per installation.", SyncErrorType.INVALID_USER));
			} else {
				ClientPreferences.setOneIdUserUuid(accountKey);
				
				// Date(long) reads tokenExpiry as milliseconds since the epoch.
				final Date tokenExpiryDate = new Date(tokenExpiry);
			
				ClientPreferences.setTokenExpiryDates(activity, tokenExpiryDate);
				
				if (email != null) {
					ClientPreferences.setLoginEmail(activity, email);
				}
				activity.loginManager.onLoginCompleted(activity);
			}
		} else {
			OperatorLoginActivity.reportLoginFailure(null);
		}
	
	}
}
