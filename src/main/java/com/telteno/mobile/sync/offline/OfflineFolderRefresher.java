/*
 * Keeps the offline cache directory in step with the media database. refresh stores the callback
 * and database in fields that RefreshFolderTask reads in the background, then runs it. The static
 * helpers delete one item's offline folder by its unique key.
 */
package com.telteno.mobile.sync.offline;

import android.database.sqlite.SQLiteDatabase;

import com.telteno.mobile.sync.util.Logger;

import java.io.File;

import junit.framework.Assert;

public final class OfflineFolderRefresher {
    RefreshCallback callback;
    SQLiteDatabase database;

    public final void refresh(RefreshCallback pCallback, SQLiteDatabase pDatabase) {
        Logger.logDebug("OfflineFolderRefresher", "refreshOfflineFolder");
        callback = pCallback;
        database = pDatabase;
        (new RefreshFolderTask(this, (byte) 0)).execute(new String[0]);
    }

    /**
     * Deletes the direct children of the folder and then the folder itself. A path that exists but
     * is not a directory fails the junit assertion. A missing folder is a no-op.
     */
    static void deleteFolder(File pFolder) {
        if (pFolder.exists()) {
            Assert.assertTrue(pFolder.isDirectory());
            String[] files = pFolder.list();
            for (String fileName : files) {
                (new File(pFolder, fileName)).delete();
            }
            pFolder.delete();
            Logger.logDebug("OfflineFolderRefresher", "Offline folder pFolder " + pFolder + " no longer valid. " + "Removed " + files.length + " files.");
        }
    }

    /**
     * The folder name is the item's unique key under the cache directory.
     */
    public static void deleteOfflineFolder(String pUniqueKey) {
        File folder = new File(OfflineState.getCacheDirectory(), pUniqueKey);
        deleteFolder(folder);
    }

}
