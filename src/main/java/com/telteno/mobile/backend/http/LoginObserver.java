package com.telteno.mobile.backend.http;

import java.io.IOException;

/**
 * A listener that can watch for success of failure of ongoing session login
 * requests.
 */
public interface LoginObserver {

    /**
     * Notifies that the session login process has completed successfully and a
     * session has been established.
     */
    void onLoginSuccess();

    /**
     * Notifies that login has failed.
     *
     * @param statusCode
     *            HTTP status code
     */
    void onLoginFailed(IOException e, int statusCode);
}
