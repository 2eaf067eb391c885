package com.telteno.mobile.sync.cache;

/**
 * Starts metadata load and commits the results to the CacheWindow.
 * <p>
 * Important: must be run inside the main thread to guarantee thread-safety
 * on all access to rowIds.
 *
 */
final class RowIdLoadTask implements Runnable
{
	final int position;
	final long[] rowIds;
	final CacheWindow window;

	RowIdLoadTask(final CacheWindow window, final long[] rowIds, final int position)
	{
		this.window = window;
		this.rowIds = rowIds;
		this.position = position;
	}

	public final void run()
	{
		long rowId = CacheWindow.getRowIdForPosition(rowIds, position);
		if (rowId != 0)
		{
			// The array is committed by RowIdLoadCallback once the anchor item is cached, not
			// here.
			window.heapCache.setRowIds(rowIds, position, rowId, new RowIdLoadCallback(this));
		}
		else
		{
			//when observer is already obsolete -- no need to load files after updating rowIds
			if (CacheWindow.observer != null)
			{
				// Empty result or out-of-range position: commit at once, as there is no item to
				// wait for. The heap cache gets the same rows, as its loads start from their count.
				synchronized (window.heapCache)
				{
					window.heapCache.rowIds = rowIds;
				}
				window.rowIds = rowIds;
				if(CacheWindow.observer != null) CacheWindow.observer.onChanged();
				window.refreshThread = null;
			}
		}
	}
}
