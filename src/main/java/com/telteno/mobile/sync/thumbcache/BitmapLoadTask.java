/*
 * Decodes an image file into a BitmapDrawable and hands it to a ThumbnailCallback, reusing a
 * static memory cache keyed by absolute path. doInBackground stores the decode result in a field,
 * and onPostExecute passes it with the item to callback.onLoaded. A null file or a failed decode
 * therefore still produces a callback, with null. ThumbnailCache also calls decodeBitmap directly
 * for synchronous lookups.
 */
package com.telteno.mobile.sync.thumbcache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.BackgroundTask;
import com.telteno.mobile.sync.util.IoUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BitmapLoadTask extends BackgroundTask {

  private final ThumbnailCallback callback;

  private final MediaItem item;

  private final File file;

  /**
   * Written by doInBackground and read by onPostExecute; null when there is no file or decoding
   * failed.
   */
  private BitmapDrawable bitmap;

  private final boolean storeInCache;
  
  public BitmapLoadTask( ThumbnailCallback callback, 
                         MediaItem mediaItem, 
                         File file, 
                         boolean storeInCache  )
  {
    this.callback = callback;
    this.item = mediaItem;
    this.file = file; 
    this.storeInCache = storeInCache;
  }

  @Override
  protected Object doInBackground(Object[] params) {
    if (file != null) {
      bitmap = decodeBitmap(file);
    } else {
      bitmap = null;
    }
    return null;
  }

  @Override
  protected void onPostExecute(Object result) {
    callback.onLoaded(item, bitmap);
  }

  /**
   * A memory-cache entry is reused only if it was stored at or after the file's current
   * modification time; otherwise the file is decoded again and the entry replaced. Missing or
   * empty files, I/O errors and undecodable content all return null, and nothing is cached for
   * them.
   */
  public static BitmapDrawable decodeBitmap(File file) {
    BitmapDrawable bitmapDrawable = null;
    String fileAbsPath = file.getAbsolutePath();
    CachedBitmap cachedBitmap;
    // Every MEMORY_CACHE read and write here holds the BitmapLoadTask class lock, so concurrent
    // decodes see one consistent cache.
    synchronized( BitmapLoadTask.class ) {
      cachedBitmap = ( CachedBitmap )ThumbnailCache.MEMORY_CACHE.get( fileAbsPath );
    }
    if( cachedBitmap != null && cachedBitmap.lastModified >= file.lastModified() ) {
      bitmapDrawable = cachedBitmap.drawable;
    } else  if (file.exists() && file.length() > 0) {
      FileInputStream fileInputStream = null;
      try {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTempStorage = new byte[16 * 1024];
        options.inPurgeable = true;
        options.inInputShareable = true;
        // RGB_565 uses two bytes per pixel, so a 200x200 thumbnail needs 80,000 bytes instead of
        // 160,000 with ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        fileInputStream = new FileInputStream(file);
        FileDescriptor fileDescriptor = fileInputStream.getFD();
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        if (bitmap == null) {
          // The finally block still closes the stream on this early return.
          return null;
        }
        bitmapDrawable = new BitmapDrawable( SyncApplication.getAppContext().getResources(), bitmap);
        cachedBitmap = new CachedBitmap( file, bitmapDrawable );
        synchronized( BitmapLoadTask.class ) {
          ThumbnailCache.MEMORY_CACHE.put( fileAbsPath, cachedBitmap );
        }
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        IoUtils.close( fileInputStream );
      } 
    }
    return bitmapDrawable;
  }

}
