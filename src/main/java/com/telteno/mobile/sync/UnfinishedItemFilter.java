/*
 * Backup item filter that accepts every media item that is not a folder; the owning controller is
 * only stored.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.command.MediaItem;

final class UnfinishedItemFilter implements BackupItemFilter {
    final ActionsMenuController owner;

    UnfinishedItemFilter(ActionsMenuController actionsMenuController) {
        owner = actionsMenuController;
    }

    @Override
    public final boolean accept(MediaItem item) {
        return !item.isFolder();
    }
}
