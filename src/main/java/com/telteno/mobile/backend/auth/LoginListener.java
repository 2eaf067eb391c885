package com.telteno.mobile.backend.auth;

import java.io.IOException;

/**
 * Observer for login state information from LoginManager.
 */

public interface LoginListener {
	/**
	 * Callback when logged in from LoginManager
	 * 
	 */
	void onSuccess();

	/**
	 * Callback when login fails from LoginManager
	 * 
	 * @param cause
	 * @param statusCode
	 */
	void onFailure(IOException cause, int statusCode);
}
