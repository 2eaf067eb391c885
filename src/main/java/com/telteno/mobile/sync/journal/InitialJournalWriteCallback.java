/*
 * Decides, after each committed initial batch, whether to request the next page or to mark the
 * initial sync complete and report it; nothing is dispatched once the owner is cancelled.
 */
package com.telteno.mobile.sync.journal;

import com.telteno.mobile.backend.command.FsioBackendCommand;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.util.List;

final class InitialJournalWriteCallback implements JournalCompletionListener {
    
    final Long maxRevision;
    final List entries;
    final InitialJournalDownloader owner;
    
    InitialJournalWriteCallback(InitialJournalDownloader owner, Long max, List entries) {
        this.owner = owner;
        this.maxRevision = max;
        this.entries = entries;
    }

    @Override
    public final void onError(Exception e) {
        if (!owner.cancelled) {
            e.printStackTrace();
            owner.listener.onInterrupted(e);
        }
    }

    @Override
    public final void onSuccess() {
        if (!owner.cancelled) {
            // Pages on while the cursor is still below the bound and the batch had items. For
            // example, cursor 98 with bound 100 gives 99 < 100 and requests more with gt 98, while
            // cursor 99 ends. An empty batch ends the loop even below the bound.
            if (owner.lastJournalId + 1 < maxRevision && !entries.isEmpty()) {
                owner.listener.onProgress(owner.downloadedCount, owner.totalCount);
                
                // continue downloading new items
                owner.startRequest(owner.lastJournalId, maxRevision);
            } else {
                if (owner.syncToken == null) {
                    ClientPreferences.setInitialSyncCompleted(true, FsioBackendCommand.currentIsoDate());
                } else {
                    ClientPreferences.setInitialSyncCompleted(true, owner.syncToken);
                }
                // A first revision of -1 makes JournalUpdater report completion code 8, since
                // lastJournalId is never below 0.
                owner.listener.onFinished(-1, owner.lastJournalId);
            }            
        }
    }
}
