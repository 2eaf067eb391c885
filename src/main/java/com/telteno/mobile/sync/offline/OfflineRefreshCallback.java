package com.telteno.mobile.sync.offline;

/**
 * Once the offline folders are checked, lets OfflineService queue the downloads still needed.
 */
final class OfflineRefreshCallback implements RefreshCallback
{
  final OfflineService service;

  OfflineRefreshCallback(OfflineService service)
  {
    this.service = service;
  }

  @Override
  public void onRefreshComplete()
  {
    service.cancelTasksForNonOfflineFiles();
  }
}
