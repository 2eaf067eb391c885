/*
 * Handles each response of the initial journal download. On success it adds the batch size to the
 * downloader's counter, keeps the highest journal ID and the server date as sync token, settles
 * the revision upper bound, and passes the items to the downloader for writing. On failure it
 * reports the HTTP status and the server error code to the downloader's listener. The callback
 * only changes fields on its owner, so counters and cursors persist across the chain of requests.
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

final class InitialJournalCallback implements RequestListener {

    /**
     * Upper bound sent with the request; null when the request went out without one, as on a fresh
     * start, in which case the response supplies it.
     */
    final Long maxRevision;
    
    final InitialJournalDownloader owner;
    
    InitialJournalCallback(InitialJournalDownloader owner, Long max) {
        this.owner = owner;
        this.maxRevision = max;
    }
    
    @Override
    public final void onRequestComplete(final BackendRequest r) {
        // write entries...
        if (r.isSuccessful()) {
            JournalRequest req = (JournalRequest) r;
            JournalResponse response = req.getResponse();
            List list = response.getItems();
            
            // increase counter
            owner.downloadedCount = owner.downloadedCount + list.size();
            
            // store latest cursor
            long latestId = response.getLatestId();
            Logger.logDebug("InitialJournalDownloader", "response last received journal ID: " + latestId);
            // Math.max keeps the cursor from going down, so a response reporting an older ID
            // cannot move the next request's lower bound backwards.
            owner.lastJournalId = Math.max(owner.lastJournalId, latestId);
            owner.syncToken = req.getServerDate();
                           
            // Only the first nonzero total is kept, and later pages reuse it as the progress
            // denominator.
            if (owner.totalCount == 0 ) {
                owner.totalCount = response.getTotal();
            }
            
            Long currentMaxRevision = this.maxRevision;

            // store first last revision
            if (currentMaxRevision == null) {
                currentMaxRevision = response.getJournalMax();
                Logger.logDebug("InitialJournalDownloader", "initial journal max: " + currentMaxRevision);
                
                // ensure that journal max is correct
                ClientPreferences.setInitialSyncJournalMax(currentMaxRevision.longValue());
            }

            owner.writeEntries(list, currentMaxRevision);
        } else {
            Logger.logDebug("InitialJournalDownloader", "Failure: " + r.getFailure());
            
            // Either local error happened or the server returned error message
            FsioBackendCommand fr = (FsioBackendCommand) r;
            
            // Stays 0 when the command has no parsed result.
            int fsioError = 0;
            if (fr.getResult() != null) {
                fsioError = fr.getResult().getErrorCode();
            }
            
            owner.listener.onHttpError(fr.getStatusCode(), fsioError);         
        }          
    }
}
