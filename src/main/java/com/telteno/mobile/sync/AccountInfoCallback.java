package com.telteno.mobile.sync;

import com.telteno.mobile.backend.command.StorageUsage;

/**
 * Interface for delivering results of an asynchronous account info query.
 */
public interface AccountInfoCallback {

    /**
     * Called for every completed pending request, on success or failure; failure passes an empty
     * StorageUsage.
     */
    void onAccountInfo(StorageUsage usage);
}
