package com.telteno.mobile.backend.auth;

import com.telteno.mobile.error.ErrorClass;

import java.io.IOException;

/**
 * Observer for the FSIO login after a OneID relogin.
 * Forwards results to the session wrapper.
 */
final class ReloginObserver implements LoginListener {
	final ReloginUsersListener usersListener;

	/**
	 * @param usersListener the usersListener to set
	 */
	ReloginObserver(ReloginUsersListener usersListener) {
		this.usersListener = usersListener;
	}

	@Override
	public final void onSuccess() {
		// Continue to session wrapper
		usersListener.oneIdListener.loginManager.sessionWrapper.onSuccess();
		// Send error report to release error situation in error reporter.
		LoginManagerImpl.broadcastError(usersListener.oneIdListener.loginManager.context,
				ErrorClass.ERROR_CLASS_CONNECTION_ESTABLISHED,
				null);
	}

	@Override
	public final void onFailure(IOException cause, int statusCode) {
		// Continue to session wrapper
		usersListener.oneIdListener.loginManager.sessionWrapper.onFailure(cause, statusCode);
		// Report the failed login.
		LoginManagerImpl.broadcastError(usersListener.oneIdListener.loginManager.context,
				ErrorClass.ERROR_CLASS_LOGIN_FAILED, cause);
	}
}
