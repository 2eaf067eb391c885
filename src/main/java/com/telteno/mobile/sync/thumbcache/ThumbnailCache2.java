/*
 * Static helpers for a thumbnail cache: building cache keys, creating the cache directory, and
 * choosing the image thumbnail closest to a requested size.
 */
package com.telteno.mobile.sync.thumbcache;

import com.telteno.mobile.backend.command.FileTypes;
import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.backend.command.ThumbnailInfo;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;

public final class ThumbnailCache2 {

    /**
     * For example, photo.jpg, 1000, 96 and 64 give photo.jpg_1000_96x64.
     */
    public static String buildCacheKey(String name, long lastModified, int width, int height) {
        return name + "_" + lastModified + "_" + width + "x" + height;
    }

    public static void ensureCacheDir(File cacheDir) {
        // Make sure the cache directory exists
        if (!cacheDir.exists()) {
            // A failed mkdirs is only logged, not thrown.
            if (!cacheDir.mkdirs()) {
                Logger.logError("Cache", "Thumbnail cache cannot be created");
            }
        }
    }

    /**
     * Returns null when no entry is a non-null image. With representedSize 100, an 80x60 thumb
     * (distance 20) beats a 128x96 one (distance 28). On equal distance the later entry wins
     * because of the >= comparison.
     */
    public static ThumbnailInfo selectThumbnail(ThumbnailInfo[] thumbnails, int representedSize) {
        ThumbnailInfo resultThumb = null;
        for (ThumbnailInfo thumb : thumbnails) {
            if (thumb == null) {
                continue;
            }

            // prefer image thumbs (i.e. skip video thumbs)
            if (FileTypes.fileTypeForExtension(thumb.fileName) != ItemType2.MEDIA_IMAGE) {
                continue;
            }

            if (resultThumb == null) {
                // first candidate
                resultThumb = thumb;
            } else {
                // compare the longer sides against the requested size
                int longerSide = Math.max(resultThumb.height, resultThumb.width);
                int resultDistance = Math.abs(representedSize - longerSide);

                longerSide = Math.max(thumb.height, thumb.width);
                int thumbDistance = Math.abs(representedSize - longerSide);

                if (resultDistance >= thumbDistance) {
                    resultThumb = thumb;
                }
            }
        }
        return resultThumb;
    }

}
