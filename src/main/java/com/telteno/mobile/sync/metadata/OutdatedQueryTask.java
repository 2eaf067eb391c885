package com.telteno.mobile.sync.metadata;

import android.os.AsyncTask;

import com.telteno.mobile.sync.cache.MediaDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * Threaded database query task.
 * <p>
 * Counts outdated metadata items and returns a list of ids for those items that
 * need their metadata updated. If no outdated metadata is found, an empty set
 * is returned.
 * <p>
 * If the task was cancelled, the listener is not called and the task is
 * removed from the query state. Otherwise, the listener receives the set of
 * file ids.
 * 
 */
final class OutdatedQueryTask extends AsyncTask
{
  final MetadataQueryState state;

  int outdatedCount = 0;

  /**
   * Creates a new metadata query task.
   * 
   * @param state
   *          Query state holding the database and the result listener.
   */

  OutdatedQueryTask(MetadataQueryState state)
  {
    super();
    this.state = state;
  }

  /**
   * Performs the background task this object stands for.
   */
  @Override
  protected final Object doInBackground(Object[] params)
  {
    if (isCancelled()) {
      return null;
    }

    outdatedCount = MediaDatabase.countMissingMetadata(state.database);
    final int fileCount = MediaDatabase.countFiles(state.database);
    // Avoids dividing by zero when the cache holds no files.
    if (fileCount == 0) {
        MetadataQueryState.progressPercent = 0;
    } else {
        // Example: 25 outdated of 200 files gives 100 - 12 = 88. The int cast truncates, so 1 of 3
        // gives 100 - 33 = 67.
        MetadataQueryState.progressPercent = 100 - (int) (((float) this.outdatedCount / fileCount) * 100);
    }

    // The set of IDs comes only from getMissingMetadata, which is given the current time.
    if (outdatedCount > 0)
        return MediaDatabase.getMissingMetadata(state.database, System.currentTimeMillis());
    else {
      MetadataQueryState.progressPercent = 0;
      return new HashSet();
    }
  }
    
  /**
   * Handles completion of the task. Passes the result to the query state
   * listener. If the task was cancelled, cancels and clears the query task
   * instead.
   * 
   * @param param
   *          Contains the set of file ids for items that need metadata update
   */
  @Override
  protected final void onPostExecute(Object param)
  {
    Set fileIds = (Set) param;
    super.onPostExecute(fileIds);

    // The result is delivered only if the task was not cancelled and is still registered in the
    // state. Otherwise it is cancelled and unregistered without calling the listener.
    if (!isCancelled() && this.state.outdatedQueryTask != null) {
      state.listener.onOutdatedQueryResult(fileIds);
    } else {
      if (this.state.outdatedQueryTask != null) {
        this.state.outdatedQueryTask.cancel(false);
        this.state.outdatedQueryTask = null;
      }
    }
  }
}
