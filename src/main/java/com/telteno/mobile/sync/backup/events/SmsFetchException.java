/*
 * Exception type that reports failures while fetching or deduplicating SMS messages.
 */
package com.telteno.mobile.sync.backup.events;

public final class SmsFetchException extends Exception {

    public SmsFetchException(String pMessage) {
        super(pMessage);
    }

}
