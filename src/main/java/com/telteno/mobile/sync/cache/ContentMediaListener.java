package com.telteno.mobile.sync.cache;

import com.telteno.mobile.backend.command.MediaItem;

/**
 * Called by LoadResultsPublisher after the item has been put in the heap cache.
 */
public interface ContentMediaListener
{

	/**
	 * Called when a ContentMedia object has come to the ContentMediaCache heap
	 *
	 * @param item
	 */
	public void onItemLoaded(MediaItem item);

}
