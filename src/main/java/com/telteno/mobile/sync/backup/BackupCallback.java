package com.telteno.mobile.sync.backup;

/**
 * Hooks called at the start and at the stop of a backup.
 */
public interface BackupCallback {
  
  void onStart();

  void onStop();
  
}
