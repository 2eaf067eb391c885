/*
 * Handles completion of one ThumbnailRequest sent by ThumbnailRetriever. It removes the request
 * from the active set and reports timeouts and socket errors as lost connections. It then notifies
 * every listener with the success flag and asks the retriever to start the next pending download.
 */
package com.telteno.mobile.sync.thumbcache;

import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorReporter;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;

final class ThumbnailResponseHandler implements RequestListener {

  final ThumbnailRetriever retriever;
  final ThumbnailRequest request;

  ThumbnailResponseHandler( final ThumbnailRetriever retriever, final ThumbnailRequest request ) {
    this.retriever = retriever;
    this.request = request;
  }

  @Override
  public final void onRequestComplete( BackendRequest backendRequest ) {
    Logger.logDebug( "ThumbnailRetriever", "ThumbnailRetriever got response for " + request.item.uniqueKey + " " + request.item.name + " " + backendRequest.isSuccessful() );
    synchronized( this ) {
      // Removing the request first frees the slot that downloadNext checks against its limit of
      // 10.
      retriever.active.remove( request );
    }
    if( backendRequest.hasFailed() ) {
      IOException exception = backendRequest.getFailure();
      if( exception != null && ( exception instanceof InterruptedIOException || exception instanceof SocketException ) ) {
        Logger.logDebug( "ThumbnailRetriever", "Thumbnail request failed due to connection issues." );
        ErrorReporter.report( ErrorClass.ERROR_CLASS_CONNECTION_LOST, exception );
      }
    }
    // Failed requests still notify listeners; onDownloaded then deletes the file and passes null.
    request.notifyListeners( retriever.cache, backendRequest.isSuccessful() );
    Logger.logDebug( "ThumbnailRetriever", "ThumbnailRetriever notified listener " + request.item.uniqueKey + " " +  backendRequest.isSuccessful() );
    retriever.downloadNext();
  }
}
