/*
 * Common start and cancel contract of the initial and incremental journal downloads.
 */
package com.telteno.mobile.sync.journal;

public interface JournalSyncTask {
    public abstract void start();
    public abstract void cancel();
}
