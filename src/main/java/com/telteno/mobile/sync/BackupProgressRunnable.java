/*
 * Polls the backup service every five seconds to show its progress in the view's text flipper, and
 * removes that progress display once the service has stopped.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.backup.BackupService;

final class BackupProgressRunnable implements Runnable {
    final StatusCloudView view;

    BackupProgressRunnable(StatusCloudView statusCloudView) {
        view = statusCloudView;
    }

    @Override
    public final void run() {
        if (!BackupService.isRunning()) {
            view.textFlipper.removeView(view.backupText);
            view.textFlipper.stopFlipping();
            view.hideBackupProgress();
            return;
        }
        int count = BackupService.getTransferCount();
        view.backupText.setText(String.format(view.backingUpMessage, String.valueOf(count)) + "%");
        // Reposting itself keeps the poll going until the stopped branch returns without
        // reposting.
        view.handler.postDelayed(this, 5000L);
    }
}
