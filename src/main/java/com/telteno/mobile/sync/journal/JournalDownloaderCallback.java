/*
 * Handles each incremental journal response. An empty page ends the run by saving the revision and
 * reporting it. A non-empty page is written through a JournalCacheWriter, whose
 * JournalWriteCallback requests the next page. A failure is reported with its HTTP status and
 * server error code.
 */
package com.telteno.mobile.sync.journal;

import com.telteno.mobile.backend.command.FsioBackendCommand;
import com.telteno.mobile.backend.command.JournalRequest;
import com.telteno.mobile.backend.command.JournalResponse;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.List;

final class JournalDownloaderCallback implements RequestListener {
    
    final JournalDownloader owner;
    
    JournalDownloaderCallback(JournalDownloader owner) {
        this.owner = owner;
    }

    @Override
    public final void onRequestComplete(final BackendRequest r) {
        // write entries...
        if (r.isSuccessful()) {
            JournalRequest jr = (JournalRequest) r;
            JournalResponse response = jr.getResponse();
                
            final List list = response.getItems();
            
            // increase counter
            owner.downloadedCount = owner.downloadedCount + list.size();
            owner.lastRevision = Math.max(owner.lastRevision, response.getLatestId().longValue());
            
            if (list.isEmpty()) {
                // The larger of the two is saved, so the stored revision never drops below where
                // this run began.
                ClientPreferences.setLastJournalRevision(Long.valueOf(Math.max(owner.startRevision, owner.lastRevision)));
                owner.listener.onFinished(owner.startRevision, owner.lastRevision);
            } else {
                // Uses write, not writeInitially, so the batch goes through the writer's filter;
                // deleting this device's root there throws IllegalStateException, which reaches
                // the listener as an interruption.
                JournalCacheWriter writer = new JournalCacheWriter(new JournalWriteCallback(this, response), owner.database);
                writer.write(list, owner.lastRevision);
            }
        } else {
            Logger.logDebug("JournalDownloader", "Failure: " + r.getFailure());
            
            // Stays 0 when the command has no parsed result.
            int fsioError = 0;
            FsioBackendCommand fr = (FsioBackendCommand) r;
            if (fr.getResult() != null) {
                fsioError = fr.getResult().getErrorCode();
            }
            
            owner.listener.onHttpError(fr.getStatusCode(), fsioError);                
        }
    }

    
}
