package com.telteno.mobile.sync.cache;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.util.Logger;

/**
 * Commits the refreshed row ids to the CacheWindow once the item at the
 * requested position has been cached.
 *
 */
final class RowIdLoadCallback implements ContentMediaListener
{
	final RowIdLoadTask task;

	RowIdLoadCallback(RowIdLoadTask task)
	{
		this.task = task;
	}

	/**
	 * Runs on the heap cache's handler thread. If the observer was cleared meanwhile, the new
	 * rowIds are discarded.
	 */
	public final void onItemLoaded(com.telteno.mobile.backend.command.MediaItem item)
	{
		Logger.logDebug("CacheWindow", "ContentMedias cached after rowID refresh for position " + task.position);
		//when observer is already obsolete -- no need to load files after updating rowIds
		if (CacheWindow.observer != null)
		{
			task.window.rowIds = task.rowIds;
			if(CacheWindow.observer != null ) CacheWindow.observer.onChanged();
			task.window.refreshThread = null;
		}
	}
}
