/*
 * Handles the result of a backend request made by the messages screen.
 */
package com.telteno.mobile.sync.messages;

import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;

final class MessagesCallback implements RequestListener {
    final MessagesFragment fragment;

    MessagesCallback(MessagesFragment messagesFragment) {
        this.fragment = messagesFragment;
    }

    @Override
    public final void onRequestComplete(BackendRequest request) {
        // On success, device list loading is stopped and then started again, so the list reloads.
        // On failure, the delete-failed error is shown and the progress indicator is hidden.
        if (request.isSuccessful()) {
            MessagesFragment.stopDeviceListLoading();
            this.fragment.startDeviceListLoading();
            return;
        }
        MessagesFragment.showDeleteFailedError(this.fragment);
        MessagesFragment.hideProgress(this.fragment);
    }
}
