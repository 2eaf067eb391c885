/*
 * Base for throttled sync classes: keeps the session used to send requests, a Handler for delayed
 * retries and the interval check isResyncDue.
 */
package com.telteno.mobile.sync;

import android.os.Handler;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.sync.util.Logger;

/**
 * Throttling implementation for datamodel synchronisation
 */
public abstract class ThrottledSyncBase {

    private static final String TAG = ThrottledSyncBase.class.getSimpleName();

    protected final Handler handler;
    protected final SessionWrapper store;

    protected ThrottledSyncBase(SessionWrapper store) {
        this.store = store;
        // new Handler() binds to the calling thread's Looper, so subclasses must be built on such
        // a thread.
        handler = new Handler();
    }

    public static boolean isResyncDue(long currentTime, long attemptTime, long successTime, long minIntervalMs) {
        long lastTime = Math.max(attemptTime, successTime);
        long diff = currentTime - lastTime;
        // Due once minIntervalMs has passed since the later of the two stamps: attempt 1000,
        // success 1500 and interval 500 are due from 2000 on.
        if (currentTime >= lastTime + minIntervalMs) {
            Logger.logDebug(TAG, "resync needed, ms since last: " + diff);
            return true;
        }
        return false;
    }
}
