package com.telteno.mobile.sync.cache;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.FilterConfiguration;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.Set;

/**
 * Media list for displaying in the UI.
 * <p>
 * The observed folder, the observer and the current item are shared by all
 * instances; the row id array and the heap cache belong to each instance.
 * <p>
 * The underlying database instance must not be closed, since no additional
 * reference to the db is held by this instance or {@link ContentMediaHeapCache}.
 *
 */
public final class CacheWindow
{
	/**
	 * Static, so every window observes the same folder. setFolder maps null to an empty string, so
	 * this is never null.
	 */
	static String folder = "";
	static CacheObserver observer;
	final SQLiteDatabase database;
	/**
	 * Always replaced as a whole (clear, RowIdLoadTask, RowIdLoadCallback), never written in
	 * place.
	 */
	long[] rowIds = new long[0];

	private static MediaItem currentItem = null;

	/**
	 * Time the last WindowUpdateTask ran; scheduleRefresh spaces refreshes 2000 ms after it.
	 */
	static long lastRefreshTime = 0;
	/**
	 * Returned instead of null for any position that has no loaded item.
	 */
	private static final MediaItem EMPTY_ITEM = new MediaItem("/me/files/","", null, null, null,"", null, "", null , "",  "", 0,0);
	/**
	 * Number of folder rows at the front of rowIds in folder mode. Visible positions are offsets
	 * past them.
	 */
	int folderCount = 0;

	/**
	 * Handlers bind to the looper of the constructing thread, so a CacheWindow must be built on
	 * the main thread for RowIdLoadTask to run there.
	 */
	private final Handler delayHandler = new Handler();
	final Handler mainHandler = new Handler();
	Thread refreshThread;
	ContentMediaHeapCache heapCache;
	protected int lastRequestedPosition;


	public CacheWindow(SQLiteDatabase database)
	{
		if (heapCache == null)
		{
			heapCache = new ContentMediaHeapCache(database);
		}
		this.database = database;
	}

	/**
	 * Sets the observed folder path.
	 */
	public final void setFolder(String name)
	{
		Logger.logDebug("CacheWindow", "setFolder");
		if (name == null)
		{
			folder = "";
		}
		else
		{
			folder = name;
		}
		// Reset so the first refresh for the new folder anchors at the top.
		lastRequestedPosition = 0;
		postUpdate(0L);
	}

	/**
	 * Gets back the number of files under the observed folder.
	 * <p>
	 * This number is eventually-consistent; it is the length of the row id
	 * array fetched by the last completed refresh.
	 */
	public final int getCount()
	{
		return rowIds.length;
	}

	public final int getVisibleCount()
	{
		return rowIds.length - folderCount;
	}

	/**
	 *
	 * Sets the observer that is notified when the row id array has been
	 * refreshed. Refreshes only start while an observer is set.
	 */
	public static void setObserver(CacheObserver listener)
	{
		if (listener != null)
		{
			Logger.logDebug("CacheWindow", "setObserver: " + listener.getClass().getSimpleName());
		}
		else
			Logger.logDebug("CacheWindow", "setObserver: " + null);
		observer = listener;
	}

	/**
	 *
	 * @param position
	 * @return cached row identifier for the given position, or 0 on failure
	 */
	public static long getRowIdForPosition(final long[] ids, int position)
	{

		// Any out-of-range position, including any position on an empty array, gives 0, and
		// callers treat 0 as missing.
		if (position >= 0 && position < ids.length)
		{
			return ids[position];
		}
		else
			Logger.logDebug("CacheWindow", "getRowIdForPosition. Not found: " + position);
		return 0;
	}

	/**
	 * Returns a ContentMedia object for the given position, never null.
	 *
	 * @param position
	 * @return ContentMedia or an empty item if an error occurs.
	 */
	public final MediaItem getItem(int position)
	{
		long rowId = getRowIdForPosition(rowIds, position);
		MediaItem item;

		if (rowId == 0)
			item = EMPTY_ITEM;
		else
		{
			item = heapCache.getItem(rowId);
			// On a heap cache miss this reads the database synchronously; getItemAsync avoids
			// that.
			item = item != null ? item : MediaDatabase.getFileByRowId(rowId, database);
			item = item != null ? item : EMPTY_ITEM;
		}

		return item;
	}

	public final MediaItem getItemAtOffset(int offset)
	{
			// Offset 0 is the first non-folder row: with folderCount 3, offset 0 reads position 3.
			return getItem(folderCount + offset);
	}

	/**
	 *
	 * Get the ContentMedia object for the given position. Never returns null.
	 *
	 * Fetches the ContentMedia information asynchronously. Does not block and
	 * returns an empty object when the item is not cached yet.
	 *
	 * @param position
	 * @param listener
	 * @return ContentMedia or an empty item.
	 */
	public final MediaItem getItemAsync(int position, ContentMediaListener listener)
	{
		// Position 0 is recorded only when it is the sole row, so requests for the top of a longer
		// list don't move the load anchor.
		if (position > 0 || rowIds.length == 1)
		{
			lastRequestedPosition = position;
		}
		long rowId = getRowIdForPosition(rowIds, position);
		MediaItem item;

		if (rowId == 0){
			// Only the most recently requested position schedules a refresh, not every missing row
			// passed while scrolling.
			if (lastRequestedPosition == position)
			{
				Logger.logDebug("CacheWindow", "getContentMediaForPositionAsync: ROWID not found, need refresh. Pos " + position + "/" + rowIds.length);
				scheduleRefresh();
			}
			item = EMPTY_ITEM;
		}
		else
		{
			item = heapCache.getItemAsync(position, rowId, listener);
			item = item != null ? item : EMPTY_ITEM;
		}

		return item;
	}

	/**
	 * Clears the row ids and the heap cache.
	 */
	public final void clear()
	{
		rowIds = new long[0];
		heapCache.clear();
	}

	/**
	 * Resets the "stale" cache for listed media ids in order to reflect changes to the data set.
	 * <p>
	 * It might take some time for the ContentMedia information to be refreshed by
	 * background threads.
	 */
	public final void onItemsChanged(final Set rowIds)
	{
		heapCache.invalidate(rowIds);
		scheduleRefresh();
	}

	/**
	 * Schedules a refresh of the row id array. A refresh is delayed until at
	 * least two seconds have passed since the last one.
	 */
	private void scheduleRefresh()
	{
		// A refresh is running, so count the delay from now.
		if (refreshThread != null)
		{
			// While a refresh thread is set, moving lastRefreshTime to now pushes the next refresh
			// a full 2000 ms out.
			lastRefreshTime = System.currentTimeMillis();
		}

		// Runnables posted with postDelayed carry what 0, so nothing new is scheduled while an
		// update is already queued.
		if (!delayHandler.hasMessages(0))
		{
			// Example: a refresh 500 ms ago gives a delay of 1500 ms; one more than 2000 ms ago
			// gives 0.
			postUpdate(Math.max((lastRefreshTime + 2000L - System.currentTimeMillis()), 0));
		}
	}

	/**
	 * Posts a task that spawns a new thread to update the ContentMedia rowId array.
	 */
	private void postUpdate(long delay)
	{
		Logger.logDebug("CacheWindow", "updateInUiThread after: " + delay);
		delayHandler.postDelayed(new WindowUpdateTask(this), delay);
	}

	/**
	 *
	 * Find current position.
	 *
	 * @return position of current file
	 */
	public final int getCurrentPosition()
	{
		return findPositionFor(currentItem);
	}

	/**
	 *
	 * Find current position.
	 *
	 * @return visible position of current file
	 */
	public final int getCurrentVisiblePosition()
	{
		return findPositionFor(currentItem) - folderCount;
	}

	/**
	 *
	 * @param item
	 */
	public static void setCurrentItem(MediaItem item)
	{
		currentItem = item;
	}

	/**
	 *
	 * Find a visible position for the given file.
	 *
	 * @param file
	 * @return -1 if file not found
	 */
	public final int getVisiblePositionFor(MediaItem file)
	{
		int pos = findPositionFor(file);
		return pos < 0 ? -1 : pos - folderCount;
	}

	/**
	 * Finds the position for the given file, falling back to the database
	 * when it is not in the row id array.
	 *
	 * @param item
	 * @return -1 if file not found
	 */
	public final int findPositionFor(MediaItem item)
	{
		int pos = -1;
		if (item != null && rowIds != null && rowIds.length > 0)
		{
			for (int a = 0; a < rowIds.length; a++)
			{
				// The same key LoadResultsPublisher caches items under.
				if (rowIds[a] == item.rowId)
				{
					pos = a;
					Logger.logDebug("CacheWindow", "findPositionForFile " + item.name + " pos: " + pos);
					break;
				}
			}
		}

		if (pos < 0 && item != null)
		{
			// Uses the same folder, mode and filters that FolderRefreshTask passes to getRowIds.
			pos = MediaDatabase.indexOf(item, database, folder, shouldSync(), FilterConfiguration.getActiveFilters());
		}

		return pos;
	}

	protected static boolean shouldSync()
	{
		// Returns folder mode; it decides whether folderCount is computed during a refresh.
		return ClientPreferences.isFolderMode();
	}
}
