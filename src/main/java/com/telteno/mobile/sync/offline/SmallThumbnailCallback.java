/*
 * Last thumbnail step of OfflineDownloadTask, used when the small thumbnail was not available at
 * once.
 */
package com.telteno.mobile.sync.offline;

import android.graphics.drawable.BitmapDrawable;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.thumbcache.ThumbnailCallback;
import com.telteno.mobile.sync.util.Logger;

final class SmallThumbnailCallback implements ThumbnailCallback {

    final OfflineDownloadTask owner;
    final MediaItem file;

    SmallThumbnailCallback(OfflineDownloadTask offlineDownloadTask, MediaItem mediaitem) {
        super();
        this.owner = offlineDownloadTask;
        this.file = mediaitem;
    }

    @Override
    public final void onLoaded(MediaItem item, BitmapDrawable result) {
        // A non-null bitmap is saved under the item's small thumbnail key and the file download
        // begins. A null result is only logged, so the chain stops and the file is not downloaded.
        if (result != null) {
            Logger.logDebug("OfflineDownloadTask", "small thumbnail asynchronously fetched. Saving....");
            this.owner.saveThumbnail(result, file.thumbnail);
            this.owner.finishDownload();
        } else {
            Logger.logDebug("OfflineDownloadTask", "failed to get small thumbnail");
        }
    }

    @Override
    public final void onLoadStarted() {
    }

    @Override
    public final boolean isCancelled() {
        // Always false, so the thumbnail load is never abandoned as cancelled.
        return false;
    }

}
