package com.telteno.mobile.sync.metadata;

import com.telteno.mobile.sync.util.Logger;

final class MetadataWorkerCallback implements MetadataListener
{
  final MetadataWorker worker;

  MetadataWorkerCallback(MetadataWorker worker)
  {
    super();
	this.worker = worker;
  }

  /**
   * Processes completed request queue and starts processing
   * the new batch of outdated items
   */
  @Override
  public final void onComplete()
  {
    // Starts the next round. Priority IDs go first, otherwise a new outdated query runs. The loop
    // ends when that query comes back empty.
    worker.processWork();
  }

  /**
   * Failure callback for metadata fetch. Stops processing and notifies
   * listeners
   */
  @Override
  public final void onFailure(final int errorCode)
  {
    Logger.logWarning(getClass().getSimpleName(), "onMetadataDownloadFailed: " + getClass().getName() + errorCode);

    // Stopped before the listener is told, so the listener sees a stopped worker.
    worker.stop();
    worker.listener.onMetadataFailed(errorCode);
  }
}
