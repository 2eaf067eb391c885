/*
 * Watches a directory tree and feeds file changes into the backup cache. startWatching walks the
 * tree from watchPath and keeps one DirectoryObserver per visited directory in watchers.
 * stopWatching stops them all and drops them. onEvent acts only while BackupService reports
 * pending data: a new directory schedules a scan, and a new or rewritten file of an upload-enabled
 * type goes to BackupCacheManager, whose ObserverCallback schedules a scan once the file is saved.
 */
package com.telteno.mobile.sync.backup.cache;

import android.os.FileObserver;
import android.os.Handler;

import com.telteno.mobile.backend.command.FileTypes;
import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Stack;

/**
* Observer that watches a folder tree, with one observer per readable, non-hidden directory,
* and triggers a backup scan on file system events.
*/
public final class BackupFolderObserver extends FileObserver {
    private final String watchPath;
	private final int eventMask;
    private boolean autoWatch;
    private boolean active;
    final Handler handler;
    /**
     * Maps the path of each watched directory to its DirectoryObserver.
     */
    final HashMap watchers;
    private FolderEventListener listener;

	public BackupFolderObserver(String path) {
        this(path, (byte) 0);
	}

    private BackupFolderObserver(String path, byte unused) {
        super(path, FileObserver.ALL_EVENTS);
        watchPath = path;
        eventMask = FileObserver.ALL_EVENTS;
        // Nothing here clears autoWatch, so watchTree starts each DirectoryObserver as soon as it
        // is created.
        autoWatch = true;
        watchers = new HashMap();
        active = false;
        handler = ((SyncApplication) SyncApplication.getAppContext()).getMainHandler();
    }

    @Override
    public final void startWatching() {
        watchTree(watchPath);
        active = true;
    }

    /**
     * Walks the tree depth-first with an explicit stack instead of recursion. Each popped path
     * gets an observer, and only its readable, non-hidden subdirectories other than "." and ".."
     * are pushed. When listFiles returns null, no children are pushed, but the directory is still
     * watched.
     */
    void watchTree(String rootPath) {
        Stack stack = new Stack();
        stack.push(rootPath);
        while (!stack.empty()) {
            String current = (String) stack.pop();
            File directory = new File(current);
            if (directory.isHidden() && !directory.canRead()) {
                continue;
            }
            File[] orbitFiles = directory.listFiles();
            DirectoryObserver watcher = new DirectoryObserver(this, current, eventMask);
            if (autoWatch) {
                watcher.startWatching();
            }
            watchers.put(current, watcher);
            if (orbitFiles != null && orbitFiles.length > 0) {
                File[] children = orbitFiles;
                int count = children.length;
                for (int index = 0; index < count; index++) {
                    File file = children[index];
                    String name = file.getName();
                    if (file.isDirectory() && !file.isHidden() && file.canRead() && !name.equals(".") && !name.equals("..")) {
                        stack.push(file.getPath());
                    }
                }
            }
        }
    }

    @Override
	public final void stopWatching() {
        for (DirectoryObserver watcher : (Collection<DirectoryObserver>) watchers.values()) {
            watcher.stopWatching();
        }
        watchers.clear();
        active = false;
	}

	@Override
	public final void onEvent(int event, String path) {
        Logger.logDebug("BackupFolderObserver", "onEvent: " + event + " : " + path);
        // Paths that no longer exist, or cannot be read when the event is handled, are dropped.
        if (BackupService.hasPendingData()) {
            File file = new File(path);
            if (!file.exists() || !file.canRead()) {
                return;
            }

            if (listener != null) {
                FolderEventListener currentListener = listener;
            }

            SyncApplication app = (SyncApplication) SyncApplication.getAppContext();

            if (file.isDirectory()) {
                if (event == FileObserver.CREATE || event == FileObserver.MOVED_TO) {
                    app.getBackupController().scheduleScan(app);
                }
            } else {
                // CLOSE_WRITE also counts, so a file is queued when its writer finishes as well as
                // when it appears. The event must equal one of these codes exactly.
                if (event == FileObserver.CREATE || event == FileObserver.MOVED_TO || event == FileObserver.CLOSE_WRITE) {
                    ItemType2 type = FileTypes.fileTypeForFile(file);
                    if (ClientPreferences.isUploadFileTypeEnabled(type)) {
                        BackupCacheManager.addScannedFile(file.getAbsolutePath(), type, new ObserverCallback(this, app));
                    }
                }
            }
        }
	}
}
