/*
 * Background task that creates a BackupFolderObserver for each image and video scan root, starts
 * them all, and then hands the map of folder to observer to the listener. Cancellation is checked
 * after each observer is created and after each is started. When the task is cancelled, every
 * observer already in the map is stopped and the map is emptied.
 */
package com.telteno.mobile.sync.backup.cache;

import android.os.AsyncTask;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.util.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

public final class RegisterObserversTask extends AsyncTask {
    /**
     * Keyed by BackupFolder; filled in doInBackground and passed to the listener in onPostExecute.
     */
    private final HashMap observers;
    private final BackupFolderObserversListener listener;
    private static String TAG = "BackupFolderObserverRegistrationTask";

    @Override
    protected final Object doInBackground(Object[] params) {
        Logger.logDebug(TAG, "Registering BackupFolderObservers task start...");
        // Observers for all roots are created before any is started, so a cancel during creation
        // leaves nothing watching.
        List roots = ScanManager.buildScanRoots(new ItemType2[]{ItemType2.MEDIA_IMAGE, ItemType2.MEDIA_VIDEO});
        if (!stopIfCancelled()) {
            for(Iterator i = roots.iterator(); i.hasNext();) {
                BackupFolder folder = (BackupFolder) i.next();
                String path = folder.getRootPath();
                BackupFolderObserver observer = new BackupFolderObserver(path);
                observers.put(folder, observer);
                if(stopIfCancelled()) {
                    return null;
                }
            }

            for (BackupFolderObserver observer : (Collection<BackupFolderObserver>) observers.values()) {
                observer.startWatching();
                if (stopIfCancelled()) {
                    return null;
                }
            }
            
            return null;
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        super.onPostExecute((HashMap) result);
        Logger.logDebug(TAG, "...registering BackupFolderObservers task done.");
        listener.setBackupFolderObservers(observers);
    }

    public RegisterObserversTask(BackupFolderObserversListener pListener) {
        observers = new HashMap();
        // onPostExecute calls the listener without a check, so a null listener fails here at
        // construction.
        Assert.assertNotNull(pListener);
        listener = pListener;
    }

    /**
     * Returns true when the task is cancelled, after stopping every observer registered so far and
     * clearing the map so that no partial set reaches the listener.
     */
    private boolean stopIfCancelled() {
        boolean result;
        if (isCancelled()) {
            for (Map.Entry entry : (Set<Map.Entry>) observers.entrySet()) {
                ((BackupFolderObserver) entry.getValue()).stopWatching();
            }

            observers.clear();
            Logger.logDebug(TAG, "...registering BackupFolderObservers task cancelled.");
            result = true;
        } else {
            result = false;
        }
        return result;
    }
}
