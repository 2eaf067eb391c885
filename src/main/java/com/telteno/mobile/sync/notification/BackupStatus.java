package com.telteno.mobile.sync.notification;

import java.util.EnumMap;
import java.util.Map;

/**
 * State of a backup, scan or transfer as the notifications read it: the current state, per
 * category the total, succeeded and failed counts and the last failure message, the file in
 * progress and its progress (0..1, -1 when unknown).
 */
public class BackupStatus
{
  protected BackupState state = BackupState.IDLE;
  protected final Map<BackupState, Integer> totals = new EnumMap<BackupState, Integer>(BackupState.class);
  protected final Map<BackupState, Integer> successes = new EnumMap<BackupState, Integer>(BackupState.class);
  protected final Map<BackupState, Integer> failures = new EnumMap<BackupState, Integer>(BackupState.class);
  protected final Map<BackupState, String> failureMessages = new EnumMap<BackupState, String>(BackupState.class);
  protected String currentFileName = "";
  protected float progress = -1f;
  protected boolean paused;

  static int get(Map<BackupState, Integer> map, BackupState key)
  {
    Integer value = key == null ? null : map.get(key);
    return value == null ? 0 : value.intValue();
  }

  public synchronized BackupState getState()
  {
    return state;
  }

  public synchronized float getProgress()
  {
    return progress;
  }

  public synchronized boolean isPaused()
  {
    return paused;
  }

  public synchronized String getCurrentFileName()
  {
    return currentFileName;
  }

  /**
   * Items finished in the current state, i.e. the zero-based index of the one in progress.
   */
  public synchronized int getCurrentIndex()
  {
    return getDone(state);
  }

  /**
   * With null, the total of the current state; otherwise the items of that category that
   * succeeded.
   */
  public synchronized int getCount(BackupState category)
  {
    return category == null ? getTotal(state) : get(successes, category);
  }

  public synchronized int getFailedCount(BackupState category)
  {
    return get(failures, category);
  }

  public synchronized String getFailureMessage(BackupState category)
  {
    String message = failureMessages.get(category);
    return message == null ? "" : message;
  }

  /**
   * Items of the category that succeeded or failed.
   */
  public synchronized int getDone(BackupState category)
  {
    return get(successes, category) + get(failures, category);
  }

  /**
   * Items of the category in this run; never less than those done.
   */
  public synchronized int getTotal(BackupState category)
  {
    return Math.max(get(totals, category), getDone(category));
  }

  public synchronized int getSuccessCount(BackupState category)
  {
    return get(successes, category);
  }

  public synchronized int getFailureCount(BackupState category)
  {
    return get(failures, category);
  }
}
