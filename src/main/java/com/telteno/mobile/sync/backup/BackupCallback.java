package com.telteno.mobile.sync.backup;

/**
 * Hooks called when a backup scan is cancelled and when it stops.
 */
public interface BackupCallback {
  
  void onCancelled();

  void onStop();
  
}
