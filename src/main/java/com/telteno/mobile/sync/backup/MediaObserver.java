package com.telteno.mobile.sync.backup;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.sync.backup.cache.BackupCacheManager;
import com.telteno.mobile.sync.util.Logger;

import java.util.Iterator;
import java.util.List;

public class MediaObserver extends BackupContentObserver {

  static final String TAG = MediaObserver.class.getName();
  int lastId = -1;

  public MediaObserver(ItemType2 pItemType, Context pContext) {
    super(pItemType, pContext);
  }

  /*
  * (non-Javadoc)
  *
  * @see android.database.ContentObserver#onChange(boolean)
  */
  @Override
  public void onChange(boolean selfChange) {
    Logger.logDebug(TAG, "onChange:" + selfChange);

    // Looks only at rows with _id above lastId. fetchNewIds raises lastId, so each change reports
    // an item once.
    if (isEnabled()) {
      MediaQuery query = new MediaQuery(this);
      List ids = query.fetchNewIds();

      for (Iterator iterator = ids.iterator(); iterator.hasNext(); ) {
        int id = (Integer) iterator.next();
        if (id >= 0) {
          Uri uri = query.fetchMediaUri(id);

          Logger.logDebug(TAG, "Item to backup: " + uri + " " + id);

          // An item with no matching row gives a null Uri and is skipped.
          if (uri != null) {
            BackupCacheManager.addScannedFile(uri.toString(), dataType, new MediaBackupCallback(this));
          }
        } else {
          Logger.logDebug(TAG, "no added content");
        }
      }
    }
  }

  /**
   * In the @onChange(boolean) method we scan for media items which are newer
   * than the current lastId value.
   * at the startup we need to set the lastId to the current value of the meta
   * data DB
   */
  @Override
  public final void register() {
    // Records the highest _id now in the store as lastId, so onChange only backs up items added
    // after this point.
    Cursor cursor = null;
    String[] projection = {ImageColumns._ID};
    Uri observedUri = (Uri) typeUris.get(dataType);
    Logger.logDebug(TAG, "start, uri: " + observedUri);
    try {
      if (observedUri != null) {
        // Sorting by _id descending with LIMIT 1 returns just the newest row.
        cursor = context.getContentResolver().query(observedUri, projection, null, null, "_id DESC LIMIT 1");
        if (cursor != null && cursor.moveToFirst()) {
          lastId = cursor.getInt(cursor.getColumnIndex(ImageColumns._ID));
        } else {
          lastId = -1;
        }

        // With an empty table lastId stays -1; with an unreadable table the observer is not registered.
        if (cursor == null) {
          String errorMsg = "Failed to start BackupContentObserver for " + observedUri;
          Logger.logError(TAG, errorMsg);
        } else {
          context.getContentResolver()
              .registerContentObserver(observedUri, true, this);
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  protected final void setLastId(int pLastId) {
    lastId = pLastId;
  }

}
