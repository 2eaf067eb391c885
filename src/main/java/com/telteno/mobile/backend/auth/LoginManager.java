package com.telteno.mobile.backend.auth;

import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.backend.command.StorageUsage;
import com.telteno.mobile.backend.command.TokenRequest2;
import com.telteno.mobile.backend.http.BackendSession;
import com.telteno.mobile.backend.oneid.OneidBackendSession;
import com.telteno.mobile.backend.oneid.OneidProvidersCommand;
import com.telteno.mobile.backend.oneid.OneidUserCommand;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorReporter;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;

/**
 * Abstract login manager, which is the main state machine handling the
 * back-end connection state. DO NOT use directly, use SessionWrapper instead to
 * handle the login aspects of getting data to/from backend.
 */
public abstract class LoginManager {
	/**
	 * Set by ReloginUsersListener before the FSIO login that follows a OneID relogin;
	 * ReloginObserver reads it.
	 */
	protected SessionWrapper sessionWrapper;

	/**
	 * Static and shared by all instances; compared against LoginManagerImpl.reloginAttempts.
	 */
	protected static int maxReloginAttempts = 3;

	protected final Context context;
	protected final OneidBackendSession oneIdManager;
	protected final BackendSession fsioBackend;
	protected LoginListener loginListener;

	/**
	 * Constructor for subclasses.
	 */
	protected LoginManager(Context context, OneidBackendSession oneIdManager, TokenRequest2 fsioBackend) {
		this.context = context;
		this.oneIdManager = oneIdManager;
		this.fsioBackend = fsioBackend;
	}

	/**
	 * Destroy existing login and tokens.
	 */
	public abstract void logout();

	/**
	 * Handle login to the backend.
	 * 
	 * @param listener
	 */
	public abstract void startLogin(LoginListener listener);

	/**
	 * Check whether the subscription is still valid and pass the result to
	 * the request.
	 * 
	 * @param request
	 * @param cause
	 */
	public abstract void sendRequest(SessionCallback request, StorageUsage cause);

	/**
	 * Handle the loss of the FSIO session.
	 * 
	 * @param cause
	 */
	public abstract void handleSessionLost(IOException cause);

	/**
	 * @return true if a login is currently pending 
	 */
	public abstract boolean isLoginOngoing();

	/**
	 * Cancels the login if one was ongoing.
	 */
	public abstract void cancelLogin();

	/**
	 * Check if a login should be done. i.e. if there is no valid session now.
	 * 
	 * @return true if a new login should be started
	 */
	public abstract boolean isLoginNeeded();

	public abstract void startRelogin();

	public abstract void resetTokensAndClientPreferences();

	/**
	 * Query the oneId server for the provider concerned.
	 * 
	 * @param listener
	 */
	public final void startIdPQuery(IdPQueryListener listener) {
		Logger.logDebug("LoginManager", "executeIdPQuery");
		// The provider query identifies this app and operator from resource strings.
		String sebeAppId = context.getString(R.string.ANDROID_ONEID_APP_ID);
		String operatorId = context.getString(R.string.OPERATOR_ID);
		OneidProvidersCommand command = new OneidProvidersCommand(sebeAppId, operatorId);
		// On failure, the callback cancels the login and reports the error instead of calling the
		// listener.
		oneIdManager.sendRequest(command, new IdpQueryCallback(this, listener));
	}

	/**
	 * Query OneID for user information.
	 * 
	 * @param token
	 * @param listener
	 */
	public final void queryUsers(String token, UsersResultListener listener) {
		OneidUserCommand command = new OneidUserCommand(token);
		// The listener always gets a result; on failure the user id is null.
		oneIdManager.sendRequest(command, new UsersQueryCallback(this, listener));
	}

	/**
	 * Continues the first sign-in with a OneID token: queries the OneID user. The listener stores
	 * the user and then completes the FSIO login through SessionWrapper.onLoginCompleted.
	 */
	public final void loginWithToken(String token, UsersResultListener listener) {
		queryUsers(token, listener);
	}

	/**
	 * Drops the OneID and FSIO sessions and the stored login after a failed sign-in.
	 */
	public final void resetSession() {
		resetTokensAndClientPreferences();
	}

	/**
	 * Whether a refused client version may be upgraded in place: only a signed-in user is offered
	 * the upgrade, others get the logout screen.
	 */
	public final boolean canUpgrade() {
		return ClientPreferences.getOneIdToken(context).length() > 0;
	}

	/**
	 * Callers pass a null cause for non-error states such as logout or connection established.
	 * Every broadcast asks for the error to be shown.
	 */
	protected static void broadcastError(Context context, ErrorClass errorClass, IOException cause) {
		Intent intent = new Intent();
		intent.setAction("com.telteno.mobile.sync.ERROR_BROADCAST");
		intent.putExtra(ErrorReporter.EXTRA_ERROR_CLASS, errorClass.name());
		intent.putExtra(ErrorReporter.EXTRA_ERROR_CODE, ErrorReporter
				.classify(cause).name());
		intent.putExtra(ErrorReporter.EXTRA_SHOW_ERROR, true);
		context.sendBroadcast(intent);
	}
}
