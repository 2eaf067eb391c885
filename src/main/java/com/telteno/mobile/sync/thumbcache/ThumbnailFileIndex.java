/*
 * Keeps the CacheRecord entries for one item key and maps version id, width and height to a file
 * in dir named by ThumbnailCache2.buildCacheKey. Lookups check that the file still exists and drop
 * stale entries. hasFileFor also adopts matching non-empty files already on disk. Entries whose
 * width and height are both Integer.MAX_VALUE stand for original-size files, and these are the
 * only entries findById returns.
 */
package com.telteno.mobile.sync.thumbcache;

import com.telteno.mobile.backend.command.ThumbnailInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ThumbnailFileIndex {

  private final List entries = new ArrayList();
  private transient File dir;
  String key;

  public ThumbnailFileIndex( final String key, final File directory )  {
    this.key = key;
    this.dir = directory;
  }

  public final void addEntry( final ThumbnailInfo thumbSize,
                              final long imageId,  
                              final long lastModified )
  {
    CacheRecord entry;
    if( thumbSize == null ) {
      entry = new CacheRecord( Integer.MAX_VALUE,
                               imageId,
                               Integer.MAX_VALUE,
                               lastModified );
    } else {
      entry = new CacheRecord( thumbSize.width, 
                               imageId,
                               thumbSize.height, 
                               lastModified );  
    }
    entries.add( entry );
  }
  
  private void removeEntry( final CacheRecord entry ) {
    entries.remove( entry );
  }

  /**
   * An entry whose itemId equals imageId beats one that does not. Between two with the same match
   * state, the one whose smaller side is nearer requestedSize wins, and later entries win ties.
   * Example: for 200 with matching 100x150 and 320x240, the distances are 100 and 40, so 320x240
   * is chosen. An entry for another version is returned when none matches, and the file's
   * existence is not checked.
   */
  public final File findClosestFile( final int requestedSize, final long imageId ) {
    CacheRecord result = null;
    CacheRecord tmpResult;
    Iterator iterator = entries.iterator();
    do {
      if( !iterator.hasNext() ) {
        break;
      }
      tmpResult = ( CacheRecord )iterator.next();
      if( result != null ) {
        int resultDim = Math.min( result.height, result.width );
        int tmpResultDim = Math.min( tmpResult.height, tmpResult.width );
        boolean isResultMatch = result.itemId == imageId;
        boolean isTmpResultMatch = tmpResult.itemId == imageId;
        if( !isResultMatch || isTmpResultMatch ) {
          if( isTmpResultMatch && !isResultMatch || Math.abs( requestedSize - resultDim ) >= Math.abs( requestedSize - tmpResultDim ) ) {
            result = tmpResult;
          }
        }
      } else {
        result = tmpResult;
      }
    } while( true );
    return result == null ? null : fileOf( result );
  }

  public final File getFileById( final long imageId ) {
    CacheRecord entry = findById( imageId );
    return entry != null ? fileOf( entry ) : null;
  }

  /**
   * Unlike hasFileFor, only recorded entries are consulted; a missing file drops its entry.
   */
  public final boolean hasFileById( final long imageId ) {
    CacheRecord entry = findById( imageId );
    boolean hasFile = entry != null && fileOf( entry ).exists();
    if( !hasFile ) {
      removeEntry( entry );
    }
    return hasFile;
  }
  
  private CacheRecord findById( final long imageId ) {
    Iterator iterator = entries.iterator();
    do {
      if( !iterator.hasNext() ) {
        break;
      }
      CacheRecord entry = ( CacheRecord )iterator.next();
      if( Integer.MAX_VALUE == entry.width && Integer.MAX_VALUE == entry.height && imageId == entry.itemId ) {
        return entry;
      }
    } while( true );
    return null;
  }

  /**
   * thumbSize must be non-null, which ThumbnailCache checks before calling. A non-empty file on
   * disk without an entry is added with its own modification time, so later getFileFor calls find
   * it.
   */
  public final boolean hasFileFor( final ThumbnailInfo thumbSize, final long imageId ) {
    boolean hasFile;
    CacheRecord entry = findEntry( thumbSize, imageId );
    if( entry == null ) {
      String cacheKey = ThumbnailCache2.buildCacheKey( key, imageId, thumbSize.width, thumbSize.height );
      File file = new File( dir, cacheKey );
      if( file.exists() && file.length() != 0L ) {
        addEntry( thumbSize, imageId, file.lastModified() );
        hasFile = true;
      } else {
        hasFile = false;
      }
    } else if( fileOf( entry ).exists() ) {
      hasFile = true;
    } else {
      removeEntry( entry );
      hasFile = false;
    }
    return hasFile;
  }

  /**
   * Returns null unless an entry exists, so callers run hasFileFor first to register files found
   * on disk.
   */
  public final File getFileFor( final ThumbnailInfo thumbSize, final long imageId ) {
    CacheRecord entry = findEntry( thumbSize, imageId );
    return entry != null ? fileOf( entry ) : null;
  }
  
  private CacheRecord findEntry( final ThumbnailInfo thumbSize, final long imageId ) {
    CacheRecord entry;
    if( thumbSize == null ) {
      return null;
    }
    Iterator iterator = entries.iterator();
    do {
      if( !iterator.hasNext() ) {
        break;
      }
      entry = ( CacheRecord )iterator.next();
      if( thumbSize.width == entry.width &&
          thumbSize.height == entry.height && 
          imageId == entry.itemId ) 
      {
        return entry;
      }
    } while( true );
    return null;
  }
  
  private File fileOf( final CacheRecord record ) {
    String cacheKey = ThumbnailCache2.buildCacheKey( key, record.itemId, record.width, record.height );
    return new File( dir, cacheKey );
  }
}
