/*
 * Coordinates journal synchronisation and turns each outcome into a sticky broadcast. update
 * starts an InitialJournalDownloader until the initial sync is recorded as complete, and a
 * JournalDownloader afterwards, allowing one task at a time. A call made while a task runs flags a
 * pending metadata update and schedules another attempt. The tasks report back through the
 * JournalProgressListener methods; each broadcasts a completion code and, except onProgress,
 * clears the current task. retryCount counts failures since the last finish or progress.
 */
package com.telteno.mobile.sync.journal;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.net.HttpURLConnection;

import junit.framework.Assert;

public final class JournalUpdater implements JournalProgressListener {

    /**
     * Created on the constructing thread, so retry runnables run on that thread's looper.
     */
    private final Handler handler = new Handler();
    
    private final Context context;
    private final SQLiteDatabase database;    
    private final SessionWrapper client;


    /**
     * Non-null while a download runs; cleared by resetTask from every terminal callback and by
     * clear.
     */
    private JournalSyncTask currentTask;
    private int retryCount;
    private String progressText = "";
    
    public JournalUpdater(SessionWrapper client, Context appContext, SQLiteDatabase sqLiteDatabase) {
        Assert.assertNotNull(client);

        this.client = client;
        this.context = appContext;
        this.database = sqLiteDatabase;        
    }
    
    public final void refresh() {
        update();
    }

    public final void update() {
        if (this.currentTask == null) {
            if (!ClientPreferences.isInitialSyncCompleted()) {
                Logger.logDebug("JournalUpdater", "update: start initial journal download");
                currentTask = new InitialJournalDownloader(this, this.client, this.database);
            } else {
                Logger.logDebug("JournalUpdater", "update: start journal download");
                currentTask = new JournalDownloader(this, this.client, this.database);
            }

            // start only sends the first request; the task finishes later through the listener
            // callbacks.
            currentTask.start();
        } else {
            if (!SyncApplication.getMetadataCache().isIdle()) {
                Logger.logDebug("JournalUpdater", "Metadata update already ongoing. Set pending update.");
                SyncApplication.getMetadataCache().setPendingUpdate();   
            } else {
                Logger.logDebug("JournalUpdater", "Journal update ongoing. Set pending update.");
                SyncApplication.getMetadataCache().markBusy();
                SyncApplication.getMetadataCache().setPendingUpdate();
            }
            // Could not perform update. Retry sync
            handler.removeCallbacksAndMessages(null);

            // Only the newest retry stays queued. Each retry that again finds a task running posts
            // another, so update is retried every 5 seconds until the task ends.
            RetryUpdateRunnable r = new RetryUpdateRunnable(this);
            handler.postDelayed(r, 5000);
        }        
    }
    
    public final boolean isSyncing() {
        return this.currentTask != null;
    }
	
    public final void clear() {
        Logger.logDebug("JournalUpdater", "cancel");
        
        JournalSyncTask task = this.currentTask;
        if (task != null) {
            task.cancel();
        }
        // Passing true also drops any queued retry, so a cleared updater does not restart itself.
        resetTask(true);
    }

    @Override
    public final void onFinished(long firstRev, long lastRev) {
        Logger.logDebug("JournalUpdater", "journalDownloadFinished: original revision: " + firstRev + " new revision: " + lastRev);
        

        final Intent msg = new Intent("com.telteno.mobile.sync.journalupdater.JOURNAL_PROGRESS_BROADCAST");
        
        // reset retry count
        retryCount = 0;
        
        // The initial download reports -1 as its first revision, so its completion is code 8. An
        // incremental run gives 1 when the revision advanced, for example from 500 to 620, and 2
        // when it did not.
        if (firstRev < lastRev) {
            // new item added
            if (firstRev == -1) {
                msg.putExtra("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 8);
            } else {
                msg.putExtra("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 1);    
            }
            
            context.sendStickyBroadcast(msg);
            // Passing false keeps a retry queued by an earlier update call; that retry then finds
            // no task and starts a fresh download.
            resetTask(false);
        } else {

            msg.putExtra("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 2);
            context.sendStickyBroadcast(msg);
            resetTask(false);
        }
    }

    @Override
    public final void onHttpError(int errorCode, int fsioError) {
        Logger.logDebug("JournalUpdater", "journalDownloadingFailed: http error " + errorCode + ", fsio: " + fsioError);
        
        final Intent msg = new Intent("com.telteno.mobile.sync.journalupdater.JOURNAL_PROGRESS_BROADCAST");
        
        retryCount++;
        
        // 401 maps to code 3, 400 with server code 144 to 9, any other 400 to 6, and every other
        // status to 4; the raw status always goes in a separate extra.
        if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            msg.putExtra("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 3);
        } else if (errorCode == HttpURLConnection.HTTP_BAD_REQUEST && fsioError == 144) {
            msg.putExtra("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 9);
        } else if (errorCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            msg.putExtra("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 6);
        } else {
            msg.putExtra("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 4);
        }
        msg.putExtra("com.telteno.mobile.sync.journalupdater.FILELIST_HTTP_ERROR", errorCode);
        context.sendStickyBroadcast(msg);
        resetTask(false);        
    }

    @Override
    public final void onInterrupted(Exception e) {
        Logger.logDebug("JournalUpdater", "journalDownloadingInterrupted: " + e.getLocalizedMessage());
        
        final Intent msg = new Intent("com.telteno.mobile.sync.journalupdater.JOURNAL_PROGRESS_BROADCAST");        
        
        retryCount++;
        
        // SQLite failures map to 10, an IllegalStateException, such as the one the writer's filter
        // throws when this device's root is deleted, to 11, and anything else to 4.
        if (e instanceof SQLException) {
            msg.putExtra("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 10);            
        } else if (e instanceof IllegalStateException) {
            msg.putExtra("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 11);
        } else {
            msg.putExtra("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 4);            
        }

        context.sendStickyBroadcast(msg);
        resetTask(false);        
    }

    @Override
    public final void onProgress(int downloadedCount, int totalCount) {
        Logger.logDebug("JournalUpdater", "journalDownloadingProgressing: " + downloadedCount + " / " + totalCount);
        
        // The initial downloader's opening call passes 0, so it does not reset the count.
        if (downloadedCount > 0) {
            // reset retry count when progress is done
            retryCount = 0;
        }
        
        final Intent msg = new Intent("com.telteno.mobile.sync.journalupdater.JOURNAL_PROGRESS_BROADCAST");
        msg.putExtra("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 7);
        msg.putExtra("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_DOWNLOADED", downloadedCount);
        msg.putExtra("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_TOTAL", totalCount);

        progressText = downloadedCount + "/" + totalCount;
        context.sendStickyBroadcast(msg);
    }
    
    /**
     * removeMessages is true only from clear; the terminal callbacks pass false.
     */
    private void resetTask(boolean removeMessages) {
        this.currentTask = null;
        if (removeMessages) {
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final void resetRetryCount() {
        retryCount = 0;        
    }
}
