package com.telteno.mobile.backend.http;

import java.io.IOException;

/**
 * Callback interface for notifying about Ticket Providing.
 */
public interface TicketListener {

    /**
     * Notifies when ticket request has succeeded.
     *
     * @param ticket
     *            the ticket string
     * @param lifeTimeSeconds
     *            ticket life time in seconds.
     */
    void onTicketReady(String ticket, int lifeTimeSeconds);

    /**
     * Notifies that ticket request has failed.
     *
     * @param exception
     *            indicates the reason for failure.
     * @param statusCode
     *            HTTP status code
     */
    void onTicketFailed(IOException exception, int statusCode);
}
