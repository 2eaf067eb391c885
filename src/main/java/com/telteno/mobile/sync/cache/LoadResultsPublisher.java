/*
 * Runs on the heap cache's handler: stores each loaded item in the cache by row id, calls that
 * row's listeners, then frees the loader slot and starts any pending loader.
 */
package com.telteno.mobile.sync.cache;

import com.telteno.mobile.backend.command.MediaItem;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class LoadResultsPublisher implements Runnable
{
	final Set items;
	final Map callbacks;
	final ContentMediaHeapCache cache;

	LoadResultsPublisher(ContentMediaHeapCache cache, Set items, Map callbacks)
	{
		this.cache = cache;
		this.items = items;
		this.callbacks = callbacks;
	}

	public final void run()
	{
		for (Iterator it = items.iterator(); it.hasNext();)
		{
			final MediaItem item = (MediaItem) it.next();
			if (item != null)
			{
				synchronized (cache)
				{
					cache.cache.put(item.rowId, item);
				}
				// Listeners for row ids that the query did not return are not called, since the
				// map they came from was already cleared.
				List listeners = (List) callbacks.get(item.rowId);
				if (listeners != null)
				{
					for (Iterator j = listeners.iterator(); j.hasNext();)
					{
						((ContentMediaListener) j.next()).onItemLoaded(item);
					}
				}
			}
		}

		// Done with this loader thread
		cache.loaderThread = null;

		// Only the latest pending loader is kept, because startLoader overwrites it; starting it
		// here makes loads run one after another.
		if (cache.pendingThread != null)
		{
			cache.loaderThread = cache.pendingThread;
			cache.pendingThread = null;
			cache.loaderThread.start();
		}
	}
}
