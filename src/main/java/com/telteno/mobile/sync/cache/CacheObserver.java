package com.telteno.mobile.sync.cache;

/**
 * Called from RowIdLoadTask or RowIdLoadCallback right after the window's rowIds is replaced.
 */
public interface CacheObserver
{

	/**
	 * Called after the window's row id array has been refreshed.
	 */
	public void onChanged();

}
