package com.telteno.mobile.backend.oneid;

import com.telteno.mobile.backend.http.BackendSession;
import com.telteno.mobile.backend.http.LoginObserver;
import com.telteno.mobile.backend.http.SessionState;
import com.telteno.mobile.sync.util.Logger;

import java.util.Date;

import junit.framework.Assert;

/**
 * Session used with OneID backend. The ticket is acquired by logging in with a
 * OneID token.
 */
public final class OneidBackendSession extends BackendSession {

    /**
     * Constructs a new OneID session.
     *
     * @param customerId ID of the customer.
     */
    public OneidBackendSession(String customerId) {
        // getOneidTicketHolder casts ticketHolder back to this OneidTicketHolder type.
        super(new OneidTicketHolder(customerId, "customer-identifier"));
    }

    public final OneidTicketHolder getOneidTicketHolder() {
        Assert.assertNotNull(ticketHolder);
        return (OneidTicketHolder) ticketHolder;
    }

    /**
     * Initiates login.
     *
     * @param token Login token.
     * @param observer Observer to notify when the ticket is available.
     */
    public final void login(String token, LoginObserver observer) {
        Assert.assertNotNull(token);
        Assert.assertNotNull(observer);
        
        // The provider is created on the first login and reused by later logins.
        if (ticketProvider == null)
            ticketProvider = new OneidLoginSession();

        // The observer is stored before the request starts, so it is in place when the ticket
        // callback arrives.
        loginObserver = observer;
        ((OneidLoginSession) ticketProvider).loginWithToken(token, ticketHolder, requestTracker, this);
    }

    /**
     * Returns the OneID version of the session state: replace REFRESH with ONEID_RELOGIN to activate
     * OneID refresh.
     *
     * @return Current session state.
     */
    @Override
    protected final SessionState getSessionState() {
        SessionState state = super.getSessionState();
        // Only REFRESH is remapped; every other state passes through unchanged.
        return SessionState.REFRESH == state ? SessionState.ONEID_RELOGIN : state;
    }
    
    @Override
    public final void onTicketReady(String token, int expiresIn) {
    	Logger.logDebug("OneidBackendSession", "ticketReady");
        // The expiry is set on the holder before the base class handles the ticket. The cast
        // assumes the provider's active request holds an OneidLoginResult.
        Date tokenExpiry = ((OneidLoginSession) ticketProvider).getAuthenticationExpiry();
        ((OneidTicketHolder) ticketHolder).setExpiry(tokenExpiry);
        super.onTicketReady(token, expiresIn);
    }
}
