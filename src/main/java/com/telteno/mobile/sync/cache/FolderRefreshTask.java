package com.telteno.mobile.sync.cache;

import android.database.sqlite.SQLiteDatabase;

import com.telteno.mobile.sync.FilterConfiguration;
import com.telteno.mobile.sync.util.Logger;

/**
 *
 * Reloads the row id array for the observed folder.
 * <p>
 * This object never updates CacheWindow.rowIds directly; the results are
 * committed by RowIdLoadTask on the UI thread.
 *
 */
final class FolderRefreshTask implements Runnable
{

	final int position;
	final boolean syncEnabled;
	final CacheWindow window;
	final String folder;

	FolderRefreshTask(final CacheWindow window, final String folder, final int position, final boolean syncEnabled)
	{
		this.window = window;
		this.folder = folder;
		this.position = position;
		this.syncEnabled = syncEnabled;
	}

	public final void run()
	{
		// The window lock keeps refreshes of one window from overlapping, so folderCount and
		// rowIds come from the same pass.
		synchronized (window)
		{
			try
			{
				long startTime = System.currentTimeMillis();
				// folderCount is written here on the background thread, before the matching rowIds
				// are committed on the main thread.
				window.folderCount = window.shouldSync() ? MediaDatabase.countAllRows(window.database, folder,
						FilterConfiguration.getActiveFilters()) : 0;
				final long[] rowIds = MediaDatabase.getRowIds(window.database, folder, window.shouldSync(),
						FilterConfiguration.getActiveFilters(), position);
				long executionTime = System.currentTimeMillis() - startTime;
				Logger.logDebug("CacheWindow", "RowID array fetched for position " + position + " containing " + rowIds.length
						+ " files took (ms): " + executionTime + ". Foldercount = " + window.folderCount);
				// The folder or mode may have changed during the query; results for the old one
				// are dropped rather than shown.
				if (folder.equals(CacheWindow.folder) && syncEnabled == window.shouldSync())
				{	// Pass results of this refresh along to the UI thread.
					window.mainHandler.post(new RowIdLoadTask(window, rowIds, position));
				}
				else{
					Logger.logDebug("CacheWindow", "Folder not same when refresh started. Do not update.");
				}
			}
			catch (Exception e)
			{
				// On this path refreshThread stays set, so later scheduleRefresh calls still
				// restart the 2000 ms delay from now.
				Logger.logError("CacheWindow", "run failed: " + e);
			}
		}
	}
}
