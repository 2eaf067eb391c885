package com.telteno.mobile.backend.http;

import junit.framework.Assert;

/**
 * Base URL information holder class.
 * <p>
 * Can provide the full request URL and may also hold a session ticket.
 */
public class RequestUrl {

    private final String originalUrl;
    /**
     * There are four slots, and only slot 0 is filled by the constructor; the others stay null
     * until setUrlPart.
     */
    private final String[] urlParts = new String[4];
    private String ticket;
    private long ticketExpiry;

    /**
     * Creates a new empty <code>RequestUrl</code> object.
     *
     * @param url
     *            URL string
     */
    public RequestUrl(String url) {
        Assert.assertNotNull(url);
        this.originalUrl = null;
        this.ticketExpiry = 0;

        urlParts[0] = url;
    }

    /**
     * Sets the session ticket that will be included in session URL
     * information. The ticket must fulfill a basic sanity check before being
     * included in the URL information.
     *
     * @param sessionTicket
     *            session ticket, non-empty string
     * @param expiresInSec
     *            expiry time of the ticket in seconds, not negative
     */
    public final void setTicket(String sessionTicket, long expiresInSec) {
        Assert.assertNotNull(sessionTicket);
        Assert.assertTrue(sessionTicket.length() > 0);
        Assert.assertTrue(expiresInSec >= 0);

        this.ticket = sessionTicket;
        // Stored as given and compared against epoch seconds in isTicketExpired. BackendSession
        // passes an absolute timestamp here, not a lifetime.
        this.ticketExpiry = expiresInSec;
    }

    /**
     * Returns the session ticket.
     *
     * @return session ticket
     */
    public final String getTicket() {
        // Fails if no ticket was ever set. After clearTicket it returns "".
        Assert.assertNotNull(ticket);
        return ticket;
    }

    /**
     * Checks if a session ticket of valid syntax is present in the URL data
     * object.
     *
     * @return <code>true</code> if a session ticket of valid syntax is present
     *         in the URL data object <code>false</code> otherwise.
     */
    protected final boolean hasTicket() {
        // clearTicket leaves "", so this is false after clearing even though ticket is no longer
        // null.
        return ticket != null && ticket.length() > 0;
    }

    /**
     * Checks if the ticket is expired. If the ticket lacks an expiry time this
     * method returns <code>false</code>.
     *
     * @return <code>true</code> if ticket was given an expiry and that
     *         expiration has passed <code>false</code> otherwise.
     */
    protected final boolean isTicketExpired() {
        // 0 means no expiry. The check is in epoch seconds: with ticketExpiry 1000, the ticket
        // counts as expired once the clock reaches second 1000.
        return ticketExpiry != 0 && ((System.currentTimeMillis() / 1000) >= ticketExpiry);
    }

    /**
     * Gets rid of any ticket that might have been set into the URL.
     */
    protected final void clearTicket() {
        this.ticket = "";
        this.ticketExpiry = 0;
    }

    /**
     * Sets a URL part.
     *
     * @param index
     *            0=base URL
     * @param string
     *            URL part to replace current URL part
     */
    public final void setUrlPart(int index, String string) {
        // Index must be 0..3, or the array access throws.
        urlParts[index] = string;
    }

    /**
     * Gets a URL part.
     *
     * @param index
     *            0=base URL
     * @return URL part
     */
    public final String getUrlPart(int index) {
        return urlParts[index];
    }

    /**
     * Returns the base URL.
     *
     * @return base URL
     */
    public final String getBaseUrl() {
        // Concatenation never returns null: a null part 0 comes back as the text "null".
        return ("" + urlParts[0]);
    }
}
