package com.telteno.mobile.backend.oneid;

import com.telteno.mobile.backend.http.BasicTicketProvider;
import com.telteno.mobile.backend.http.HttpClientManager;
import com.telteno.mobile.backend.http.RequestUrl;
import com.telteno.mobile.backend.http.TicketListener;

import java.util.Date;

import junit.framework.Assert;

/**
 * Ticket provider that acquires a ticket by a OneID relogin with a token.
 */
public final class OneidLoginSession extends BasicTicketProvider {

	private String loginToken;

	public OneidLoginSession() {
		super((byte) 0);
	}

	/**
	 * Returns expiry date of the authentication.
	 *
	 * @return Expiry date of the authentication.
	 */
	public final Date getAuthenticationExpiry() {
		// The cast assumes the active request is the OneidReloginCommand started by
		// loginWithToken, with its result already set.
		Assert.assertNotNull(activeRequest);
		return ((OneidLoginResult) activeRequest.getResult()).getExpiry();
	}

	@Override
	public final void requestTicket(RequestUrl requestUrl, HttpClientManager client, TicketListener listener) {
		Assert.assertNotNull(requestUrl);
		Assert.assertNotNull(client);
		Assert.assertNotNull(listener);
		// The current ticket is reused as the relogin token, so a ticket must already exist.
		Assert.assertNotNull(requestUrl.getTicket());
		loginWithToken(requestUrl.getTicket(), requestUrl, client, listener);
	}

	/**
	 * Performs a login with the given token to acquire a new ticket.
	 *
	 * @param loginToken Login token.
	 * @param url Request URL.
	 * @param client Request client.
	 * @param listener Progress listener.
	 */
	public final void loginWithToken(String loginToken, RequestUrl url, HttpClientManager client, TicketListener listener) {
		Assert.assertNotNull(loginToken);
		Assert.assertNotNull(url);
		Assert.assertNotNull(client);
		Assert.assertNotNull(listener);
		this.loginToken = loginToken;
		// A new command is built for every login attempt.
		OneidReloginCommand opLogin = new OneidReloginCommand(loginToken);

		startRequest(opLogin, url, client, listener);
	}
}
