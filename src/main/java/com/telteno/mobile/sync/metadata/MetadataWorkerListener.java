package com.telteno.mobile.sync.metadata;

/**
 * Told when a MetadataWorker has brought all metadata up to date, or has failed with an error
 * code.
 */
public interface MetadataWorkerListener
{
  void onMetadataUpdated();

  void onMetadataFailed(int errorCode);
}
