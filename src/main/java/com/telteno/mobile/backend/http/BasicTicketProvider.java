/*
 * Obtains a session ticket through one Command request and reports the result to a TicketListener.
 * startRequest stores the command, sets its timeout, starts it with this object as the completion
 * listener and then stores the ticket listener. onRequestComplete turns the result into a refresh
 * delay or a failure callback, then clears activeRequest, the field that isActive and cancelTicket
 * test. Calling startRequest while a command is still active fails an assertion.
 */
package com.telteno.mobile.backend.http;

import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

/**
 * Ticket provider acquiring an authentication ticket from the backend with a
 * single request.
 */
public abstract class BasicTicketProvider implements TicketProvider, RequestListener {

    /**
     * Set to 86400 seconds in the constructor and passed to the command as its timeout in
     * startRequest.
     */
    private final int ticketLifetime; // 1 day in seconds

    protected Command activeRequest;

    protected TicketListener listener;
    /**
     * Set to 600 seconds and subtracted from a ticket's expiresIn, so the next refresh is
     * scheduled before the ticket expires.
     */
    private final int refreshBuffer;

    /**
     * Create a new ticket provider.
     */
    protected BasicTicketProvider() {
        Assert.assertTrue(true);
        Assert.assertTrue(true);
        Assert.assertTrue(true);
        
        this.ticketLifetime = 60 * 60 * 24;
        this.refreshBuffer = 10 * 60;
    }

    /**
     * The marker argument is ignored; this only runs the no-argument constructor.
     */
    public BasicTicketProvider(byte marker) {
        this();
    }
    
    public final void startRequest(Command command, RequestUrl ticketData,
            HttpClientManager httpClient, final TicketListener listener) {

        Assert.assertNotNull(command);
        Assert.assertNotNull(ticketData);
        Assert.assertNotNull(httpClient);
        Assert.assertFalse("TicketProvider already running", isActive());

        activeRequest = command;
        activeRequest.setTimeout(ticketLifetime);
        activeRequest.start(ticketData, httpClient, this);

        this.listener = listener;
    }

    @Override
    public final void cancelTicket(HttpClientManager httpClient) {
        if (isActive() && activeRequest != null) {
            activeRequest.cancel(httpClient);
            activeRequest = null;
        }
    }

    @Override
    public final boolean isActive() {
        return activeRequest != null;
    }

    @Override
    public void onRequestComplete(BackendRequest request) {
    	Assert.assertSame(activeRequest, request);

        if (activeRequest.isSuccessful()) {
            TicketInfo ticketData = activeRequest.getResult();

            // Example: expiresIn 3600 gives 3000 s. expiresIn 300 gives -300, which falls back to
            // 150.
            int tmpRefreshBuffer = ticketData.getExpiresIn() - this.refreshBuffer;
            if (tmpRefreshBuffer < 0) {
                // The ticket expires sooner than the refresh buffer.
                // Default to half of the ticket's lifetime.
                Logger.logDebug("BasicTicketProvider",
                        "Too long refresh buffer, result: " + tmpRefreshBuffer);

                tmpRefreshBuffer = ticketData.getExpiresIn() / 2;
            }

            // The value passed as the lifetime is the shortened refresh delay, not the full
            // expiresIn. BackendSession uses it both for the stored expiry timestamp and as the
            // delay before the next refresh.
            listener.onTicketReady(ticketData.getTicket(), tmpRefreshBuffer);
        }
        else {
            listener.onTicketFailed(
                    activeRequest.getFailure(), activeRequest.getStatusCode());
        }


        // Cleared after the listener is notified, so isActive returns false afterwards and a later
        // refresh can start a new request.
        activeRequest = null;
    }

}
