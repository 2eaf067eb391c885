/*
 * Request lifecycle: not started, ongoing, then completed or cancelled.
 */
package com.telteno.mobile.backend.http;

public enum RequestState {
    NOT_STARTED, ONGOING, COMPLETED, CANCELLED
}
