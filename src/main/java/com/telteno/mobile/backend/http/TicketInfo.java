package com.telteno.mobile.backend.http;

/**
 * Ticket information.
 */
public class TicketInfo {

    /**
     * A duration in seconds, not a timestamp. BasicTicketProvider subtracts its refresh buffer
     * from this value.
     */
    protected final int expiresIn;
    protected final String ticket;

    /**
     * Constructs a new TicketInfo object with the specified parameter values.
     *
     * @param expiresIn
     *            the ticket expiry time in seconds.
     * @param ticket
     *            the parsed ticket string
     */
    protected TicketInfo(int expiresIn, String ticket) {
        // The values are stored as given, with no check on sign or null.
        this.expiresIn = expiresIn;
        this.ticket = ticket;
    }

    /**
     * Get the expires in value.
     *
     * @return the expires in value. Note that the value returned here is
     *         <b>not</b> the expiry timestamp but expires in duration.
     */
    public final int getExpiresIn() {
        return expiresIn;
    }

    /**
     * Get the parsed ticket string.
     *
     * @return the parsed ticket string.
     */
    public final String getTicket() {
        return ticket;
    }
}
