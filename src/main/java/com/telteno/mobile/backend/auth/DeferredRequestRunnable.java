package com.telteno.mobile.backend.auth;

/**
 * Sends again the requests that SessionWrapper held back while no OneID token was stored.
 */
final class DeferredRequestRunnable implements Runnable {

    final SessionWrapper wrapper;

    DeferredRequestRunnable(SessionWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public final void run() {
        wrapper.sendDeferredRequests();
    }
}
