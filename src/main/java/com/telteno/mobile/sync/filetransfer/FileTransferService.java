/*
 * An Android service that queues file uploads and downloads from start intents, with one
 * ProgressTracker and one static notifier per direction. onStartCommand dispatches on the intent
 * action. Upload and download actions build tasks and add them to the matching tracker. Pause
 * moves the upload queue into the static pendingTasks list, and resume feeds pendingTasks back
 * through startUpload or startDownload. Cancel clears a tracker along with its pending tasks. The
 * trackers call back through QueueCallback: onQueued enqueues a task with the application's
 * backend session, onExecute runs it, and onDeactivate deactivates it.
 */
package com.telteno.mobile.sync.filetransfer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.notification.BackupState;
import com.telteno.mobile.sync.notification.BackupStateEvent;
import com.telteno.mobile.sync.notification.TransferNotifications;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.ProgressTracker;
import com.telteno.mobile.sync.util.QueueCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileTransferService
    extends Service
    implements FileTransferListener, QueueCallback {
    
    /**
     * Message code for resuming paused uploads.
     */
    public static final String RESUME_ACTION = FileTransferService.class.getName()
            + "_RESUME";

    /**
     * Message code for starting a new file upload.
     */
    public static final String UPLOAD_ACTION = FileTransferService.class.getName()
            + "_UPLOAD";
    
    /**
     * Message code for starting a new file download.
     */
    public static final String DOWNLOAD_ACTION = FileTransferService.class.getName()
            + "_DOWNLOAD";
    
    /**
     * Message code for cancelling an ongoing download.
     */
    public static final String CANCEL_DOWNLOAD_ACTION = 
        FileTransferService.class.getName()
            + "_CANCEL_DOWNLOAD";

    /**
     * Message code for cancel ongoing upload process.
     */
    public static final String CANCEL_UPLOAD_ACTION = 
        FileTransferService.class.getName()
            + "_CANCEL_UPLOAD";

    /**
     * Message code for pausing/stopping ongoing upload process.
     */
    public static final String PAUSE_UPLOAD_ACTION = 
        FileTransferService.class.getName()
            + "_PAUSE_UPLOAD";
    
    /**
     * Parameter for passing a destination folder location to upload and
     * download tasks.
     */
    public static final String TARGET_FOLDER_EXTRA = 
        FileTransferService.class.getName() + "_TARGET_FOLDER";
    
    /**
     * Parameter for requesting a media scan of the downloaded files.
     */
    public static final String MEDIA_SCAN_EXTRA = 
        FileTransferService.class.getName() + "_MEDIA_SCAN";
    
    /**
     * Static, so tasks reach them through getUploadNotifier and getDownloadNotifier without a
     * service instance; DownloadTask reports through the download one.
     */
    private static final BackupStateEvent uploadNotifier = new BackupStateEvent();
    private static final BackupStateEvent downloadNotifier = new BackupStateEvent();
    
    /**
     * A static raw list of paused or updated tasks of both kinds. It outlives any service instance
     * and is read by hasPendingTasks and emptied by clearPendingTasks.
     */
    protected static final ArrayList pendingTasks = new ArrayList();
    
    /**
     * Each tracker is replaced with a fresh one whenever a task is added while its queue is empty.
     */
    protected ProgressTracker downloadQueue = new ProgressTracker(this);
    protected ProgressTracker uploadQueue = new ProgressTracker(this);

    /**
     * The tracker calls this when a task is queued, and runTask passes it to enqueue together with
     * the current backend session.
     */
    @Override
    public void onQueued(Object object) {
        FileTransferTask task = (FileTransferTask) object;
        runTask(task);
    }

    @Override
    public final void onDeactivate(Object object) 
    {
        FileTransferTask task = (FileTransferTask) object;
        task.deactivate();
    }

    @Override
    public final void onExecute(Object object) 
    {
        FileTransferTask task = (FileTransferTask) object;
        // The session is fetched from the application for each execution, and the service itself
        // serves as the Context.
        task.execute(
            ((SyncApplication) getApplication()).getBackendSession(), this);
    }

    /**
     * Gets a shared state manager for accessing upload notifications and 
     * other data.
     */
    public static BackupStateEvent getUploadNotifier() {
        return uploadNotifier;
    }
    
    /**
     * Gets a shared state manager for accessing download notifications and 
     * other data.
     */
    public static BackupStateEvent getDownloadNotifier() {
        return downloadNotifier;
    }
    
    /**
     * Enqueues the given task with the current backend session.
     */
    public void runTask(FileTransferTask task) {
        if (task != null) {
            task.enqueue(((SyncApplication) getApplication()).getBackendSession());
        }
    }

    /***********************************************************************
    *                              Service                                *
    ***********************************************************************/
    
    /**
    *{@inheritDoc}
    */
    @Override
    public void onCreate() {
        Logger.logDebug("FileTransferService", "onCreate.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, which Android delivers when restarting a sticky service, is ignored.
        if (intent != null) {
            Uri contentUri = intent.getData();
            final String actualTargetFolder = 
                intent.getStringExtra(TARGET_FOLDER_EXTRA);
            final boolean performMediaScan = 
                intent.getBooleanExtra(MEDIA_SCAN_EXTRA, false);
            final String actionLabel = intent.getAction();
            if (RESUME_ACTION.equals(actionLabel)) {
                Logger.logDebug("FileTransferService", "doResume.");
                // Iterating a copy lets pendingTasks be cleared, and refilled for example by
                // onTaskUpdated, while the tasks restart, without disturbing the loop.
                final ArrayList actualTasks = new ArrayList();
                actualTasks.addAll(pendingTasks);
                pendingTasks.clear();

                final Iterator tasks = actualTasks.iterator();
                while (tasks.hasNext()) {
                    final FileTransferTask task = (FileTransferTask) tasks
                            .next();
                    // Anything that is not a FileUploadTask is cast to DownloadTask, so
                    // pendingTasks must hold only these two kinds.
                    if (task instanceof FileUploadTask) {
                        final FileUploadTask uploadTask = (FileUploadTask) task;
                        startUpload(uploadTask);
                    } else {
                        DownloadTask downloadTask = (DownloadTask) task;
                        startDownload(downloadTask);                      
                    }
                }
            } else if (DOWNLOAD_ACTION.equals(actionLabel)) {
                
                // DOWNLOAD_ACTION requires extras that carry the MediaItem under its class name.
                Object attachedEntry = intent.getExtras().get(MediaItem.class.getName());
                
                final MediaItem entry = (MediaItem) attachedEntry;
                String targetFolder;
                // Without a target folder extra, the app's cache directory is used.
                if (actualTargetFolder == null) {
                    targetFolder = getCacheDir().getAbsolutePath();
                } else {
                    targetFolder = actualTargetFolder;
                }
                // Downloads started by intent never overwrite, so an existing file gets a numbered
                // name.
                final DownloadTask task = new DownloadTask(entry, contentUri, 
                                                           targetFolder, 
                                                           false, 
                                                           performMediaScan);
                startDownload(task);
            } else if (UPLOAD_ACTION.equals(actionLabel)) {
                // A plain FileUploadTask takes the intent's data URI and target folder extra,
                // which may be null.
                final FileUploadTask uploadTask = new FileUploadTask(contentUri, actualTargetFolder);
                startUpload(uploadTask);
            } else if (CANCEL_DOWNLOAD_ACTION.equals(actionLabel)) {
                downloadQueue.clear();
                removeTasksOfType(DownloadTask.class);
                downloadNotifier.cancel();
            } else if (CANCEL_UPLOAD_ACTION.equals(actionLabel)) {
                uploadQueue.clear();
                removeTasksOfType(FileUploadTask.class);
                uploadNotifier.cancel();
            } else if (PAUSE_UPLOAD_ACTION.equals(actionLabel)) {
                Logger.logDebug("FileTransferService", "doPause.");
                
                // Pausing calls onRestore on the head task, then moves it and the rest of the
                // queue into pendingTasks in that order, so RESUME restarts the head first. The
                // tracker is then cleared and reset.
                if (uploadQueue != null) {
                    final FileTransferTask active = (FileTransferTask) 
                        uploadQueue.peek();
                    if (active != null) {
                        active.onRestore();
                        pendingTasks.add(active);
                        uploadQueue.remove(active);
                    }
                    if (!uploadQueue.isEmpty()) {
                        pendingTasks.addAll(uploadQueue.drain());
                    }
                    uploadQueue.clear();
                    uploadQueue.reset();
                }
                
                uploadNotifier.pause();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return Service.START_STICKY;
    }

    private boolean startDownload(DownloadTask downloadTask) {
        // An empty queue starts a new batch: the notification is prepared, a fresh tracker
        // replaces the old one and the notifier is reset. The task receives the tracker only after
        // this replacement, so its callbacks reach the live queue.
        if (downloadQueue.size() == 0) {
            TransferNotifications.prepareDownloadNotification(this);
            downloadQueue = new ProgressTracker(this);
            downloadNotifier.reset();
        }
        downloadTask.setProgressTracker(downloadQueue);
        downloadTask.setListener(this);
        final boolean result = downloadQueue.add(downloadTask);
        // The notifier receives the queue size after the add, e.g. 3 when two downloads were
        // already queued.
        downloadNotifier.update(BackupState.DOWNLOADING_FILES, downloadQueue.size());
        return result;
        
    }
    
    /**
     * Same batch logic as startDownload, applied to the upload tracker and notifier. It accepts
     * any FileTransferTask.
     */
    protected boolean startUpload(FileTransferTask uploadTask) {
        if (uploadQueue.size() == 0) {
            TransferNotifications.prepareUploadNotification(this);
            uploadQueue = new ProgressTracker(this);
            uploadNotifier.reset();
        }
        uploadTask.setProgressTracker(uploadQueue);
        uploadTask.setListener(this);
        final boolean result = uploadQueue.add(uploadTask);
        uploadNotifier.update(BackupState.UPLOADING_FILES, uploadQueue.size());
        return result;
        
    }
                    
    /**
    *{@inheritDoc}
    */
    @Override
    public void onDestroy() {
        Logger.logDebug("FileTransferService", "onDestroy.");
    }

    /**
    *{@inheritDoc}
    */
    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    @Override
    public void onTaskCompleted(FileTransferTask task) 
    {
        // A download is removed from the download queue. An upload's own callback moves the upload
        // queue on, and queued downloads stay.
        if (task instanceof DownloadTask) {
            downloadQueue.remove(task);
        }
    }

    @Override
    public void onTaskUpdated(FileTransferTask task) 
    {
        // Tasks reported as updated are parked in pendingTasks, from where RESUME_ACTION restarts
        // them.
        FileTransferService.pendingTasks.add(task);
    }


    @Override
    public void onTaskCancelled(FileTransferTask task) 
    {
    }

    @Override
    public void onBytesRemaining(long bytes)
    {
        // Not used
    }

    @Override
    public void onProgress(FileTransferTask task, long remaining, long total) {
        // Not used      
    }

    /**
     * Discards all pending upload and download tasks. Will not touch ongoing
     * tasks.
     */
    public static void clearPendingTasks() {
        FileTransferService.pendingTasks.clear();
    }

    /**
     * Matching uses isInstance, so subclasses count: FileUploadTask.class also removes
     * BackupUploadTask entries. Matches are collected first and then removed with removeAll, so
     * the list is not modified during iteration.
     */
    private static void removeTasksOfType(Class type)
    {
        final List removable = new ArrayList();
        
        Iterator tasks = FileTransferService.pendingTasks.iterator();
        while (tasks.hasNext()) {
            final FileTransferTask task = (FileTransferTask) tasks.next();
            if (type.isInstance(task)) {
                removable.add(task);
            }
        }
        FileTransferService.pendingTasks.removeAll(removable);
    }

    @Override
    public boolean isPaused()
    {
        // Always false, so a task whose listener is this service never takes a paused-only branch
        // such as the one in BackupUploadCallback.
        return false;
    }
    
    @Override
    public final Context getContext() {
        return this;
    }

    public static boolean hasPendingTasks() {
        return !pendingTasks.isEmpty();
    }
}
