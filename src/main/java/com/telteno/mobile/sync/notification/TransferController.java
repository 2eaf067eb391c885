package com.telteno.mobile.sync.notification;

import java.util.Map;

/**
 * State of the automatic backup run. A reset takes the totals of files, messages and contacts
 * from the pending counts of the backup queues.
 */
public class TransferController extends BackupStateEvent
{
  private final BackupQueueStatus queueStatus = new BackupQueueStatus();

  @Override
  public void reset()
  {
    super.reset();
    queueStatus.reset();
    synchronized (this)
    {
      for (Map.Entry<BackupState, QueueEntry> entry : queueStatus.queues.entrySet())
      {
        totals.put(entry.getKey(), Integer.valueOf(entry.getValue().count));
      }
    }
  }

  /**
   * Items of the current state still to do.
   */
  public int getCount()
  {
    BackupState current = getState();
    return getTotal(current) - getDone(current);
  }

  public void markFailed()
  {
    synchronized (this)
    {
      state = BackupState.FAILED;
      progress = -1f;
    }
    fire();
  }

  public void stop()
  {
    finish();
  }

  /**
   * Records a failure message for the account's items in the current state.
   */
  public void notifyError(String accountId, String message)
  {
    setError(getState(), message);
  }
}
