/*
 * Called once scanned media files are saved to the backup cache; it marks both image and video
 * backups pending and notifies the observer.
 */
package com.telteno.mobile.sync.backup;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.backup.cache.FilesSavedCallback;
import com.telteno.mobile.sync.util.ClientPreferences;

final class MediaBackupCallback implements FilesSavedCallback {

  final MediaObserver observer;

  MediaBackupCallback(MediaObserver pObserver) {
    observer = pObserver;
  }

  /**
   * Both types are flagged whatever media type the observer watches, and then the observer signals
   * the change.
   */
  @Override
  public final void onFilesSaved() {
    // images
    ClientPreferences.setBackupPending(ItemType2.MEDIA_IMAGE, true);
    // videos
    ClientPreferences.setBackupPending(ItemType2.MEDIA_VIDEO, true);
    observer.notifySyncChanged();
  }
}
