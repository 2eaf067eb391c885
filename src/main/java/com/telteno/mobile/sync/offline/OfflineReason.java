package com.telteno.mobile.sync.offline;

/**
 * Why the application is offline.
 */
public enum OfflineReason
{
  NO_REASON,
  NETWORK_NOT_AVAILABLE,
  WIFI_NOT_AVAILABLE,
  CONNECTION_WHILE_ROAMING_NOT_ALLOWED
}
