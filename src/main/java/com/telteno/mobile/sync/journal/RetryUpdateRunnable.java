/*
 * Calls JournalUpdater.update again; posted with a 5 second delay when update finds a task
 * running.
 */
package com.telteno.mobile.sync.journal;

final class RetryUpdateRunnable implements Runnable {
    
    final JournalUpdater updater;

    RetryUpdateRunnable(JournalUpdater updater) {
        this.updater = updater;
    }
    
    @Override
    public final void run() {
        this.updater.update();
    }
}
