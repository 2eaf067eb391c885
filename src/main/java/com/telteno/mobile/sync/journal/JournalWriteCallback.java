/*
 * After each committed incremental batch, reports progress with the response's total and requests
 * the next page from lastRevision, unless the download was cancelled; write errors go to the
 * listener as an interruption.
 */
package com.telteno.mobile.sync.journal;

import com.telteno.mobile.backend.command.JournalResponse;

final class JournalWriteCallback implements JournalCompletionListener {

    final JournalResponse journal;
    /**
     * owner.owner is the JournalDownloader that holds the shared counters and the cancelled flag.
     */
    final JournalDownloaderCallback owner;
    
    JournalWriteCallback(JournalDownloaderCallback owner, JournalResponse journal) {
        this.owner = owner;
        this.journal = journal;
    }
    
    @Override
    public final void onSuccess() {
        if (!owner.owner.cancelled) {
            owner.owner.listener.onProgress(owner.owner.downloadedCount, journal.getTotal());
            owner.owner.requestJournal(owner.owner.lastRevision);            
        }
    }

    @Override
    public final void onError(Exception e) {
        // skip dispatching further events if cancelled
        if (!owner.owner.cancelled) {
            e.printStackTrace();
            owner.owner.listener.onInterrupted(e);
        }
    }
}
