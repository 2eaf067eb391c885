/*
 * Resolves a MediaItem and a size to a file under cacheDir, then loads it with BitmapLoadTask or
 * queues a download through ThumbnailRetriever. A ThumbnailFileIndex per uniqueKey records which
 * sizes exist. Downloads finish in onDownloaded, which charges the CacheJanitor budget, records
 * the file and decodes it. Results reach callers through ThumbnailCallback.onLoaded, where null
 * means no image.
 */
package com.telteno.mobile.sync.thumbcache;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.backend.command.ThumbnailInfo;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.LruMap;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.util.Map;

public class ThumbnailCache {
  
  /**
   * Drawables keyed by absolute file path, shared by all instances and used only inside
   * BitmapLoadTask.decodeBitmap under its class lock.
   */
  final static LruMap MEMORY_CACHE = new LruMap( 50 );
  
  /**
   * One ThumbnailFileIndex per item uniqueKey, created lazily by getFileIndex and emptied by
   * clearDiskFiles.
   */
  private final Map bitmapMap = new LruMap( 1024 );
  private final File cacheDir;
  private final ThumbnailRetriever retriever;
  private final CacheJanitor janitor;
  SessionWrapper backend;
  SQLiteDatabase database;
  
  public ThumbnailCache( final File cacheDir, 
                         final SessionWrapper backend, 
                         final SQLiteDatabase database ) {
    this.cacheDir = cacheDir;
    ThumbnailCache2.ensureCacheDir( cacheDir );
    this.retriever = new ThumbnailRetriever( this, backend );
    this.backend = backend;
    this.database = database;
    janitor = new CacheJanitor( cacheDir );
    // The budget starts at zero, so this starts an initial harvest that sets the first real
    // budget.
    janitor.reserveBytes( 0 );
  }

  /**
   * A size of Integer.MAX_VALUE asks for the original, and only MEDIA_IMAGE items take that path.
   * Once an original download is queued, doCache is false: a cached preview or the closest cached
   * file is still loaded as an interim image, but no preview download is added.
   */
  public void requestThumbnail( MediaItem item, final int size, ThumbnailCallback callback ) {
    ThumbnailFileIndex fileIndex = getFileIndex( item );
    boolean doCache = true;
    BitmapLoadTask loadTask;
    // Fetch original size
    if( size == Integer.MAX_VALUE && item.type == ItemType2.MEDIA_IMAGE ) {
      // hasFileById consults only recorded entries, which onDownloaded adds for original-size
      // files.
      if(  fileIndex.hasFileById( item.versionId ) ) {
        File file = fileIndex.getFileById( item.versionId );
        loadTask = new BitmapLoadTask( callback, item, file, doCache );
        loadTask.execute( new Void[0] );
        return;
      }
      // download if not available
      String filename = ThumbnailCache2.buildCacheKey( item.uniqueKey, item.versionId, Integer.MAX_VALUE, Integer.MAX_VALUE );
      File target = new File( cacheDir, filename );
      retriever.enqueue( item, null, target, callback );
      // doesn't make sense to cache original size.
      doCache = false;
    }
    ThumbnailInfo preview = item.getPreview();
    if( preview != null ) {
      File file;
      if( fileIndex.hasFileFor( preview, item.versionId ) ) {
        file = fileIndex.getFileFor( preview, item.versionId );
        // do not re-cache file if we just fetched the original size
        doCache = size != Integer.MAX_VALUE;
      } else {
        // get a file from the cache if one of approximate size available
        file = fileIndex.findClosestFile( size, item.versionId );
        // download preview if original size is not available
        // if original size is not available, but we fetched it, also return the already fetched image
        if( doCache ) {
          // Reached only when the original was not requested, so each call queues at most one
          // download.
          String cacheName = ThumbnailCache2.buildCacheKey( item.uniqueKey, item.versionId, preview.width, preview.height );
          File destination = new File( cacheDir, cacheName );
          retriever.enqueue( item, preview, destination, callback );
        }
        doCache = false;
      }
      // file may be null when nothing is cached, and BitmapLoadTask then reports null. A queued
      // download later reports again, so the callback can receive onLoaded twice.
      loadTask = new BitmapLoadTask( callback, item, file, doCache );
      loadTask.execute( new Void[0] );
    } else { 
      // return null if no preview available
      loadTask = new BitmapLoadTask( callback, item, null, false );
      loadTask.execute( new Void[0] );
    }
  }
  
  /**
   * Decodes on the calling thread when the exact size is on disk. Otherwise it returns null, and
   * queues a download whose result arrives through callback only if downloadIfNotExist is set and
   * the device is online.
   */
  public BitmapDrawable getCachedBitmap( MediaItem item, 
                                         ThumbnailInfo thumbSize,
                                         ThumbnailCallback callback,
                                         boolean downloadIfNotExist ) 
  {
    ThumbnailFileIndex fileIndex = getFileIndex( item );
    BitmapDrawable drawable = null;
    if( thumbSize != null ) {
      if( fileIndex.hasFileFor( thumbSize, item.versionId ) ) {
        File file = fileIndex.getFileFor( thumbSize, item.versionId );
        drawable = BitmapLoadTask.decodeBitmap( file );
      } else {
        if (downloadIfNotExist) {
          if (OfflineState.isOffline()) {
            Logger.logDebug(ThumbnailCache.class.getSimpleName(), "Offline.");
          } else {
            String cacheName = ThumbnailCache2.buildCacheKey(item.uniqueKey,
                item.versionId, thumbSize.width, thumbSize.height);
            ThumbnailCache2.ensureCacheDir(cacheDir);
            retriever.enqueue(item, thumbSize, new File(cacheDir, cacheName),
                callback);
          }
        }
      }
    }
    return drawable;
  }

  /**
   * Expects the non-null Long that fetchThumbnail returned.
   */
  public final void cancelRequest( Object taskId ) {
    retriever.cancel( ( ( Long )taskId ).longValue() );
  }

  /**
   * Returns a task id only when a download is queued. When offline, or when thumbSize is null,
   * onLoaded is called with null at once.
   */
  public final Object fetchThumbnail( MediaItem item, ThumbnailInfo thumbSize, ThumbnailCallback callback ) {
    ThumbnailFileIndex fileIndex = getFileIndex( item );
    Object taskId = null;
    // return nothing, if requires preview but the preview doesn't exist
    if( thumbSize != null ) {
      if( fileIndex.hasFileFor( thumbSize, item.versionId ) ) {
        File file = fileIndex.getFileFor( thumbSize, item.versionId );
        new BitmapLoadTask( callback, item, file, true ).execute( new Void[0] );
      } else {
        if (OfflineState.isOffline()) {
          Logger.logDebug(ThumbnailCache.class.getSimpleName(), "Offline.");
          callback.onLoaded( item, null );
        } else {
          String filename = ThumbnailCache2.buildCacheKey(item.uniqueKey,
            item.versionId, thumbSize.width, thumbSize.height);
          ThumbnailCache2.ensureCacheDir( cacheDir );
          // download thumbnail if one doesn't exist
          File target = new File( cacheDir, filename );
          taskId = retriever.enqueue( item, thumbSize, target, callback );
        }
      }
    } else {
      callback.onLoaded( item, null );
    }
    
    return taskId;
  }
  
  /**
   * Builds cacheDir/itemType/uniqueKey.group, creating the type directory if needed.
   */
  public File getCacheFile( MediaItem item ) {
    ItemType2 itemType = item.type;
    File itemTypeDir = new File( cacheDir + File.separator + itemType );
    itemTypeDir.mkdirs();
    return new File( itemTypeDir, item.uniqueKey + "." + item.group );
  }

  /**
   * doCache is the download's success flag from ThumbnailRequest.notifyListeners. On success, the
   * file length is charged to the budget, an index entry is added (a null thumbSize makes an
   * original-size entry), and the file is decoded for callback. On failure, the target file is
   * deleted and callback gets null.
   */
  public final void onDownloaded( MediaItem item, ThumbnailInfo thumbSize, File output, boolean doCache, ThumbnailCallback callback ) {
    if( doCache ) {
      long fileSize = output.length();
      janitor.reserveBytes( fileSize );
      long versionId = item.versionId;
      getFileIndex( item ).addEntry( thumbSize, versionId, System.currentTimeMillis() );
      new BitmapLoadTask( callback, item, output, true ).execute( new Void[0] );
    } else {
      // no preview, so return null
      output.delete();
      callback.onLoaded( item, null );
    }
  }

  /**
   * Type subdirectories are emptied first because File.delete removes a directory only when it is
   * empty, which lets clearDiskFiles delete them.
   */
  public final void clear() {
    for( ItemType2 type : ItemType2.values() ) {
      File f = new File( cacheDir.toString() + File.separator + type );
      if( f.exists() ) {
        for( File child : f.listFiles() ) {
          child.delete();
        }
      }
    }
    clearDiskFiles();
  }

  private ThumbnailFileIndex getFileIndex( MediaItem item ) {
    String key = item.uniqueKey;
    ThumbnailFileIndex fileIndex = ( ThumbnailFileIndex )bitmapMap.get( key );
    if( fileIndex == null ) {
      fileIndex = new ThumbnailFileIndex( key, cacheDir );
      bitmapMap.put( key, fileIndex );
    }
    return fileIndex;
  }
  
  private void clearDiskFiles() {
    this.bitmapMap.clear();
    File[] files = cacheDir.listFiles();
    if( files == null ) {
      return;
    }
    for( File file : files ) {
      file.delete();
    }
  }
}
