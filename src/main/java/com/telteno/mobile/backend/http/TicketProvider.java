package com.telteno.mobile.backend.http;

/**
 * Provides a session ticket for the backend.
 */
public interface TicketProvider {

    /**
     * Queries a session ticket from the backend.
     *
     * @param urlData
     *            backend location providing information
     * @param httpClient
     *            http client that executes the query
     * @param listener
     *            the listener notified about the result.
     */
    void requestTicket(RequestUrl urlData, HttpClientManager httpClient, TicketListener listener);

    /**
     * Cancels a running ticket request.
     *
     * @param httpClient
     *            the http client that was used to start the request.
     */
    void cancelTicket(HttpClientManager httpClient);

    /**
     * Checks if the provider is active.
     *
     * @return <code>true</code> if provider is active.
     */
    boolean isActive();

}
