package com.telteno.mobile.sync.metadata;

import android.database.SQLException;
import android.os.AsyncTask;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.backend.command.batch.Request;
import com.telteno.mobile.backend.command.batch.Response;
import com.telteno.mobile.backend.metadata.MetadataBatch;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Threaded task to store a batch of metadata to local cache database.
 * <p>
 * Operates on provided (successful) batch result and the database the parent
 * manager instance provided. Stores updated metadata to the cache (MediaDatabase).
 * <p>
 * If successful, the manager continues batch processing. If a write failure occurs,
 * the manager reports a failure event.
 */
final class MetadataBatchTask extends AsyncTask
{
  /**
   * Written on the background thread and read in onPostExecute on the main thread.
   */
  private SQLException error = null;

  private Map metadataById;
  
  final MetadataDownloader downloader;

  /**
   * Creates the batch task.
   */
  MetadataBatchTask(MetadataDownloader downloader)
  {
    super();
	this.downloader = downloader;
  }

  /**
   * Performs the background task.
   * <p>
   * Expects the batch result object as input. Processes the batch result
   * details and stores the metadata objects to local database. Sets the SQL
   * exception member variable in case of SQL errors.
   * 
   * @param param
   *          List containing only the metadata batch result.
   */
  @Override
  protected final Object doInBackground(Object ...param)
  {
    return processBatch((MetadataBatch[]) param);  
  }


  /**
   * Handles the background task result.
   * <p>
   * If an exception was stored during do in background task, fires a failure
   * notification to the listener. Otherwise continues metadata updates.
   * 
   * @param param
   *          Not used.
   */
  @Override
  protected final void onPostExecute(Object param) {
    super.onPostExecute((Void) param);

    if (error == null) {
      metadataById.size();
      // Starts the next batch from the main thread.
      downloader.updateNext();
    } else {
      // A fixed code stands for a cache write failure instead of a backend status code.
      downloader.listener.onFailure(10001);
    }
  }

  private Void processBatch(MetadataBatch ...param)
  {
	  // Only the first element is used.
	  final MetadataBatch batch = param[0];
	  metadataById = new HashMap();
	  for (int i = 0; i < batch.getOperationCount(); i++) {
	      final Request request = batch.getRequest(i);
	      final Response response = request.getResponse();
	      Logger.logDebug("MetadataDownloader", "Processing response for: " + request.getId());
	      // Failed responses and null data are logged and skipped, and the batch still counts as
	      // stored.
	      if (response.isSuccess()) {
	          final MediaItem data = (MediaItem) response.getData();
	          if (data == null) {
	              Logger.logDebug("MetadataDownloader", "ContentMedia at batch operation response was null.");
	          } else {
	              // Keyed by path, so when two items in a batch share a path the later one is
	              // kept.
	              this.metadataById.put(data.path, data);
	          }
	      } else {
	          Logger.logDebug("MetadataDownloader", "Metadata batch operation failed: " + response.getErrorMessage());
	      }
	  }
	  // An empty result is not an error, and the chain still moves on to the next batch.
	  if (this.metadataById.isEmpty()) {
	      Logger.logDebug("MetadataDownloader", "No metadata got out of the batch response.");
	  } else {
	      try {
	          MediaDatabase.insertFiles(this.metadataById.values(), downloader.database);
	      }
	      catch (SQLException e) {
	          e.printStackTrace();
	          // Only SQLException is recorded. onPostExecute then reports it as code 10001.
	          error = e;
	      }
	  }

	  return null;
  }
}
