package com.telteno.mobile.sync.notification;

/**
 * What a backup, scan or transfer is doing.
 */
public enum BackupState
{
  IDLE,
  SCANNING_FILES,
  SCANNING_SMS,
  SCANNING_CONTACTS,
  BACKING_UP_FILES,
  BACKING_UP_SMS,
  BACKING_UP_CONTACTS,
  UPLOADING_FILES,
  DOWNLOADING_FILES,
  COMPLETED,
  FAILED,
  CANCELLED
}
