/*
 * Posted by CacheWindow.postUpdate: once initial sync is done and an observer is set, starts a
 * FolderRefreshTask thread for the current folder.
 */
package com.telteno.mobile.sync.cache;

import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

final class WindowUpdateTask implements Runnable
{
	final CacheWindow window;

	WindowUpdateTask(final CacheWindow window)
	{
		this.window = window;
	}

	public final void run()
	{
		// Stamped even when no refresh starts, so scheduleRefresh's two-second delay counts from
		// here.
		CacheWindow.lastRefreshTime = System.currentTimeMillis();
		if (ClientPreferences.isInitialSyncCompleted())
		{
			final CacheObserver currentObserver = CacheWindow.observer;
			if (currentObserver != null)
			{
				Logger.logDebug("CacheWindow", "starting refresh");
				window.refreshThread = new Thread(new FolderRefreshTask(window, CacheWindow.folder, window.lastRequestedPosition, window.shouldSync()));
				window.refreshThread.start();
			}
		}
	}
}
