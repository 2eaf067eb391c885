package com.telteno.mobile.backend.http;

/**
 * Listener told when a request sent through a session has completed, failed or been parsed.
 */
public interface RequestListener {

    /**
     * Called once the request is done; check {@link BackendRequest#isSuccessful()}.
     */
    void onRequestComplete(BackendRequest request);
}
