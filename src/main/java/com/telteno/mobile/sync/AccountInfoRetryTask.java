/*
 * Deferred refresh posted by AccountInfoRetriever; run() calls refresh() before clearing the
 * owner's scheduledRetry, so the refresh made here cannot post another task.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.util.Logger;

final class AccountInfoRetryTask implements Runnable
{
    final AccountInfoRetriever owner;
    /**
     * Time the task was posted; only logged.
     */
    final long scheduledAt;

    AccountInfoRetryTask(AccountInfoRetriever owner, long scheduledAt) {
        this.owner = owner;
        this.scheduledAt = scheduledAt;
    }

    /**
     * Tries to run sync again after interval is over.
     */
    @Override
    public final void run() {
        Logger.logDebug(AccountInfoRetriever.TAG2, "run, now: " + scheduledAt);
        owner.refresh();
        owner.scheduledRetry = null;
    }
}
