package com.telteno.mobile.sync.metadata;

import android.database.sqlite.SQLiteDatabase;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.backend.metadata.MetadataBatch;
import com.telteno.mobile.backend.metadata.MetadataOperation;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Executes a sequence of metadata requests for a set of file IDs. Updates are
 * executed in batches of at most 100 file IDs. The batch operation
 * results are stored to the local cache database.
 */
public final class MetadataDownloader implements RequestListener
{
  private final SessionWrapper requestManager;
  
  protected final MetadataListener listener;

  /**
   * File IDs of the current batch.
   */
  private List batch = new ArrayList();
  
  /**
   * Set of (remaining) file IDs for which we need to update the metadata.
   */
  private Set pendingIds;

  private MetadataOperation batchFiles;
  
  private MetadataBatch currentRequest;

  /**
   * Set by cancel(); no further batches are sent until startUpdate() is called again.
   */
  private volatile boolean cancelled;
  
  final SQLiteDatabase database;


  /**
   * Creates a new state object to handle metadata retrieval queue.
   * 
   * @param listener
   *          Results callback receiver.
   */
  public MetadataDownloader(MetadataListener listener, SessionWrapper requestManager, SQLiteDatabase database)
  {
    this.requestManager = requestManager;
    this.listener = listener;
	this.database = database;
  }

  /**
   * This method is called when a backend request completes or fails.
   * <p>
   * If the request completed successfully, this method starts the background
   * task to store the result set. The task will eventually start the call chain
   * for the next step (metadata download). If the batch request failed, this
   * method stops all processing and calls the result listener for failure
   * event.
   * 
   * @param request event source.
   */
  @Override
  public final void onRequestComplete(final BackendRequest request)
  {
    Logger.logDebug("MetadataDownloader", "requestDone");
    // Cleared first so that cancel() finds nothing to cancel once the request has finished.
    currentRequest = null;
    if (request.isSuccessful()) {
      final MetadataBatch batch = (MetadataBatch) request;
      Logger.logDebug("MetadataDownloader", "insertToCache: count of files: " + batch.getOperationCount());
      // Request succeeded, try to store processed metadata to the cache.
      new MetadataBatchTask(this).execute(new MetadataBatch[]{batch});
    } else {
      Logger.logWarning("MetadataDownloader", "request failed");
      request.getErrorMessage();
      // Ends the chain. IDs still in pendingIds are not sent.
      listener.onFailure(request.getStatusCode());
    }
  }

  /**
   * Executes the next backend request
   * <p>
   * If there are more file IDs, continues metadata update using a batch
   * command. If there are no more pending file IDs, sends a completion event to
   * the callback listener object.
   */
  final void updateNext()
  {
    Logger.logDebug("MetadataDownloader", "updateNext");
    if (cancelled) {
      return;
    }
    batch = new ArrayList();

    // Takes at most 100 IDs in HashSet order. For example, 250 pending IDs give batches of 100,
    // 100 and 50, then an empty batch that ends the run with onComplete().
    for (Iterator i = this.pendingIds.iterator(); i.hasNext();) {
      final String fileId = (String) i.next();
      this.batch.add(fileId);
      if (batch.size() == 100) {
          break;
      }
    }

    if (!this.batch.isEmpty()) {
      Logger.logDebug("MetadataDownloader", "updateNext: count " + batch.size());
      // IDs leave pendingIds before the request is sent, so this downloader never sends a failed
      // batch again.
      this.pendingIds.removeAll(this.batch);
      this.batchFiles = new MetadataOperation(this.batch);
      this.currentRequest = new MetadataBatch(this.batchFiles);
      this.requestManager.sendRequest(currentRequest, this);
    } else {
      Logger.logDebug("MetadataDownloader", "updateNext: no more files to update.");
      this.listener.onComplete();
    }
  }

  /**
   * Cancels metadata download in progress.
   */
  final void cancel()
  {
    Logger.logDebug("MetadataDownloader", "cancel");
    // Between batches, while results are being stored, currentRequest is null; the flag stops
    // the next batch from being sent.
    cancelled = true;
    if (currentRequest != null)
    {
        requestManager.cancelRequest(currentRequest);
    }
  }

  /**
   * Starts updating the metadata of the given file IDs.
   */
  public final void startUpdate(Set fileIds)
  {
    Logger.logDebug("MetadataDownloader", "startUpdate : count " + fileIds.size());
    // A copy, so removing sent IDs does not change the caller's set. An empty set completes at
    // once.
    pendingIds = new HashSet(fileIds);
    cancelled = false;
    updateNext();
  }
}
