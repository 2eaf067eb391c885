/*
 * Categories of sync failure, mapped to error codes by SyncErrorException.toErrorCode.
 */
package com.telteno.mobile.sync;

public enum SyncErrorType
{
  OUT_OF_DISK_SPACE,
  ACCESS_DENIED,
  JOURNAL_UPDATE_FAILED,
  NO_NETWORK,
  NO_WIFI,
  DEVICE_NAME_LIST_REQUEST_FAILED,
  INVALID_USER;

  private SyncErrorType() {}
}
