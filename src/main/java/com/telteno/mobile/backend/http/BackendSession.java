package com.telteno.mobile.backend.http;

import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

/**
 * Backend session handler.
 *
 * A class that manages the session life cycle. Can handle:
 *
 * <ol>
 * <li>Session opening
 * <li>Request sending. Use {@link #sendRequest(BackendRequest, RequestListener)} to send requests.
 * <li>Session closing.
 * </ol>
 */
public class BackendSession implements TicketListener, RequestListener {

    /** the ticket provider. */
    protected TicketProvider ticketProvider;

    /** Session ticket holder. */
    protected final RequestUrl ticketHolder;

    /**
     * Observer that must be notified about session opening (successful and
     * failed).
     */
    protected LoginObserver loginObserver;

    /**
     * Ticket refresher.
     */
    protected TicketRefresher ticketRefresher;

    /** Session callback. */
    private SessionCallback sessionCallback;

    /**
     * Maps each in-flight request to the caller's listener. The session registers itself as the
     * request listener and forwards each completion from this map.
     */
    private final Map pendingRequests;

    /** Count of requests sent since the last ticket refresh */
    protected long requestCount;

    /**
     * Number of idle (zero-request-count) ticket refresher runs that have
     * passed.
     */
    protected int idleIntervals;

    /** HTTP client manager. */
    protected final HttpClientManager requestTracker;

    /**
     * Constructs a new BackendSession with internal initializations.
     *
     * @param ticketData
     *            URL holding the backend end-point location.
     */
    protected BackendSession(RequestUrl ticketData) {
        ticketHolder = ticketData;
        requestTracker = new HttpClientManager();

        sessionCallback = null;
        pendingRequests = new HashMap();
    }

    /**
     * Checks if a session ticket of valid syntax is present in session URL data
     * object and that it is not expired.
     *
     * @return <code>true</code> if a session ticket of valid syntax is present
     *         else <code>false</code>
     */
    public final boolean hasValidTicket() {
        // True only when a non-empty ticket is present and, if it has an expiry, that expiry has
        // not passed.
        boolean validTicket = true;
        if (ticketHolder.hasTicket()) {
            if (ticketHolder.isTicketExpired()) {
                Logger.logDebug("BackendSession", "Ticket has expired");
                validTicket = false;
            }
        } else {
            validTicket = false;
        }
        return validTicket;
    }

    /**
     * Opens the session connection by retrieving a session ticket from the
     * back-end using the provided ticket provider.
     * <p>
     * Notifies the observer upon ready.
     *
     * @param provider
     *            ticket provider object
     * @param observer
     *            observer that must be notified about session opening
     */
    public final void open(TicketProvider provider, LoginObserver observer) {
        // open is allowed only while no unexpired ticket is held.
        Assert.assertFalse("Session already open", hasValidTicket());
        Assert.assertNotNull(provider);
        Assert.assertNotNull(observer);

        // The old refresher is stopped first, so a queued refresh cannot ask the new provider for
        // a ticket.
        if (ticketRefresher != null) {
            stopRefresher();
        }

        Assert.assertNull(ticketRefresher);

        // we might be trying to re-login
        if (ticketProvider != null) {
            // A still-running request from the previous provider is cancelled before the provider
            // is replaced.
            if (ticketProvider.isActive()) {
                Logger.logDebug("BackendSession", "Cancel previous ticket provider.");
                ticketProvider.cancelTicket(requestTracker);
            }

            ticketProvider = null;
        }

        ticketProvider = provider;

        loginObserver = observer;
        // The result comes back through onTicketReady or onTicketFailed, because the session
        // passes itself as the listener.
        ticketProvider.requestTicket(ticketHolder, requestTracker, this);
    }

    /**
     * Cancels a pending login call.
     */
    public final void cancelLogin() {
        Assert.assertNotNull(ticketProvider);
        Assert.assertTrue(ticketProvider.isActive());
        // A login can be cancelled only while no refresher exists, that is, before the first
        // ticket arrived.
        Assert.assertSame(SessionState.LOGIN, getSessionState());
        ticketProvider.cancelTicket(requestTracker);
        ticketProvider = null;
        loginObserver = null;
    }

    /**
     * Returns whether a login is pending at this moment.
     */
    public final boolean isLoginPending() {
        // loginObserver is cleared once login succeeds, fails or is cancelled.
        return loginObserver != null;
    }

    /**
     * Closes the session connection and stop the ticket refresher handler.
     */
    public final void close() {
        Assert.assertNull("Closing session with ongoing login", loginObserver);
        // close requires that no login is pending and every sent request has completed or been
        // cancelled.
        Assert.assertEquals("Closing session with ongoing requests", 0, pendingRequests.size());

        // Stop any logins
        if (ticketProvider != null && ticketProvider.isActive()) {
            ticketProvider.cancelTicket(requestTracker);
        }
        ticketProvider = null;

        // Stop the Expire handler
        if (ticketRefresher != null) {
            Logger.logDebug("BackendSession", "refresh handler stop");
            // removeCallbacks drops a queued refresh. The stopped flag makes a run that still
            // happens fail its assertion.
            ticketRefresher.handler.removeCallbacks(ticketRefresher);
            ticketRefresher.stopped = true;
            ticketRefresher = null;
        }

        // Clear the ticket
        ticketHolder.clearTicket();

        requestTracker.shutdown();
    }

    /**
     * Launches a request. The
     * {@link RequestListener#onRequestComplete(BackendRequest)} method of the
     * provided <code>listener</code> parameter is called when the request is
     * done.
     *
     * @param request
     *            the request
     * @param listener
     *            the listener to be notified of request execution completion
     */
    public final void sendRequest(BackendRequest request, RequestListener listener) {
        Assert.assertNotNull(request);
        Assert.assertNotNull(listener);
        // Counts requests since the last ticket. onTicketReady uses the count to detect idle
        // intervals.
        requestCount++;

        request.start(ticketHolder, requestTracker, this);
        pendingRequests.put(request, listener);
    }

    /**
     * Cancels a request.
     *
     * @param request
     *            request to cancel
     * @see #sendRequest(BackendRequest, RequestListener)
     */
    public final void cancelRequest(BackendRequest request) {
        Assert.assertNotNull(request);
        Assert.assertNotNull(requestTracker);

        // An unknown request only triggers a warning, and cancelling still proceeds.
        if (!pendingRequests.containsKey(request)) {
            Logger.logWarning("BackendSession", "Cancelling nonexistent request.");
        }

        request.cancel(requestTracker);
        // Removing the entry means the caller's listener is never notified for this request.
        pendingRequests.remove(request);
    }

    /**
     * Invalidates the session ticket and stops the ticket refresher.
     */
    public final void invalidateTicket() {
        Logger.logDebug("BackendSession", "invalidate ticket, mTicketRefresher: " + ticketRefresher
                + ", mLoginObserver: " + loginObserver);
        ticketHolder.clearTicket();
        stopRefresher();

        // clear all states
        requestCount = 0;
        idleIntervals = 0;
    }

    private void stopRefresher() {
        if (ticketRefresher != null) {
            Logger.logDebug("BackendSession", "refresh handler stop");
            ticketRefresher.handler.removeCallbacks(ticketRefresher);
            ticketRefresher.stopped = true;
            ticketRefresher = null;
        }
    }

    @Override
    public void onTicketReady(String ticket, int lifeTimeSeconds) {
        // Turns the lifetime into an absolute expiry in epoch seconds. Example: now 1,000,000 plus
        // 85,800 gives 1,085,800.
        long ticketExpiryTStamp = (System.currentTimeMillis() / 1000) + lifeTimeSeconds;
        Logger.logVerbose("BackendSession", "Ticket will expire at: " + ticketExpiryTStamp);
        ticketHolder.setTicket(ticket, ticketExpiryTStamp);

        SessionState sessionState = getSessionState();
        Logger.logDebug("BackendSession", "ticketReady, reason: " + sessionState.toString());
        // LOGIN means no refresher exists yet, so the first ticket after open creates one below.
        if (sessionState == SessionState.LOGIN) {
            if (loginObserver == null) {
                Logger.logDebug("BackendSession", "ticketReady, observer is null");
            } else {
                loginObserver.onLoginSuccess();
                loginObserver = null;
            }

            ticketRefresher = new TicketRefresher(this);
        } else if (sessionState == SessionState.ONEID_RELOGIN) {
            if (loginObserver == null) {
                Logger.logDebug("BackendSession",
                        "ticketReady for ONEID_RELOGIN, observer is null");
            } else {
                loginObserver.onLoginSuccess();
                loginObserver = null;
            }
        }

        if (loginObserver != null) {
            Logger.logWarning("BackendSession", "ticketReady, mLoginObserver: " + loginObserver);
        }

        boolean shouldContinue = true;

        Logger.logVerbose("BackendSession", "requestCount: " + requestCount + ", idleIntervals: "
                + idleIntervals);
        // No requests since the last ticket counts as one idle interval. With a limit of 3, the
        // third idle ticket in a row ends the session.
        if (requestCount == 0) {
            idleIntervals++;

            if (idleIntervals >= getMaxIdleIntervals()) {
                idleIntervals = 0;

                // too many idle intervals: end the session
                shouldContinue = false;
            }
        }

        if (shouldContinue) {
            // Starts a new counting interval for the next ticket.
            requestCount = 0;

            // Converts seconds to milliseconds. Example: 85,800 s gives a delay of 85,800,000 ms.
            long delay = lifeTimeSeconds * 1000L;

            Logger.logDebug("BackendSession", "refresh start: " + delay);
            ticketRefresher.handler.postDelayed(ticketRefresher, delay);
        } else {
            Logger.logDebug("BackendSession",
                    "stopping the ticket refresher and closing the session");

            // Clears the ticket and the refresher, so only a new open obtains another ticket.
            invalidateTicket();
        }
    }

    @Override
    public final void onTicketFailed(IOException exception, int statusCode) {
        SessionState sessionState = getSessionState();
        Logger.logDebug("BackendSession", "ticketFailed " + statusCode + ", reason: "
                + sessionState.toString());
        // Login failures go to the observer, while refresh failures stop the refresher. No retry
        // is scheduled here.
        if (sessionState == SessionState.LOGIN || sessionState == SessionState.ONEID_RELOGIN) {
            if (loginObserver != null) {
                loginObserver.onLoginFailed(exception, statusCode);
                loginObserver = null;
            } else {
                Logger.logDebug("BackendSession", "Login failed but no observer to notify about it.");
            }
        } else {
            stopRefresher();

            if (sessionCallback != null) {
                SessionCallback cb = sessionCallback;
            }
        }

        if (loginObserver != null) {
            Logger.logWarning("BackendSession", "ticketFailed, mLoginObserver: " + loginObserver);
        }
    }

    /**
     * Get the session state
     *
     * @return the session state
     */
    protected SessionState getSessionState() {
        // REFRESH exactly when a refresher exists; the base class never reports ONEID_RELOGIN.
        return ticketRefresher != null ? SessionState.REFRESH : SessionState.LOGIN;
    }

    @Override
    public final void onRequestComplete(BackendRequest request) {
        // Every completion must match a sendRequest entry, and cancelled requests were already
        // removed.
        Assert.assertTrue(pendingRequests.containsKey(request));
        RequestListener listener = (RequestListener)pendingRequests.remove(request);
        listener.onRequestComplete(request);
    }

    /**
     * Get the maximum number of idle intervals before the session is ended.
     *
     * @return the maximum number of idle intervals.
     */
    protected int getMaxIdleIntervals() {
        // The default never ends a session for idleness. Override this to set a lower limit.
        return Integer.MAX_VALUE;
    }
}
