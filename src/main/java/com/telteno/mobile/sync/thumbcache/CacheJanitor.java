/*
 * Keeps free space on the cache directory's volume above a floor by tracking a download budget.
 * Each downloaded file's size is subtracted through reserveBytes. When the budget reaches zero, a
 * CacheHarvestTask measures the volume and deletes cache files if free space is at or below 10%,
 * then sets a new budget. The harvesting flag stops a second harvest from starting while one runs.
 */
package com.telteno.mobile.sync.thumbcache;

import android.os.StatFs;

import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.util.Arrays;

public final class CacheJanitor {

  static final String LOG_TAG = "ThumbnailCacheJanitor";
  
  /** 10% allowed fill ratio. */
  static final double MINIMUM_FREE_SPACE_RATIO = 0.1f;
  
  /** not exactly accurate, but good enough. */
  static final int THUMBNAIL_SIZE_GUESSTIMATE = 1024 * 1024;
  
  final File dir;
  
  /**
   * Set by reserveBytes when a harvest starts and cleared by CacheHarvestTask.onPostExecute.
   */
  boolean harvesting;
  
  /**
   * Starts at zero, so the first reserveBytes call, even for 0 bytes, starts a harvest.
   */
  long budget;
  
  public CacheJanitor( final File targetDir ) {
    this.dir = targetDir;
  }
  
  /**
   * Subtracts the given size from the download budget. Cleanup itself 
   * is handled with CacheHarvestTask, started once the budget is used up.
   */
  public final void reserveBytes( final long fileSize ) {
    budget -= fileSize;
    if( budget <= 0 && !harvesting ) {
      Logger.logDebug( LOG_TAG, "downloaded enough, starting harvester. " + budget );
      harvesting = true;
      new CacheHarvestTask( this ).execute( new Long[]{ 0L } );
    }
  }
  
  /**
   * 
   * @return download budget in bytes until the next harvest
   */
  static long computeTrimTarget( final File cacheDir ) {
    // Example: 10,000 MB total and 500 MB free gives a ratio of 0.05 and a target of 1,000 MB, so
    // 500 MB is requested from deleteOldest; if 600 MB is freed, the new budget is 400 MB. With
    // 3,000 MB free, nothing is deleted and the budget is 1,000 MB.
    long trimSize = 0;
    long bytesFree = 0;
    long spaceTotal = 0;
    try {
      String cacheDirAbsolutePath = cacheDir.getAbsolutePath();
      // If StatFs throws, both counts stay 0, the check below skips trimming, and only the minimum
      // budget is returned.
      StatFs disk = new StatFs( cacheDirAbsolutePath );
      long blockSize = disk.getBlockSize();
      bytesFree = disk.getAvailableBlocks() * blockSize;
      spaceTotal = disk.getBlockCount() * blockSize;
    } catch( IllegalArgumentException e ) {
      // The target was not found or unavailable
      Logger.logError( LOG_TAG, "path not found" );
    }
    Logger.logDebug( LOG_TAG, "bytes free : " + bytesFree );
    Logger.logDebug( LOG_TAG, "bytes total: " + spaceTotal );
    // only trim if the stats were returned sanely
    if( bytesFree >= 0 && spaceTotal > 0 ) {
      // The value is the free fraction of the volume, so trimming happens when free space is at or
      // below MINIMUM_FREE_SPACE_RATIO.
      double fillRatio = ( double )bytesFree / spaceTotal;
      Logger.logDebug( LOG_TAG, "fill ratio : " + fillRatio );
      Logger.logDebug( LOG_TAG, "min ratio  : " + MINIMUM_FREE_SPACE_RATIO );
      long bytesTarget = ( long )( spaceTotal * MINIMUM_FREE_SPACE_RATIO );
      long bytesFreed = 0;
      if( fillRatio <= MINIMUM_FREE_SPACE_RATIO ) {
        long bytesToFree = bytesTarget - bytesFree;
        Logger.logDebug( LOG_TAG, "bytes to free: " + bytesToFree );
        if( bytesToFree > 0 ) {
          bytesFreed = deleteOldest( cacheDir, bytesToFree );
        }
      }
      trimSize = bytesTarget - bytesFreed;
    } else {
      Logger.logError( LOG_TAG, "cache dir not found" );
    }
    // Floors the budget at 1 MiB, for example when more was freed than the target or the stats
    // were unavailable.
    return Math.max( THUMBNAIL_SIZE_GUESSTIMATE, trimSize );
  }
  
  /**
   * Sorts the directory's entries with FileAgeComparator and deletes plain files in that order
   * until bytesToFree is reached. Directories are skipped, and only successful deletions count.
   * Returns the bytes actually freed, or 0 for an empty or unlistable directory.
   */
  private static long deleteOldest( final File cache, final long bytesToFree ) {
    long bytesFreed = 0L;
    final File[] cacheChildren = cache.listFiles();
    if( cacheChildren != null && cacheChildren.length != 0 ) {
      long cacheSize = 0L;
      for( File item : cacheChildren ) {
        if( item.isFile() ) {
          cacheSize += item.length();
        }
      }
      Logger.logDebug( LOG_TAG, "Total cache count: " + cacheChildren.length + ", size: " + cacheSize  );
      Arrays.sort( cacheChildren, new FileAgeComparator() );
      for( File item : cacheChildren ) {
        if( bytesFreed >= bytesToFree ) {
          break;
        }
        if( item.isFile() ) {
          long fileSize = item.length();
          Logger.logVerbose( LOG_TAG, "delete: " + item.getName() + ", size: " + fileSize );
          if( item.delete()  ) {
            bytesFreed += fileSize;
          }
        }
      }
      Logger.logDebug( LOG_TAG, "bytes freed  : " + bytesFreed );
    } else {
      Logger.logWarning( LOG_TAG, "cache is empty" );
    }
    return bytesFreed;
  }
}
