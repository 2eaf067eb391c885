/*
 * Android service that downloads files marked for offline into per-item cache folders through one
 * ProgressTracker, and reports progress on a static BackupStateEvent that OfflineDownloadTask also
 * updates. RESUME_ACTION first refreshes the offline folders, and CANCEL_ACTION clears the offline
 * state and folders of every known task before stopping. The tracker drives tasks through
 * onQueued, onExecuting and onCancelled, and each task reports back through the TaskStateListener
 * methods. cancelTasksForNonOfflineFiles, run on each progress report, prunes tasks whose items
 * are no longer offline and enqueues fresh downloads. The interrupted task is static, so it
 * outlives a service instance.
 */
package com.telteno.mobile.sync.offline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.IBinder;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.filetransfer.DownloadTask;
import com.telteno.mobile.sync.filetransfer.FileTransferListener;
import com.telteno.mobile.sync.filetransfer.FileTransferTask;
import com.telteno.mobile.sync.notification.BackupState;
import com.telteno.mobile.sync.notification.BackupStateEvent;
import com.telteno.mobile.sync.notification.NotificationHelper;
import com.telteno.mobile.sync.thumbcache.ThumbnailCache;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.ProgressTracker;
import com.telteno.mobile.sync.util.TaskStateListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OfflineService extends Service implements FileTransferListener, TaskStateListener {
    /**
     * Intent actions are derived from the class name, so they stay unique within the app.
     */
    public static final String CANCEL_ACTION = OfflineService.class.getName() + "_CANCEL";
    public static final String RESUME_ACTION = OfflineService.class.getName() + "_RESUME";
    /**
     * A task held back after onTaskUpdated. It is enqueued ahead of new downloads and dropped by
     * cancel, by stopWork, or when its item leaves the offline set.
     */
    protected static OfflineDownloadTask interruptedTask;
    private SQLiteDatabase database;
    private ThumbnailCache fileCache;
    private static final BackupStateEvent progressNotifier = new BackupStateEvent();
    /**
     * Replaced with a new tracker after cancelAll and whenever it is empty on enqueue, so the
     * field may point to a different tracker over time.
     */
    private ProgressTracker taskQueue = new ProgressTracker(this);

    @Override
    public final void onCancelled(Object o) {
        FileTransferTask ftasks = (FileTransferTask) o;
        Logger.logDebug("OfflineService", ftasks.getFileName() + " task canceled.");
        if (ftasks != null) {
            ftasks.cancel(((SyncApplication) getApplication()).getBackendSession());
        }
    }

    @Override
    public final void onQueued(Object o) {
        FileTransferTask ftasks = (FileTransferTask) o;
        Logger.logDebug("OfflineService", ftasks.getFileName() + " task queued.");
        ftasks.deactivate();
    }

    @Override
    public final void onExecuting(Object o) {
        FileTransferTask ftasks = (FileTransferTask) o;
        Logger.logDebug("OfflineService", ftasks.getFileName() + " task executing.");
        ftasks.execute(((SyncApplication) getApplication()).getBackendSession(), this);
    }

    @Override
    public void onCreate() {
        this.database = ((SyncApplication) getApplication()).getSyncDatabase();
        this.fileCache = ((SyncApplication) getApplication()).getOfflineStore();
        Logger.logDebug("OfflineService", "onCreate");
    }

    @Override
    public void onDestroy() {
        Logger.logDebug("OfflineService", "onDestroy.");
        progressNotifier.reset();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent i, int j, int k) {
        Logger.logDebug("OfflineService", "onStartCommand");
        // The intent is null when Android restarts a START_STICKY service.
        if (i != null) {
            String s = i.getAction();
            if (s != null) {
                if (CANCEL_ACTION.equals(s)) {
                    if (this.taskQueue != null) {
                        // Resets the offline state to 0 and deletes the folder for the current
                        // task, then for each pending task, before they are cancelled.
                        OfflineDownloadTask offlinedownloadtask = (OfflineDownloadTask) this.taskQueue.getCurrent();
                        if (offlinedownloadtask != null && offlinedownloadtask.getDownloadedFile() != null) {
                            MediaDatabase.setOfflineState(offlinedownloadtask.getDownloadedFile().uniqueKey, 0, this.database);
                            OfflineFolderRefresher.deleteOfflineFolder(offlinedownloadtask.getDownloadedFile().uniqueKey);
                        }
                        for (FileTransferTask task2 : (List<FileTransferTask>) this.taskQueue.getPending()) {
                            MediaItem mediaItem = ((OfflineDownloadTask) task2).getDownloadedFile();
                            if (mediaItem != null) {
                                MediaDatabase.setOfflineState(mediaItem.uniqueKey, 0, this.database);
                                OfflineFolderRefresher.deleteOfflineFolder(mediaItem.uniqueKey);
                            }
                        }
                        // A new tracker replaces the cancelled one, so later enqueues start from
                        // empty.
                        this.taskQueue.cancelAll();
                        this.taskQueue = new ProgressTracker(this);
                    }
                    if (interruptedTask != null) {
                        MediaItem mediaItem = interruptedTask.getDownloadedFile();
                        if (mediaItem != null) {
                            MediaDatabase.setOfflineState(mediaItem.uniqueKey, 0, this.database);
                            OfflineFolderRefresher.deleteOfflineFolder(mediaItem.uniqueKey);
                        }
                        interruptedTask = null;
                    }
                    progressNotifier.reset();
                    stopWork();
                } else if (RESUME_ACTION.equals(s)) {
                    Logger.logDebug("OfflineService", "startWork");
                    // Work starts only after the initial sync and while the message store is not
                    // syncing. Otherwise the service stops right away.
                    if (ClientPreferences.isInitialSyncCompleted() && !((SyncApplication) getApplication()).getMessageStore().isSyncing()) {
                        (new OfflineFolderRefresher()).refresh(new OfflineRefreshCallback(this), this.database);
                    } else {
                        Logger.logDebug("OfflineService", "Sync ongoing. Do not start.");
                        stopWork();
                    }
                }
            }
        }
        return START_STICKY;
    }

    /**
     * Cancels everything queued, forgets the interrupted task and stops the service. Its callers
     * log or reset progress first.
     */
    private void stopWork() {
        Logger.logDebug("OfflineService", "stopWork");
        this.taskQueue.cancelAll();
        interruptedTask = null;
        Logger.logDebug("OfflineService", "Stopping service.");
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    public static BackupStateEvent getProgressNotifier() {
        return progressNotifier;
    }

    @Override
    public final void onTaskCancelled(FileTransferTask download) {
        OfflineDownloadTask task = (OfflineDownloadTask) download;
        MediaItem mediaItem = task.getDownloadedFile();
        MediaDatabase.setOfflineState(mediaItem.uniqueKey, 2, this.database);
        File versionFile = new File(OfflineState.getCachePath(mediaItem), "version");
        if (versionFile.exists()) {
            versionFile.delete();
        }
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(versionFile);
            // Any old file is deleted first. A write error is only printed, so the next version
            // check treats the item as outdated.
            stream.write(String.valueOf(mediaItem.versionId).getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
            }
        }
        Logger.logDebug("OfflineFileVersion", "Saved version: " + mediaItem.versionId);
        Logger.logDebug("OfflineService", mediaItem.path + " successfully set to offline");
    }

    @Override
    public final void onTaskCompleted(FileTransferTask download) {
        Logger.logDebug("OfflineService", download.getFileName() + " task failed.");
        this.taskQueue = new ProgressTracker(this);
    }

    @Override
    public final void onTaskUpdated(FileTransferTask download) {
        OfflineDownloadTask task = (OfflineDownloadTask) download;
        Logger.logDebug("OfflineService", download.getFileName() + " task interrupted.");
        interruptedTask = task;
        this.taskQueue.cancelAll();
        this.taskQueue = new ProgressTracker(this);
        OfflineService.progressNotifier.pause();
    }

    @Override
    public final void onProgress(FileTransferTask download, long l, long l1) {
        cancelTasksForNonOfflineFiles();
    }

    @Override
    public final void onBytesRemaining(long l) {
        OfflineService.progressNotifier.update(BackupState.DOWNLOADING_FILES, 0, 0);
    }

    @Override
    public final android.content.Context getContext() {
        return this;
    }

    @Override
    public final boolean isPaused() {
        return false;
    }

    /**
     * Reconciles the queue with the database's offline set. Every queued or running task whose
     * item is missing is removed. Going offline stops all work. Otherwise, each item with
     * subfolderCount 1 gets a download task when its file is missing or outdated, and is set to
     * offline state 2 when it is already current. For example, an item whose version file holds 4
     * and whose versionId is 5 is downloaded again.
     */
    public final void cancelTasksForNonOfflineFiles() {
        Set<MediaItem> mediaItems = MediaDatabase.getOfflineFiles(this.database);
        Logger.logDebug("OfflineService", "cancelTasksForNonOfflineFiles");
        List<FileTransferTask> tasks = this.taskQueue.getPending();
        // The running task is checked along with pending ones, so an item removed from offline is
        // removed from the tracker even while it is running.
        if (this.taskQueue.getCurrent() != null) {
            tasks.add(this.taskQueue.getCurrent());
        }
        for (FileTransferTask item : tasks) {
            if (!mediaItems.contains(((OfflineDownloadTask) item).getDownloadedFile())) {
                this.taskQueue.remove(item);
            }
        }
        if (interruptedTask != null && !mediaItems.contains(interruptedTask.getDownloadedFile())) {
            interruptedTask = null;
        }
        if (OfflineState.isOffline()) {
            stopWork();
        } else {
            Set<MediaItem> mediaItemSet = new HashSet<>();
            for (MediaItem item : mediaItems) {
                // Only items with subfolderCount equal to 1 are considered for download.
                if (item.subfolderCount == 1) {
                    mediaItemSet.add(item);
                }
            }
            if (!mediaItemSet.isEmpty() || interruptedTask != null) {
                Logger.logDebug("OfflineService", "Processing file marked for offline: " + mediaItemSet.size());
                progressNotifier.start();
                NotificationHelper.updateStatus(this);
                // The interrupted task is enqueued before new items and then cleared so it runs
                // only once.
                if (interruptedTask != null) {
                    enqueue(interruptedTask);
                    interruptedTask = null;
                }
                for (MediaItem item : mediaItemSet) {
                    String cachePath = OfflineState.getCachePath(item);
                    // The folder is created before the checks, so the version file and downloaded
                    // file can later be written there.
                    new File(cachePath).mkdirs();
                    File file = new File(cachePath + File.separator + item.name);
                    boolean isOutdated = OfflineVersionChecker.isOutdated(new File(cachePath), item.versionId);
                    if (!file.exists() || isOutdated) {
                        enqueue(new OfflineDownloadTask(item, Uri.parse(item.getDataUrl()), cachePath, this.fileCache));
                    } else {
                        Logger.logDebug("OfflineService", item.path + " found in offline folder. Set to offline.");
                        MediaDatabase.setOfflineState(item.uniqueKey, 2, this.database);
                    }
                }
                progressNotifier.update(BackupState.DOWNLOADING_FILES, this.taskQueue.size());
                // An empty tracker here means every item was already current, so progress is reset
                // and the service stops.
                if (this.taskQueue.size() == 0) {
                    Logger.logDebug("OfflineService", "No need to download offline files. Stop service.");
                    progressNotifier.reset();
                    stopWork();
                }
            } else {
                Logger.logDebug("OfflineService", "No files marked for offline.");
                stopWork();
            }
        }
    }

    /**
     * An empty tracker is replaced before use. Each task gets the current tracker and this service
     * as listener before being queued, and the tracker's enqueue result is returned.
     */
    private boolean enqueue(DownloadTask downloadTask) {
        if (this.taskQueue.size() == 0) {
            this.taskQueue = new ProgressTracker(this);
        }
        downloadTask.setProgressTracker(this.taskQueue);
        downloadTask.setListener(this);
        return this.taskQueue.enqueue(downloadTask);
    }
}
