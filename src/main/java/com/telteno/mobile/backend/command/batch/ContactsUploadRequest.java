package com.telteno.mobile.backend.command.batch;

import com.telteno.mobile.backend.command.ApiScope;

/**
 * Sends a ContactsUploadCommand to batch/jobs.
 */
public final class ContactsUploadRequest extends BatchOperation {

    public ContactsUploadRequest(ContactsUploadCommand command) {
        super(command, ApiScope.CONTENT, "batch", "jobs", "");
    }

    /**
     * Number of sub-requests; each has its response once the request succeeded.
     */
    public final int getResultCount() {
        return getCount();
    }
}
