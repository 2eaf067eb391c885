package com.telteno.mobile.sync.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A changing BackupStatus: tasks and services update it, and each change is passed to the
 * registered BackupStateListeners and, once a notification is attached, shown as an Android
 * notification.
 */
public class BackupStateEvent extends BackupStatus
{
  private final List<BackupStateListener> listeners = new CopyOnWriteArrayList<BackupStateListener>();
  private NotificationSource notification;
  private int notificationId;

  public void addListener(BackupStateListener listener)
  {
    if (!listeners.contains(listener))
    {
      listeners.add(listener);
    }
  }

  public void addStateListener(BackupStateListener listener)
  {
    addListener(listener);
  }

  public void removeListener(BackupStateListener listener)
  {
    listeners.remove(listener);
  }

  /**
   * Shows this state from now on under the given notification id.
   */
  final void setNotification(int id, NotificationSource source)
  {
    notificationId = id;
    notification = source;
    showNotification();
  }

  private void showNotification()
  {
    Context context = SyncApplication.getAppContext();
    if (notification == null || context == null)
    {
      return;
    }
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification built = notification.buildNotification(context);
    if (built == null)
    {
      manager.cancel(notificationId);
    }
    else
    {
      manager.notify(notificationId, built);
    }
  }

  /**
   * Tells the listeners and the notification about the current state.
   */
  protected void fire()
  {
    for (BackupStateListener listener : listeners)
    {
      listener.onBackupStateChanged(this);
    }
    try
    {
      showNotification();
    }
    catch (RuntimeException e)
    {
      Logger.logWarning("BackupStateEvent", "notification failed", e);
    }
  }

  private static void add(java.util.Map<BackupState, Integer> map, BackupState key, int amount)
  {
    map.put(key, Integer.valueOf(get(map, key) + amount));
  }

  /**
   * count items of the category wait besides those already done.
   */
  public void update(BackupState category, int count)
  {
    synchronized (this)
    {
      state = category;
      totals.put(category, Integer.valueOf(getDone(category) + count));
    }
    fire();
  }

  /**
   * Work on the named item of the category has reached progress (0..1).
   */
  public void update(BackupState category, String fileName, float itemProgress)
  {
    synchronized (this)
    {
      state = category;
      currentFileName = fileName == null ? "" : fileName;
      progress = itemProgress;
    }
    fire();
  }

  /**
   * Records the message of the category's latest failure.
   */
  public void update(BackupState category, String message)
  {
    setError(category, message);
  }

  /**
   * Adds items of the category that succeeded and that failed.
   */
  public void update(BackupState category, int succeeded, int failed)
  {
    synchronized (this)
    {
      state = category;
      add(successes, category, succeeded);
      add(failures, category, failed);
    }
    fire();
  }

  public void updateState(BackupState category, String fileName, float itemProgress)
  {
    update(category, fileName, itemProgress);
  }

  public void updateState(BackupState category, String message)
  {
    update(category, message);
  }

  public void updateState(BackupState category, int succeeded, int failed)
  {
    update(category, succeeded, failed);
  }

  public void recordOutcome(BackupState category, int succeeded, int failed)
  {
    update(category, succeeded, failed);
  }

  public void setError(BackupState category, String message)
  {
    synchronized (this)
    {
      failureMessages.put(category, message);
    }
    fire();
  }

  /**
   * Enters the state with count items so far.
   */
  public void setState(BackupState newState, int count)
  {
    synchronized (this)
    {
      state = newState;
      totals.put(newState, Integer.valueOf(count));
    }
    fire();
  }

  /**
   * Enters the state with the given succeeded and failed counts.
   */
  public void setState(BackupState newState, int succeeded, int failed)
  {
    synchronized (this)
    {
      state = newState;
      successes.put(newState, Integer.valueOf(succeeded));
      failures.put(newState, Integer.valueOf(failed));
    }
    fire();
  }

  /**
   * Shows progress; once every item of the current state is done the run is finished.
   */
  public void notifyUpdate()
  {
    boolean allDone;
    synchronized (this)
    {
      allDone = state != BackupState.IDLE && state != BackupState.COMPLETED && state != BackupState.FAILED
          && state != BackupState.CANCELLED && getTotal(state) > 0 && getDone(state) >= getTotal(state);
    }
    if (allDone)
    {
      finish();
    }
    else
    {
      fire();
    }
  }

  public void notifyDone()
  {
    fire();
  }

  /**
   * Ends the run: FAILED if any item failed, else COMPLETED.
   */
  public void finish()
  {
    synchronized (this)
    {
      boolean anyFailed = false;
      for (Integer failed : failures.values())
      {
        anyFailed |= failed.intValue() > 0;
      }
      state = anyFailed ? BackupState.FAILED : BackupState.COMPLETED;
      progress = -1f;
      paused = false;
    }
    fire();
  }

  public void cancel()
  {
    synchronized (this)
    {
      state = BackupState.CANCELLED;
      progress = -1f;
    }
    fire();
  }

  public void pause()
  {
    synchronized (this)
    {
      paused = true;
    }
    fire();
  }

  public void resume()
  {
    synchronized (this)
    {
      paused = false;
    }
    fire();
  }

  /**
   * Forgets the run: IDLE, no counts.
   */
  public void reset()
  {
    synchronized (this)
    {
      state = BackupState.IDLE;
      totals.clear();
      successes.clear();
      failures.clear();
      failureMessages.clear();
      currentFileName = "";
      progress = -1f;
      paused = false;
    }
    fire();
  }

  public void start()
  {
    reset();
  }
}
