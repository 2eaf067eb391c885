/*
 * Prepares an offline download before the file itself is fetched. First the large (preview)
 * thumbnail is saved into the offline folder, then the small thumbnail, each as a JPEG, and only
 * then does the inherited download run. Each thumbnail comes from the ThumbnailCache either at
 * once or later through LargeThumbnailCallback or SmallThumbnailCallback. Because of this, the
 * chain execute, retrieveSmallThumbnail, finishDownload, super.execute may continue on a callback
 * instead of inside execute.
 */
package com.telteno.mobile.sync.offline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.backend.command.ThumbnailInfo;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.filetransfer.DownloadTask;
import com.telteno.mobile.sync.notification.BackupState;
import com.telteno.mobile.sync.notification.BackupStateEvent;
import com.telteno.mobile.sync.thumbcache.ThumbnailCache;
import com.telteno.mobile.sync.util.IoUtils;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public final class OfflineDownloadTask extends DownloadTask {
    /**
     * Set when a thumbnail file cannot be opened for writing. finishDownload then reports a
     * failure instead of downloading.
     */
    private boolean notEnoughSpace = false;
    private final String folder;
    private final ThumbnailCache cache;
    /**
     * The session and context are kept because finishDownload may run later from a thumbnail
     * callback and still needs both for super.execute.
     */
    private SessionWrapper resultCallback;
    private Context context;

    public OfflineDownloadTask(MediaItem pDownloadedFile, Uri pUri, String pFolder, ThumbnailCache pFileCache) {
        super(pDownloadedFile, pUri, pFolder, true, false);
        cache = pFileCache;
        folder = pFolder;
    }

    @Override
    public final void execute(SessionWrapper pResultCallback, Context pContext) {
        resultCallback = pResultCallback;
        context = pContext;
        // Progress starts at 0 for this file's name on the notifier shared with OfflineService.
        OfflineService.getProgressNotifier().update(BackupState.DOWNLOADING_FILES, request.name, 0.0F);
        if (request.hasThumbnails()) {
            MediaItem media = request;
            Logger.logDebug("OfflineDownloadTask", "retrieveLargeThumbnail");
            // A null result means the load continues asynchronously and LargeThumbnailCallback
            // resumes the chain. A non-null result continues the chain right here.
            BitmapDrawable tempBmp = cache.getCachedBitmap(media, media.preview, new LargeThumbnailCallback(this, media), true);
            if (tempBmp != null) {
                Logger.logDebug("OfflineDownloadTask", "large thumbnail synchronously retrieved. Saving....");
                saveThumbnail(tempBmp, media.preview);
                retrieveSmallThumbnail(media);
            }
        } else {
            // An item without thumbnails goes straight to the file download.
            finishDownload();
        }
    }

    /**
     * Second step of the chain: a non-null cached bitmap is saved and the download starts at once.
     * Otherwise SmallThumbnailCallback does both later.
     */
    final void retrieveSmallThumbnail(MediaItem info) {
        Logger.logDebug("OfflineDownloadTask", "retrieveSmallThumbnail");
        BitmapDrawable tempBmp = cache.getCachedBitmap(info, info.thumbnail, new SmallThumbnailCallback(this, info), true);
        if (tempBmp != null) {
            Logger.logDebug("OfflineDownloadTask", "small thumbnail synchronously retrieved. Saving....");
            saveThumbnail(tempBmp, info.thumbnail);
            finishDownload();
        }
    }

    final void saveThumbnail(BitmapDrawable bmpDrawable, ThumbnailInfo info) {
        // The file name is the thumbnail's cache key inside the offline folder. OfflineFileCache
        // reads the small thumbnail back from the same name.
        File file = new File(folder, info.getCacheKey());
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            Bitmap bmp = bmpDrawable.getBitmap();
            // Saved as JPEG at quality 85, so the stored thumbnail is re-encoded and not copied
            // byte for byte.
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
            Logger.logDebug("OfflineDownloadTask", "thumbnail saved to offline: " + bmp.getWidth() + "x" + bmp.getHeight());
        } catch (FileNotFoundException e) {
            // Only a failure to open the file is recorded. Compression itself returns no error
            // that is checked.
            notEnoughSpace = true;
        } finally {
            IoUtils.close(out);
        }
    }

    final void finishDownload() {
        // When the inherited active flag is set, nothing more happens for this task: no failure is
        // posted and no download starts.
        if (active) {
            Logger.logDebug("OfflineDownloadTask", "Cancelled. Skip file download.");
        } else if (notEnoughSpace) {
            String msg = context.getString(R.string.ERROR_UNABLE_TO_LOAD_NOT_ENOUGH_SPACE);
            postFailure(new FileNotFoundException(msg));
        } else {
            Logger.logDebug("OfflineDownloadTask", "Starting to download file");
            // Hands over to DownloadTask with the session and context stored by execute.
            super.execute(resultCallback, context);
        }
    }

    public final MediaItem getDownloadedFile() {
        return request;
    }

    @Override
    protected final BackupStateEvent getServiceStatus() {
        return OfflineService.getProgressNotifier();
    }
}
