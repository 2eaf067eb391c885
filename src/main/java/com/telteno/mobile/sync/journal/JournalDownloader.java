/*
 * Runs an incremental journal download after the initial sync. start reads the last committed
 * revision, and requestJournal asks for entries above it with no upper bound.
 * JournalDownloaderCallback writes each non-empty batch, and JournalWriteCallback then calls
 * requestJournal with the new lastRevision, repeating until a response comes back empty.
 * downloadedCount, startRevision, lastRevision and cancelled are package fields that both
 * callbacks read and update.
 */
package com.telteno.mobile.sync.journal;

import android.database.sqlite.SQLiteDatabase;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.ItemType;
import com.telteno.mobile.backend.command.JournalRequest;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class JournalDownloader implements JournalSyncTask {

    private static final List ITEM_TYPES = new ArrayList();
    
    
    static {
        // get only files, folders and devices
        ITEM_TYPES.add(ItemType.FILE);
        ITEM_TYPES.add(ItemType.FOLDER);
        ITEM_TYPES.add(ItemType.DEVICE);        
    }

    int downloadedCount = 0;
    /**
     * Revision this run began from; compared with lastRevision at the end to tell whether anything
     * changed.
     */
    long startRevision;
    long lastRevision;
    
    boolean cancelled;
    
    private JournalRequest request;
    
    protected final JournalProgressListener listener;    
    protected final SessionWrapper client;
    final SQLiteDatabase database;    
    
    public JournalDownloader(JournalProgressListener callback, SessionWrapper client, SQLiteDatabase database) {
        
        Logger.logDebug("JournalDownloader", "construct");
        
        this.listener = callback;
        this.client = client;
        this.database = database;
    }    

    @Override
    public final void start() {
        startRevision = ClientPreferences.getLastJournalRevision();
        requestJournal(startRevision);
    }
    
    final void requestJournal(Long gt) {
        // No upper bound here, unlike the initial download, so each page returns whatever is newer
        // than gt.
        request = new JournalRequest(gt, null, false, ITEM_TYPES, ITEM_TYPES);
        client.sendRequest(request, new JournalDownloaderCallback(this));        
    }

    @Override
    public final void cancel() {
        // cancel the request; callbacks of a running write are ignored once cancelled
        cancelled = true;
        
        if (request != null) {
            client.cancelRequest(request);
        }
    }
}
