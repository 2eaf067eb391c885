package com.telteno.mobile.backend.auth;

import android.content.Context;

import com.telteno.mobile.backend.command.ErrorMapper;
import com.telteno.mobile.backend.command.StorageUsage;
import com.telteno.mobile.backend.command.TicketProvider;
import com.telteno.mobile.backend.command.TokenRequest2;
import com.telteno.mobile.backend.oneid.OneidBackendSession;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorReporter;
import com.telteno.mobile.sync.FilterConfiguration;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.util.Date;

/**
 * Login manager, which is the main state machine handling the back-end
 * connection state. DO NOT use directly, use SessionWrapper instead to handle
 * the login aspects of getting data to/from backend.
 */

public final class LoginManagerImpl extends LoginManager {

	private final FsioLoginListener fsioLoginListener = new FsioLoginListener(this);
	private final OneIdLoginListener oneIdLoginListener = new OneIdLoginListener(this);
	/**
	 * Static, so it is shared across instances. FsioLoginListener also increments it; it is reset
	 * on FSIO success, when the maximum is reached, and on a non-ErrorMapper session loss.
	 */
	static int reloginAttempts = 0;

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param oneIdManager
	 * @param fsioBackendManager
	 */
	public LoginManagerImpl(Context context, OneidBackendSession oneIdManager,
			TokenRequest2 fsioBackendManager) {
		super(context, oneIdManager, fsioBackendManager);

		// Set the correct OneID backend line to use for all requests.
		ClientPreferences.markOneId3InUse();
		// Make sure no token refresh is run.
		fsioBackendManager.stopRefresher().shutdown();
	}

	@Override
	public final void logout() {
		FilterConfiguration.resetFilters();
		resetTokensAndClientPreferences();
		// User action logouts shall always reach the user level.
		broadcastError(context, ErrorClass.ERROR_CLASS_LOGOUT, null);
	}

	@Override
	public final void startLogin(LoginListener targetListener) {
		Logger.logVerbose("LoginManagerImpl", "login");

		// Replaces any previous listener; only the latest caller gets the result.
		loginListener = targetListener;
		String oneIdToken = ClientPreferences.getOneIdToken(context);

		// Invalidate the old ticket and log in to FSIO
		Logger.logDebug("LoginManagerImpl", "fsioLogin");

		fsioBackend.invalidateTicket();
		TicketProvider requestTicket = new TicketProvider(oneIdToken);
		fsioBackend.open(requestTicket, fsioLoginListener);
	}

	@Override
	public final boolean isLoginOngoing() {
		Logger.logVerbose("LoginManagerImpl",
				"fsio login ongoing:" + fsioBackend.isLoginPending()
						+ ", oneid login ongoing:" + oneIdManager.isLoginPending());
		// Counts as ongoing while either the OneID or the FSIO login is pending.
		return oneIdManager.isLoginPending() || fsioBackend.isLoginPending();
	}

	@Override
	public final void cancelLogin() {
		Logger.logVerbose("LoginManagerImpl", "cancelLogin");
		if (fsioBackend.isLoginPending())
			fsioBackend.cancelLogin();
		if (oneIdManager.isLoginPending())
			oneIdManager.cancelLogin();
	}

	@Override
	public final boolean isLoginNeeded() {
		boolean result = false;

		String oneIdToken = ClientPreferences.getOneIdToken(context);
		// A login is needed when there is no stored token or no valid FSIO ticket.
		if (oneIdToken == null || oneIdToken.length() <= 0
				|| !fsioBackend.hasValidTicket())
			result = true; // A login() should be executed
		else { // A valid ticket exists.
			// And check whether or not a Refresh token should be got & stored.
			Date refreshDate = ClientPreferences.getTokenRefreshDate(context);
			String refreshToken = ClientPreferences.getOneIdToken(context);
			Date now = new Date();
			// A refresh date equal to now counts as past. This branch has side effects: the ticket
			// is dropped and a OneID relogin starts.
			if (!refreshDate.after(now)) { // Refresh date is in the past.
				Logger.logDebug("LoginManagerImpl",
						"Oneid token past refresh date: " + refreshDate);
				fsioBackend.invalidateTicket();
				startRelogin();
				result = true;
			}
		}
		Logger.logDebug("LoginManagerImpl", "isLoginNeeded: " + result);
		return result;
	}

	@Override
	public final void handleSessionLost(IOException cause) {
		// cause must be non-null here.
		Logger.logError("LoginManagerImpl", toString() + " fsioSessionLost: " + cause.getMessage());
		fsioBackend.invalidateTicket();
		// Check for relogin.
		if (cause instanceof ErrorMapper) {
			// FsioLoginListener increments the counter before calling this method. Starting from
			// 0, the first mismatch makes it 1, then 2 here; the second makes it 3, and 3 > 3 is
			// false, so the error is reported.
			if (maxReloginAttempts > reloginAttempts) {
				Logger.logError("LoginManagerImpl",
						"FSIO login failed due to 104, trying re-login.");
				reloginAttempts++;
				startRelogin();
			} else {
				// Max relogin attempts passed, report error.
				reloginAttempts = 0;
				ErrorReporter.report(
						ErrorClass.ERROR_CLASS_LOGIN_FAILED, cause);
			}
		} else {
			Logger.logError("LoginManagerImpl",
					"FSIO session lost, logging out.");
			reloginAttempts = 0;
			// Logs out before notifying. loginListener is set only by startLogin, so this path
			// expects a login to have been started.
			logout();
			// Inform last observer.
			loginListener.onFailure(cause, 0);
		}
	}

	@Override
	public final void startRelogin() {
		Logger.logDebug("LoginManagerImpl", "startRelogin");

		// Make sure that OneID api call is not started twice.
		if (!oneIdManager.isLoginPending()) {
			// start Relogin to OneId
			oneIdManager.login(ClientPreferences.getOneIdToken(context), oneIdLoginListener);
		}
	}

	@Override
	public final void sendRequest(SessionCallback request,
			StorageUsage cause) {
		Date subscriptionEnd = cause.getSubscriptionEnd();
		// Set valid if: not subscription end date provided,
		// or if valid date is in future
		// Get current server time / date
		Date serverTime = new Date(cause.getServerTime());
		if (subscriptionEnd != null && subscriptionEnd.before(serverTime)) {
			Logger.logDebug("LoginManagerImpl",
					"executeSubscriptionValidityCheck - RETURNS FALSE - EXPIRED.");
			request.onSubscriptionChecked(false);
		} else { // Either STS expire date is in the future or not given.
			Logger.logDebug("LoginManagerImpl",
					"executeSubscriptionValidityCheck - RETURNS TRUE - NOT EXPIRED.");
			request.onSubscriptionChecked(true);
		}
	}

	@Override
	public final void resetTokensAndClientPreferences() {
		Logger.logDebug("LoginManagerImpl",
		"resetTokensAndAllClientPreferences()");

		// Login preferences and email are cleared before both tickets are invalidated.
		ClientPreferences.clearLogin(context);
		// remove email
		ClientPreferences.setLoginEmail(context, "");

		oneIdManager.invalidateTicket();
		fsioBackend.invalidateTicket();
	}
}
