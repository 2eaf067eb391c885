package com.telteno.mobile.backend.auth;

/**
 * Told the result of a subscription validity check.
 */
public interface SessionCallback extends com.telteno.mobile.backend.http.SessionCallback {

    void onSubscriptionChecked(boolean valid);
}
