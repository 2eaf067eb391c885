package com.telteno.mobile.sync;

/**
 * Used for an activity to notify of activation or authentication
 * events.
 */
public interface AuthCallback {
	
	/**
	 * Called when the login sequence has been completed.
	 */
	public void onLoginFinished();

	/**
	 * Used to get the token that authenticates the user with the service.
	 */
	public void onTokenReceived(String token);
	
}
