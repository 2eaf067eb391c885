package com.telteno.mobile.sync.offline;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.backend.command.ThumbnailInfo;
import com.telteno.mobile.sync.thumbcache.BitmapLoadTask;
import com.telteno.mobile.sync.thumbcache.ThumbnailCache;
import com.telteno.mobile.sync.thumbcache.ThumbnailCallback;

import java.io.File;

/**
 * A thumbnail cache that, while OfflineState reports offline, serves folder-like items from images
 * stored in the item's offline cache path. Other items, and every item while online, use the
 * inherited ThumbnailCache. getCacheFile checks for a full offline copy of the file first.
 */
public final class OfflineFileCache extends ThumbnailCache {
    private final OfflineThumbnailHelper thumbnailHelper = new OfflineThumbnailHelper();

    public OfflineFileCache(File file, SessionWrapper backend, SQLiteDatabase localdb) {
        super(file, backend, localdb);
    }

    @Override
    public final File getCacheFile(MediaItem item) {
        File file;
        file = new File(OfflineState.getCachePath(item) + File.separator + item.name);
        if (!file.exists()) {
            file = super.getCacheFile(item);
        }
        return file;
    }

    @Override
    public final void requestThumbnail(MediaItem data, int targetSlot, ThumbnailCallback callback) {
        if (!OfflineState.isOffline()) {
            super.requestThumbnail(data, targetSlot, callback);
        } else if (data.isFolderLike()) {
            File file = data.preview != null
                    ? new File(OfflineState.getCachePath(data) + File.separator + data.preview.getCacheKey())
                    : null;
            new BitmapLoadTask(callback, data, file, false).execute(new Void[0]);
        } else {
            super.requestThumbnail(data, targetSlot, callback);
        }
    }

    @Override
    public final BitmapDrawable getCachedBitmap(MediaItem item, ThumbnailInfo thumbnail, ThumbnailCallback callback, boolean doLoadThumbnail) {
        if (!OfflineState.isOffline()) {
            return super.getCachedBitmap(item, thumbnail, callback, doLoadThumbnail);
        }
        if (item.isFolderLike()) {
            // offline folders always use the stored small thumbnail
            File file = item.thumbnail != null
                    ? new File(OfflineState.getCachePath(item) + File.separator + item.thumbnail.getCacheKey())
                    : null;
            return file != null ? BitmapLoadTask.decodeBitmap(file) : null;
        }
        return super.getCachedBitmap(item, thumbnail, callback, doLoadThumbnail);
    }
}
