/*
 * Runs on a loader thread: gathers row ids near the anchor position that are missing or stale,
 * adds every row id with a waiting listener, fetches them from the database and posts the items
 * and listeners to LoadResultsPublisher on the cache's handler.
 */
package com.telteno.mobile.sync.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class ContentMediaLoadTask implements Runnable
{
	final int position;
	final ContentMediaHeapCache cache;

	ContentMediaLoadTask(final ContentMediaHeapCache cache, final int position)
	{
		this.cache = cache;
		this.position = position;
	}

	public final void run()
	{
		final int miss = 100;
		final Set rowIds = new HashSet();
		int j = Math.max(position - miss, 0);
		synchronized (cache)
		{
			// Scans from 100 before to 99 after the anchor, clipped to the array; for example,
			// position 250 of 300 rows covers indexes 150 to 299.
			for (; j < position + miss && j < cache.rowIds.length && j >= 0 && j < cache.rowIds.length; j++)
			{
				final long rowId = cache.rowIds[j];
				if (cache.cache.get(rowId) == null || cache.staleIds.contains(rowId))
				{
					rowIds.add(rowId);
					cache.staleIds.remove(rowId);
				}
			}
		}

		final Set results = new HashSet();
		final Map tmpCallbacks = new HashMap();
		synchronized (cache)
		{
			tmpCallbacks.putAll(cache.callbacks);
			cache.callbacks.clear();
		}

		rowIds.addAll(tmpCallbacks.keySet());
		results.addAll(MediaDatabase.getFilesByRowIds(rowIds, cache.database));
		cache.handler.post(new LoadResultsPublisher(cache, new HashSet(results), tmpCallbacks));
	}
}
