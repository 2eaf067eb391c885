package com.telteno.mobile.sync.backup;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;

import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.List;

final class MediaQuery {

  private Uri mediaUri;
  final MediaObserver observer;
  /**
   * Ids build up across calls on the same instance. MediaObserver creates a new query for each
   * change.
   */
  List newIds;

  MediaQuery(MediaObserver pObserver) {
    observer = pObserver;
    newIds = new ArrayList();
  }

  /**
   * fetches the new image ids which are newer than the saved last id
   *
   * @return a list with the new ids
   */
  public final List fetchNewIds() {
    Cursor cursor = null;

    String[] projection = {ImageColumns._ID};
    Uri uri = (Uri) BackupContentObserver.typeUris.get(observer.dataType);
    try {
      // With lastId at -1 every row matches. A null cursor gives an empty list.
      cursor = observer.context.getContentResolver().query(uri, projection, "_id > ?",
          new String[]{String.valueOf(observer.lastId)}, "_id DESC");
      while (cursor != null && cursor.moveToNext()) {
        int id = cursor.getInt(cursor.getColumnIndex(ImageColumns._ID));
        // lastId ends at the largest id seen. For example, with lastId 5 and new rows 9, 7 and 6
        // it becomes 9.
        observer.setLastId(Math.max(observer.lastId, id));
        newIds.add(id);
      }

      return newIds;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * retrieves the full Uri for an image with the given id
   *
   * @param pId the media id
   * @return the Uri parsed from the item's data column, or null if the item was not found
   */
  public final Uri fetchMediaUri(int pId) {
    // Reset so a value from an earlier call is not returned.
    mediaUri = null;
    Uri uri = (Uri) BackupContentObserver.typeUris.get(observer.dataType);
    String[] projection = {ImageColumns._ID, ImageColumns.DATA};
    boolean result = false;
    Uri queryUri = uri;
    while (!result) {
      Logger.logDebug(MediaObserver.TAG, "Fetching mediaUri for id: " + pId);
      queryUri = ContentUris.withAppendedId(uri, pId);
      Cursor cursor = null;
      try {
        cursor = observer.context.getContentResolver().query(queryUri, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
          int columnIndex = cursor.getColumnIndex(ImageColumns.DATA);
          String uriString = cursor.getString(columnIndex);
          Logger.logDebug(MediaObserver.TAG, "got uriString: " +
              uriString);
          if (uriString != null) {
            mediaUri = Uri.parse(uriString);
            result = true;
          }
        } else {
          result = true;
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }

    return mediaUri;
  }

}
