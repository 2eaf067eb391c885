package com.telteno.mobile.sync.notification;

import java.util.EnumMap;
import java.util.Map;

/**
 * Pending work per category, as QueueEntries.
 */
public class QueueStatus
{
  protected final Map<BackupState, QueueEntry> queues = new EnumMap<BackupState, QueueEntry>(BackupState.class);

  public void reset()
  {
    queues.clear();
  }
}
