/*
 * Reloads the device list when the delete of backed-up contacts succeeds, and reports an error
 * otherwise.
 */
package com.telteno.mobile.sync.contacts;

import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.R;

/**
 * Handles the reply to the delete request sent from onConfirmationResult.
 */
final class RestoreCallback implements RequestListener {
    final ContactsFragment fragment;

    RestoreCallback(ContactsFragment contactsFragment) {
        fragment = contactsFragment;
    }

    @Override
    public final void onRequestComplete(BackendRequest request) {
        if (request.isSuccessful()) {
            // The old loader is dropped so loadContacts downloads afresh; that load's completion
            // hides the progress bar.
            ContactsFragment.releaseContactsLoader();
            fragment.loadContacts();
        } else {
            fragment.showErrorDialog(R.string.ERROR_CONTACTS_DELETE_FAILED_TITLE);
            // Only the failure path hides the bar here.
            fragment.setProgressBarVisible(false);
        }
    }
}
