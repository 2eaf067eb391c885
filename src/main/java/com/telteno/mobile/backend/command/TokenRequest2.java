/*
 * Builds a backend session on an FsioRequestContext that holds the given authorization key, and
 * registers the admin, content, data and ticket base URLs under their scope names. stopRefresher
 * returns the inherited ticket holder as an FsioRequestContext, and release shuts down the request
 * tracker.
 */
package com.telteno.mobile.backend.command;

import com.telteno.mobile.backend.http.BackendSession;

public final class TokenRequest2 extends BackendSession {

    public TokenRequest2(final String adminUrl, final String contentUrl, final String  dataUrl, String ticket, String authorizationKey) {
        super(new FsioRequestContext("", authorizationKey));
        ticketHolder.setUrlPart(ApiScope.ADMIN.getValue(), adminUrl);
        ticketHolder.setUrlPart(ApiScope.CONTENT.getValue(), contentUrl);
        ticketHolder.setUrlPart(ApiScope.DATA.getValue(), dataUrl);
        // Stored as the ticket-scope URL part, which LoginCommand reads as the base of its
        // endpoint.
        ticketHolder.setUrlPart(ApiScope.TICKET.getValue(), ticket);
    }

    @Override
    protected final int getMaxIdleIntervals() {
        return 2;
    }

    public final FsioRequestContext stopRefresher() {
        // Throws ClassCastException if the inherited holder is not an FsioRequestContext.
        return (FsioRequestContext) ticketHolder;
    }

    /**
     * Releases the HTTP client when the application ends.
     */
    public final void release() {
        requestTracker.shutdown();
    }

}
