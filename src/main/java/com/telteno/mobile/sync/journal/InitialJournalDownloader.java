/*
 * Runs the first full journal download in bounded pages. start reads the stored lower cursor and
 * upper bound, and startRequest sends a journal request. Its InitialJournalCallback updates the
 * cursor fields here and calls writeEntries. After each write, the InitialJournalWriteCallback
 * either calls startRequest again or ends the sync. syncToken, lastJournalId, totalCount and
 * downloadedCount are package fields shared by both callbacks. cancel sets a flag that the write
 * callback checks and aborts the pending request.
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

public final class InitialJournalDownloader implements JournalSyncTask {
    
    private static final List ITEM_TYPES = new ArrayList();
    
    
    static {
        // get only files, folders and devices
        ITEM_TYPES.add(ItemType.FILE);
        ITEM_TYPES.add(ItemType.FOLDER);
        ITEM_TYPES.add(ItemType.DEVICE);
    }

    /**
     * Server date of the latest response; saved as the completion timestamp when the sync
     * finishes.
     */
    String syncToken;
    long lastJournalId;
    int totalCount = 0;
    int downloadedCount = 0;
    
    protected final JournalProgressListener listener;    
    protected final SessionWrapper client;
    protected final SQLiteDatabase database;   
    
    boolean cancelled;
    private JournalRequest request;
    JournalCacheWriter writer;
    
    
    public InitialJournalDownloader(JournalProgressListener callback, SessionWrapper client, SQLiteDatabase database) {
        
        Logger.logDebug("InitialJournalDownloader", "construct");
        
        this.listener = callback;
        this.client = client;
        this.database = database;
    }

    @Override
    public final void start() {
        
        listener.onProgress(downloadedCount, 0);
        
        Long lt = null;
        // Last revision committed by an earlier batch's transaction; together with the saved upper
        // bound it lets an interrupted initial sync resume where it stopped.
        Long gt = ClientPreferences.getLastJournalRevision();
        lt = ClientPreferences.getInitialSyncJournalMax();
        
        Logger.logDebug("InitialJournalDownloader", "start, gt: " + gt + ", lt: " + lt);
                
        // With no usable cursor (-1 or 0) both bounds are dropped, so the first request is
        // open-ended and its response supplies the upper bound.
        if (gt == -1 || gt == 0) {
            gt = null;
            lt = null;

            Logger.logDebug("InitialJournalDownloader", "cleared lt and gt counters.");
        }

        startRequest(gt, lt);
    }
    
    void startRequest(Long gt, Long lt) {
        request = new JournalRequest(gt, lt, true, ITEM_TYPES, ITEM_TYPES);
        client.sendRequest(request, new InitialJournalCallback(this, lt));
    }
    
    public final void writeEntries(List list, Long lt) {
        // A new writer for each batch, since an AsyncTask executes only once; the write callback
        // carries the bound and the list so it can decide whether to page on.
        writer = new JournalCacheWriter(new InitialJournalWriteCallback(this, lt, list), database);
        writer.writeInitially(list, lastJournalId);      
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
