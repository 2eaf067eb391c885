package com.telteno.mobile.backend.http;

/**
 * The response body could not be parsed. The message carries the raw body.
 */
public class ResponseParseException extends BackendException {

    public ResponseParseException(String message, Exception cause, String body) {
        super(message + ": " + body);
        initCause(cause);
    }
}
