/*
 * BackupFolderObserver hands this callback to BackupCacheManager; once files are reported saved,
 * it schedules a backup scan through the application's backup controller.
 */
package com.telteno.mobile.sync.backup.cache;

import com.telteno.mobile.sync.SyncApplication;

final class ObserverCallback implements FilesSavedCallback {
    final BackupFolderObserver observer;
    final SyncApplication app;

    ObserverCallback(BackupFolderObserver pObserver, SyncApplication pApp) {
        observer = pObserver;
        app = pApp;
    }

    @Override
    public final void onFilesSaved() {
        app.getBackupController().scheduleScan(app);
    }
}
