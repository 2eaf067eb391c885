package com.telteno.mobile.sync;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;

import com.telteno.mobile.backend.command.DeleteFileRequest;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.util.Logger;

import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A service that deletes the files marked for deletion from the backend.
 **/
public class DeleteService extends Service {
    private final static String TAG = "DeleteService";
    /**
     * Sets of file names, cast back to String in deleteNextFile. filesToDelete is replaced on each
     * startDelete.
     */
    Set filesToDelete = new HashSet();
    Set failedFiles = new HashSet();
    BackendRequest currentTask;

    /**
     * Loads the files marked for deletion and starts deleting them, unless a delete is already running.
     */
    void startDelete() {
        // A non-null currentTask means a request is in flight. A start while one runs is ignored
        // and the current pass continues.
        if (currentTask == null) {
            filesToDelete = MediaDatabase.getMarkedForDeletion(((SyncApplication) getApplication()).getSyncDatabase());
            Logger.logDebug(TAG, "startDelete. Files marked for deletion: " + filesToDelete.size());
            if (filesToDelete.size() == 0) {
                Logger.logDebug(TAG, "no files marked for deletion.");
                stopSelf();
            } else if (currentTask == null) {
                deleteNextFile();
            }
        }
    }

    void clearCurrentTask() {
        currentTask = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The Handler binds to the thread running onStartCommand, so the work runs after this call
        // returns. NOT_STICKY: a killed service is not restarted, and the deletion marks stay in
        // the database for the next start.
        new Handler().post(new DeleteServiceRunnable(this));
        return START_NOT_STICKY;
    }

    /**
     * This method starts the next delete request if there are files to delete.
     * If there are no more files to be deleted, failed files are unmarked, the user is notified and the service is stopped.
     */
    final void deleteNextFile() {
        try {
            // next() on an empty set throws NoSuchElementException, which is the end-of-list
            // signal. Any element may be picked, so the file must leave the set before the next
            // call or it is sent again.
            String file = (String) filesToDelete.iterator().next();
            Logger.logDebug(TAG, "Deleting file: " + file);
            currentTask = new DeleteFileRequest(file);
            ((SyncApplication) getApplication()).getBackendSession().sendRequest(currentTask, new DeleteResultCallback(this, file));
        } catch (NoSuchElementException e) {
            Logger.logDebug(TAG, "No more files to delete.");
            if (failedFiles.size() > 0) {
                SQLiteDatabase db = ((SyncApplication) getApplication()).getSyncDatabase();
                // Failed files lose their deletion mark, and one error dialog covers the whole
                // batch.
                MediaDatabase.clearMarkedForDeletion((String[]) failedFiles.toArray(new String[0]), db);
                startActivity(DialogActivity.createErrorIntent(this, getResources().getString(R.string.ERROR_DELETE_FAILED_TITLE)));
                failedFiles.clear();
            }
            stopSelf();
        }
    }
}
