package com.telteno.mobile.sync.metadata;

/**
 * Told when a metadata batch has been fetched and stored, or has failed with an error code.
 */
public interface MetadataListener
{
  void onComplete();

  void onFailure(int errorCode);
}
