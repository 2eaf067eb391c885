/*
 * Background pass over the offline cache directory. Each entry's name is looked up as a file id in
 * the media database. A known item has its offline state set to 1 when its folder is outdated and
 * to 2 when current. An unknown name has its folder deleted. The owner's callback is told when the
 * pass ends.
 */
package com.telteno.mobile.sync.offline;

import android.os.AsyncTask;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;

final class RefreshFolderTask extends AsyncTask {
    final OfflineFolderRefresher owner;

    private RefreshFolderTask(OfflineFolderRefresher folderRefresher) {
        super();
        this.owner = folderRefresher;
    }

    RefreshFolderTask(OfflineFolderRefresher folderRefresher, byte byte0) {
        this(folderRefresher);
    }

    @Override
    protected final Object doInBackground(Object[] aobj) {
        int deletedFolderCount = 0;
        // list() returns null when the directory does not exist or cannot be read, and then the
        // pass does nothing.
        String[] cachedFiles = (new File(OfflineState.getCacheDirectory())).list();
        if (cachedFiles != null) {
            String[] filesArr = cachedFiles;
            int folderCount = filesArr.length;
            for (int i = 0; i < folderCount; i++) {
                String fileName = filesArr[i];
                MediaItem item = MediaDatabase.getFileById(fileName, owner.database);
                if (item != null) {
                    File folder = new File(OfflineState.getCachePath(item));
                    if (OfflineVersionChecker.isOutdated(folder, item.versionId)) {
                        // The state is only written when subfolderCount differs from the target
                        // value, which avoids redundant database updates.
                        if (item.subfolderCount != 1) {
                            MediaDatabase.setOfflineState(item.uniqueKey, 1, owner.database);
                        }
                    } else if (item.subfolderCount != 2) {
                        MediaDatabase.setOfflineState(item.uniqueKey, 2, owner.database);
                    }
                } else {
                    // file to be deleted from offline
                    Logger.logDebug("OfflineFolderRefresher", "Offline file not found in cache. Remove folder");
                    OfflineFolderRefresher.deleteFolder(new File(OfflineState.getCacheDirectory(), fileName));
                    deletedFolderCount++;
                }
            }
            Logger.logDebug("OfflineFolderRefresher", "refreshOfflineFolder done. Folders deleted: " + deletedFolderCount);
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        super.onPostExecute((Void) obj);
        // Runs on the main thread after doInBackground, so the callback is invoked even when
        // nothing changed.
        owner.callback.onRefreshComplete();
    }
}
