package com.telteno.mobile.sync.metadata;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Fetches outdated metadata in batches.
 * <p>
 * File IDs that were prioritized are fetched first; otherwise the outdated
 * metadata query selects the files to update.
 */
public final class MetadataWorker implements OutdatedQueryListener {
    private final SessionWrapper requestManager;

    final MetadataWorkerListener listener;

    private final SQLiteDatabase database;

    private final MetadataQueryState queryState;

    /**
     * Cleared only by stop().
     */
    private boolean running = false;

    private boolean pendingUpdate;

    /**
     * Currently executing batch fetch task instance.
     */
    private MetadataDownloader fetchState;

    /**
     * Set of file IDs for which we have priority for the next worker round
     */
    final Set priorityIds = new HashSet();

    /**
     * Set of file IDs for which we have priority and are actively downloading
     */
    Set pendingPriority = new HashSet();

    /**
     * Bound to the looper of the constructing thread, so PriorityWorkRunnable runs there.
     */
    private final Handler handler = new Handler();

    public MetadataWorker(final SQLiteDatabase database, final SessionWrapper requestManager,
                          final MetadataWorkerListener handler) {
        this.database = database;
        this.listener = handler;
        this.requestManager = requestManager;
        this.queryState = new MetadataQueryState(database, this);
    }

    public final void start() {
        Logger.logDebug(getClass().getSimpleName(), "start " + getClass().getName());
        // Does nothing while running or before the initial sync has completed. Priority IDs handed
        // over during a run are picked up in the next processWork() round.
        if (!running && ClientPreferences.isInitialSyncCompleted()) {
            running = true;
            processWork();
        }
    }

    public final void requestUpdate(final String fileId) {
        if (OfflineState.isOffline()) {
            Logger.logDebug("MetadataWorker", "Were in offline mode, ignore priorizeWork call.");
        } else {
            this.priorityIds.add(fileId);

            // Each call restarts the 100 ms delay, so a burst of calls leads to a single priority
            // run.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new PriorityWorkRunnable(this), 100);
        }
    }

    public final void stop() {
        Logger.logDebug(getClass().getSimpleName(), "stop" + getClass().getName());
        if (fetchState != null) {
            fetchState.cancel();
            fetchState = null;
        }
        if (queryState.outdatedQueryTask != null) {
            queryState.outdatedQueryTask.cancel(false);
            queryState.outdatedQueryTask = null;
        }
        this.running = false;
    }

    public final boolean isIdle() {
        return !this.running;
    }

    /**
     * Keeps start() from beginning a run until reload(), e.g. while the journal is updating.
     */
    public final void markBusy() {
        this.running = true;
    }

    /**
     * Asks for another run once the current work is done; reload() starts it.
     */
    public final void setPendingUpdate() {
        this.pendingUpdate = true;
    }

    /**
     * Starts a fresh run, dropping a batch in progress.
     */
    public final void reload() {
        this.pendingUpdate = false;
        stop();
        start();
    }

    public final void reset() {
        stop();
    }

    public final void pauseUpdates() {
        stop();
    }

    public final void resumeUpdates() {
        start();
    }

    /**
     * Processes outdated metadata queries and starts the update chain.
     */
    final void processWork() {
        // Checked at the start of every round, so priority IDs go ahead of the next outdated
        // query.
        if (pendingPriority.isEmpty()) {
            // No prioritized items, query all outdated metadata
            queryState.outdatedQueryTask = new OutdatedQueryTask(queryState);
            queryState.outdatedQueryTask.execute(new Void[0]);
        } else {
            // Fetch the prioritized metadata first
            Logger.logDebug("MetadataWorker", "Fetching priorized metadata count: " + pendingPriority.size());
            // The IDs are handed off and then cleared, so the following round goes back to the
            // outdated query.
            fetchMetadata(new HashSet(pendingPriority));
            pendingPriority.clear();
        }
    }

    /**
     * Handles result for outdated metadata queries. Starts metadata retrieval if the query containing outdated
     * metadata, or ends processing if the query returned an empty results.
     *
     * @param fileIds Set containing one or more file ids.
     */
    @Override
    public final void onOutdatedQueryResult(final Set fileIds) {
        Logger.logDebug("MetadataWorker", "onOutdatedMetadataQueryResult: " + fileIds.size());

        if (fileIds.isEmpty()) {
            Logger.logDebug(getClass().getSimpleName(), "metadata updated " + getClass().getName());
            // Stopped before notifying, so isStopped() is already true inside onMetadataUpdated().
            stop();
            listener.onMetadataUpdated();
        } else {
            fetchMetadata(fileIds);
        }
    }

    private void fetchMetadata(final Set fileIds) {
        Logger.logDebug(getClass().getSimpleName(), "fetchMetadata: " + getClass().getName() + ":" + fileIds.size());
        // A new downloader for each set replaces the previous one, so stop() cancels only the
        // latest.
        fetchState = new MetadataDownloader(new MetadataWorkerCallback(this), requestManager, database);
        fetchState.startUpdate(fileIds);
    }
}
