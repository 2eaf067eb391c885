package com.telteno.mobile.backend.http;

import java.io.IOException;

/**
 * Failure reported by the backend or found in its response.
 */
public class BackendException extends IOException {

    public BackendException(String message) {
        super(message);
    }
}
