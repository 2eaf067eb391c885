/*
 * Receives restore progress counts, errors and the number of contacts created.
 */
package com.telteno.mobile.sync.backup.contact;

public interface ProgressListener {

  void onProgress(int pProgress, int pTotal);

  void onError(Exception pEx);

  void onCreated(int pCreatedCount);

}
