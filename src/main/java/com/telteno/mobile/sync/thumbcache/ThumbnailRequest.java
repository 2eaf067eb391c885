/*
 * Represents one queued or running download, shared by every caller that asked for the same file.
 * Listeners are (task id, callback) pairs. Progress fans out as onLoadStarted, and completion fans
 * out through ThumbnailCache.onDownloaded. Cancelling removes a pair and stops the download once
 * none remain. equals and hashCode let ThumbnailRetriever find an existing request in its pending
 * list and active set.
 */
package com.telteno.mobile.sync.thumbcache;

import android.util.Pair;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.FileDownloadRequest;
import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.backend.command.ProgressListener;
import com.telteno.mobile.backend.command.ThumbnailInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ThumbnailRequest implements ProgressListener {

  final File file;
  final MediaItem item;
  final ThumbnailInfo size;
  /**
   * Set by ThumbnailRetriever.enqueue before queuing; later sent or cancelled through
   * SessionWrapper.
   */
  FileDownloadRequest downloadTask;
  final List listeners = new ArrayList();
  
  public ThumbnailRequest( final File file, 
                           final MediaItem item, 
                           final ThumbnailInfo size, 
                           final long taskId, 
                           final ThumbnailCallback callback ) 
  {
    this.file = file;
    this.item = item;
    this.size = size;
    listeners.add( new Pair( Long.valueOf( taskId ), callback ) );
  }

  @Override
  public final void onProgress( final long transferred, final long target ) {
    for( Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
      ( ( ThumbnailCallback )( ( Pair )iterator.next() ).second ).onLoadStarted();
    }
  }

  /**
   * True only when every callback reports cancelled; an empty list also yields true.
   */
  public final boolean isAllDone() {
    for( Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
      if( !( ( ThumbnailCallback )( ( Pair )iterator.next() ).second ).isCancelled() ) {
        return false;
      }
    }
    return true;
  }

  public final boolean hasListener( final Long taskId ) {
    for( Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
      if( ( ( Long )( ( Pair )iterator.next() ).first ).equals( taskId ) ) {
        return true;
      }
    }
    return false;
  }

  public final void removeListener( final Long taskId, SessionWrapper store ) {
    for( Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
      Pair pair = ( Pair )iterator.next();
      if( ( ( Long )pair.first ).equals( taskId ) ) {
        // Breaking right after removing keeps the iterator from advancing over a changed list.
        listeners.remove( pair );
        break;
      }
    }

    // With the last listener gone, the download is cancelled and its target file deleted.
    if( listeners.size() == 0 ) {
      store.cancelRequest( downloadTask );
      file.delete();
    }
  }

  @Override
  public final boolean equals( final Object obj ) {
    if( this == obj ) {
      return true;
    }
    if( obj == null || getClass() != obj.getClass() ) {
      return false;
    }
    ThumbnailRequest obj1 = ( ThumbnailRequest )obj;
    // When either side has a size, the sizes alone decide through ThumbnailInfo.equals; item keys
    // are compared only when both sizes are null. hashCode follows the same split.
    if( size != null || obj1.size != null ) {
      if( size != null && size.equals( obj1.size ) ) {
        return true;
      }
      return false;
    }
    return item.uniqueKey.equals( obj1.item.uniqueKey );
  }

  public final void addListener( final Long taskId, final ThumbnailCallback callback ) {
    listeners.add( new Pair( taskId, callback ) );
  }

  public final void addListeners( final List listeners ) {
    this.listeners.addAll( listeners );
  }

  @Override
  public final int hashCode() {
    return size == null ?item.uniqueKey.hashCode() :size.hashCode();
  }

  public final void notifyListeners( ThumbnailCache cache, boolean success ) {
    for( Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
      Pair l = ( Pair )iterator.next();
      cache.onDownloaded( item, size, file, success, (ThumbnailCallback)l.second);
    }
  }
}
