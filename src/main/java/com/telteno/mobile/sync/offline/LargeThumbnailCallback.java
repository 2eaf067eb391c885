/*
 * Carries on an OfflineDownloadTask when its large thumbnail arrives after the cache could not
 * return it at once.
 */
package com.telteno.mobile.sync.offline;

import android.graphics.drawable.BitmapDrawable;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.thumbcache.ThumbnailCallback;
import com.telteno.mobile.sync.util.Logger;

final class LargeThumbnailCallback implements ThumbnailCallback {
    final OfflineDownloadTask owner;
    final MediaItem file;

    LargeThumbnailCallback(OfflineDownloadTask offlineDownloadTask, MediaItem mediaitem) {
        super();
        this.owner = offlineDownloadTask;
        this.file = mediaitem;
    }

    @Override
    public final void onLoaded(MediaItem item, BitmapDrawable result) {
        // A non-null bitmap is saved as the preview and the small-thumbnail step follows. A null
        // result is only logged, so the task chain stops here and the file download is never
        // started.
        if (result != null) {
            Logger.logDebug("OfflineDownloadTask", "large thumbnail asynchronously fetched. Saving....");
            this.owner.saveThumbnail(result, file.preview);
            this.owner.retrieveSmallThumbnail(file);
        } else {
            Logger.logDebug("OfflineDownloadTask", "failed to get large thumbnail");
        }
    }

    @Override
    public final void onLoadStarted() {
    }

    @Override
    public final boolean isCancelled() {
        // Always returning false means the thumbnail load is never dropped as cancelled.
        return false;
    }
}
