/*
 * Queues thumbnail downloads and sends them through SessionWrapper while fewer than 10 are active.
 * enqueue merges a request into an equal active one, or takes over an equal pending one's
 * listeners and puts it at the front of pending. downloadNext moves the front request into active
 * and sends it, and each ThumbnailResponseHandler calls downloadNext again when done. cancel drops
 * a request only when all its callbacks are cancelled.
 */
package com.telteno.mobile.sync.thumbcache;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.FileDownloadRequest;
import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.backend.command.ThumbnailInfo;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class ThumbnailRetriever {

  /**
   * Requests waiting to be sent; index 0 goes next, and new or repeated requests are inserted
   * there.
   */
  private final List pending = new ArrayList();
  final Set active = new HashSet();
  private long requestCounter = 0L;
  private final SessionWrapper store;
  final ThumbnailCache cache;
  
  public ThumbnailRetriever( final ThumbnailCache cache, final SessionWrapper store ) {
    this.cache = cache;
    this.store = store;
  }
  
  public final Object enqueue( MediaItem item, ThumbnailInfo thumbSize, File target, ThumbnailCallback callback) {
    // postcondition: all returned values must be unique.
    long taskId = requestCounter++;
    ThumbnailRequest task = new ThumbnailRequest( target, item, thumbSize, taskId, callback );
    synchronized( this ) {
      // If an equal request is running, the callback joins it under the new taskId and no second
      // download is made.
      if( active.contains( task ) ) {
        Iterator iterator = active.iterator();
        do {
          if( !iterator.hasNext() ) {
            break;
          }
          ThumbnailRequest currentTask = ( ThumbnailRequest )iterator.next();
          if( currentTask.equals( task ) ) {
            currentTask.addListener( taskId, callback );
          }
        } while( true );
      } else {
        // The equal pending request is replaced: its listeners move to the new request, which is
        // reinserted at the front, so asking again moves a download ahead.
        if( pending.contains( task ) ) {
          Iterator iterator = pending.iterator();
          ThumbnailRequest currentTask = null;
          do {
            if( !iterator.hasNext() ) {
              break;
            }
            currentTask = ( ThumbnailRequest )iterator.next();
            if( currentTask.equals( task ) ) {
              break;
            }
            currentTask = null;
          } while( true );
          pending.remove( currentTask );
          task.addListeners( currentTask.listeners );
        }
        Logger.logDebug( "ThumbnailRetriever", "sendRequest " + task.file  );
        try {
          // A null size means the original was requested, so the item's data URL is fetched
          // instead of the preview URL.
          String dataUrl = task.size != null ? task.size.url : task.item.getDataUrl();
          task.downloadTask = new FileDownloadRequest( dataUrl, task.file , task );
          synchronized( this ) {
            pending.add( 0, task );
            if( active.size() < 10 ) {
              downloadNext();
            }
          }
        } catch( FileNotFoundException e ) {
          Logger.logError( "ThumbnailRetriever", "filenotfound " + task.file );
          // If creating the FileDownloadRequest throws FileNotFoundException, every listener is
          // told of failure at once.
          task.notifyListeners( cache, false );
        }
      }
    }
    return taskId;
  }

  final void downloadNext() {
    Logger.logDebug( "ThumbnailRetriever", "downloadNext: pending items: " + pending.size() );
    if( !pending.isEmpty() && active.size() < 10 ) {
      ThumbnailRequest task;
      synchronized( this ) {
        task = ( ThumbnailRequest )pending.remove( 0 );
        active.add( task );
      }
      ThumbnailCache2.ensureCacheDir( task.file.getParentFile() );
      store.sendRequest( task.downloadTask, new ThumbnailResponseHandler( this, task ) );
    } else {
      Logger.logDebug( "ThumbnailRetriever", "downloadNext: no more pending downloads" );
    }
  }

  /**
   * Searches pending, then active, for the request holding taskId, and stops at the first match. A
   * pending match is dropped only when all its callbacks report cancelled. An active match in that
   * state loses this listener, which cancels the download and deletes its file if none remain, and
   * then leaves the active set.
   */
  public final void cancel( final Long taskId ) {
    for( Iterator iterator = pending.iterator(); iterator.hasNext(); ) {
      ThumbnailRequest request = ( ThumbnailRequest )iterator.next();
      if( request.hasListener( taskId ) ) {
        MediaItem mediaItem = request.item;
        if( request.isAllDone() ) {
          pending.remove( request );
        }
        return;
      }
    }
    for( Iterator iterator = active.iterator(); iterator.hasNext(); ) {
      ThumbnailRequest request = ( ThumbnailRequest )iterator.next();
      if( request.hasListener( taskId ) ) {
        MediaItem mediaItem = request.item;
        if( request.isAllDone() ) {
          request.removeListener( taskId, store );
          active.remove( request );
        }
        return;
      }
    }
  }
  
}
