package com.telteno.mobile.sync.offline;

/**
 * Told when OfflineFolderRefresher has checked the offline folders.
 */
public interface RefreshCallback
{
  void onRefreshComplete();
}
