/*
 * Runnable that BackendSession posts after each ticket is ready. When run, it asks the session's
 * ticket provider for a new ticket, and the provider reports back to the session's onTicketReady
 * or onTicketFailed. The session stops it by removing its callbacks and setting stopped.
 */
package com.telteno.mobile.backend.http;

import android.os.Handler;

import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

/**
 * Session refresher handler.
 */
final class TicketRefresher implements Runnable {

    final BackendSession session;
    final Handler handler;
    
    boolean stopped;

    /**
     * Constructs a new TicketRefresher with internal initializations.
     *
     * @param session
     *            the session whose ticket is refreshed.
     */
    TicketRefresher(BackendSession session) {
        this.session = session;
        Logger.logDebug("BackendSession", "refresh construct");
        // An Android Handler created here is bound to the constructing thread's looper, so run
        // executes on that thread.
        handler = new Handler();
    }

    @Override
    public final void run() {
        Logger.logDebug("BackendSession", "refresh handler run, stopped: " + stopped);
        Assert.assertFalse(stopped);
        Assert.assertNotNull(session.ticketRefresher);
        Assert.assertNotNull(session.ticketProvider);
        
        if(session.ticketProvider.isActive()){
            Logger.logWarning("BackendSession", "ticket provider running");
        } else {
            session.ticketProvider.requestTicket(session.ticketHolder, session.requestTracker, session);
        }
    }
}
