/*
 * Fetches account storage usage and subscription end from the backend, with one request at a time.
 * refresh() either sends an AccountRequest through the session or, when isResyncDue says the
 * interval has not passed, posts one AccountInfoRetryTask on the inherited handler.
 * onRequestComplete() matches the reply against pendingRequest, stores the subscription end in
 * ClientPreferences and hands a StorageUsage to the callback. Clearing pendingRequest at its end
 * is what lets the next refresh() send again.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.AccountRequest;
import com.telteno.mobile.backend.command.StorageUsage;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.Date;

/**
 * Throttled class for retrieving storage and subscription end.
 */
public class AccountInfoRetriever extends ThrottledSyncBase implements RequestListener
{
    static final String TAG2 = AccountInfoRetriever.class.getSimpleName();

    private final AccountInfoCallback callback;
    private final long minIntervalMs;

    private long lastAttemptTime;
    private long lastSuccessTime;
    /**
     * Non-null from send until onRequestComplete finishes; it is both the in-progress guard and
     * the identity used to drop replies to other requests.
     */
    private AccountRequest pendingRequest;
    /**
     * Set while a retry task is posted; AccountInfoRetryTask clears it after its run, so at most
     * one retry is queued.
     */
    Runnable scheduledRetry;

    public AccountInfoRetriever(SessionWrapper store, AccountInfoCallback callback) {
        super(store);

        this.callback = callback;
        // No minimum interval between refreshes
        minIntervalMs = 0;
    }

    public final void refresh() {
        if (pendingRequest == null) {
            long currentTime = System.currentTimeMillis();
            if (isResyncDue(currentTime, lastAttemptTime, lastSuccessTime, minIntervalMs)) {
                lastAttemptTime = currentTime;
                Logger.logDebug(TAG2, "Refershing AccountInfo at: " + currentTime);
                pendingRequest = new AccountRequest();
                store.sendRequest(pendingRequest, this);
                lastSuccessTime = currentTime;
            } else if (scheduledRetry == null) {
                scheduledRetry = new AccountInfoRetryTask(this, currentTime);
                handler.postDelayed(scheduledRetry, minIntervalMs);
            }

        } else {
            Logger.logDebug(TAG2, "trigger, nothing to do, already in progress");
        }
    }

    @Override
    public final void onRequestComplete(BackendRequest request) {
        // A null or stale request is ignored and leaves pendingRequest untouched.
        if (request == null || request != pendingRequest) {
            return;
        }
        if (request.isSuccessful() == true) {
            lastSuccessTime = System.currentTimeMillis();
            Logger.logDebug(TAG2, "success, now: " + lastSuccessTime);
            StorageUsage usage = ((AccountRequest) request)
                    .getAccount().getUsage();
            ClientPreferences.setSubscriptionValidityCheckNeeded(true);

            final Date subscriptionEnd = usage.getSubscriptionEnd();
            if (subscriptionEnd != null) {
                ClientPreferences.setSubscriptionExpiry(subscriptionEnd);
            }

            callback.onAccountInfo(usage);
        } else {
            Logger.logWarning(TAG2, "failure, now: " + System.currentTimeMillis());
            // On failure the callback still fires, with a freshly built StorageUsage in place of
            // account data, so listeners get an answer either way.
            StorageUsage usage = new StorageUsage();

            callback.onAccountInfo(usage);
            Logger.logDebug("AccountRetriever",
                    request.getFailure().getMessage());
        }

        // Cleared only after the callback returns, so a refresh() made from inside onAccountInfo
        // sees a request in progress and does nothing.
        pendingRequest = null;
    }
}
