package com.telteno.mobile.sync.cache;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.util.LruMap;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MediaItems keyed by row id, loaded by background LoaderThreads and published on the handler's
 * thread. At most one loader runs at a time, with one more pending.
 */
public final class ContentMediaHeapCache
{
	SQLiteDatabase database;
	long[] rowIds = new long[0];
	/**
	 * Capacity 0x1000, i.e. 4096 entries.
	 */
	final LruMap cache = new LruMap(0x1000);
	/**
	 * Row ids still cached but due for reload; a loader clears the mark when it queues the reload.
	 */
	final Set staleIds = new HashSet();

	Handler handler;
	Thread loaderThread;
	Thread pendingThread;

	/**
	 * Row id to list of listeners. Guarded by this, and each loader run takes and empties it.
	 */
	final Map callbacks = new HashMap();

	/**
	 * @param database Underlying database
	 */
	public ContentMediaHeapCache(SQLiteDatabase database)
	{
		// Handler is bound to the constructing thread's looper; results and listener calls are
		// delivered there.
		handler = new Handler();
		this.database = database;
	}

	public final synchronized void clear()
	{
		cache.clear();
		staleIds.clear();
		callbacks.clear();
	}

	public final synchronized MediaItem getItem(long rowId)
	{
		return (MediaItem) cache.get(rowId);
	}

	/**
	 * Requests metadata database fetches for the given position.
	 * <p>
	 * Returns immediately without blocking.
	 *
	 * @param position window position to use as the cursor anchor
	 * @param rowId identifier for this ContentMedia item
	 * @param listener observer to notify when the results are fetched
	 *
	 */
	public final MediaItem getItemAsync(int position, long rowId, ContentMediaListener listener)
	{
		final MediaItem item;
		final boolean reload;
		synchronized (this)
		{
			item = (MediaItem) cache.get(rowId);
			reload = item == null || staleIds.contains(rowId);
		}

		// A stale cached item is still returned while its reload is requested.
		if (reload)
		{
			addCallback(Long.valueOf(rowId), listener);
		}

		// Same rule as CacheWindow.getItemAsync: position 0 starts a load only when it is the only
		// row.
		if (position > 0  || rowIds.length == 1)
		{
			startLoader(position);
		}
		return item;
	}

	/**
	 * Sets new window rowIds. This will trigger a load task like getItemAsync().
	 *
	 * @param rowIds
	 * @param rowId ROWID for the cache miss that triggered this call
	 * @param callback listener to notify when the item for rowId is loaded
	 */
	public final void setRowIds(long[] rowIds, int position, long rowId, ContentMediaListener callback)
	{
		synchronized (this)
		{
			this.rowIds = rowIds;
		}
		// Added before the loader starts, so that loader's callback snapshot includes it.
		addCallback(Long.valueOf(rowId), callback);
		startLoader(position);
	}

	/**
	 * Adds the ContentMediaListener for rowId.
	 */
	private void addCallback(Long rowId, ContentMediaListener callback)
	{
		synchronized (this)
		{
			List listeners = (List) callbacks.get(rowId);
			if (listeners == null)
			{
				listeners = new ArrayList();
			}

			listeners.add(callback);
			callbacks.put(rowId, listeners);
		}
	}

	/**
	 * Fetch the data, if necessary, associated with the given rowIds starting
	 * from the given position ("the current window position").
	 *
	 * @param position starting point from rowIds to fetch
	 */
	private void startLoader(int position)
	{
		if (loaderThread == null)
		{
			loaderThread = new LoaderThread(this, position);
			loaderThread.start();
		}
		else
		{
			// A request made while a loader runs replaces any pending one, so only the newest
			// position is loaded next.
			pendingThread = new LoaderThread(this, position);
		}
	}

	/**
	 * Marks cached rows as stale so they are reloaded on next access.
	 *
	 * @param rowIds row ids to invalidate, or null to flush everything
	 */
	public final synchronized void invalidate(Set rowIds)
	{
		// Only rows currently cached are marked. Null clears the whole cache instead and leaves
		// staleIds as they are.
		if (rowIds != null)
		{
			for (Iterator it = rowIds.iterator(); it.hasNext();)
			{
				final Long rowId = (Long) it.next();
				if (cache.containsKey(rowId))
				{
					staleIds.add(rowId);
				}
			}
		}
		else
		{
			Logger.logDebug("ContentMediaHeapCache","Clearing heap cache.");
			cache.clear();
		}
	}
}
