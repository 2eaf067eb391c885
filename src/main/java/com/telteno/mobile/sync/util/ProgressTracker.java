package com.telteno.mobile.sync.util;

import com.telteno.mobile.sync.filetransfer.FileTransferTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs queued transfer tasks one at a time. The owner is told when a task is queued, when it is
 * to run and when it leaves the queue unfinished. A running task tells the tracker when it is done
 * (completeTask and its other names); the tracker then runs the next task and answers whether one
 * is running, so the caller reports the end of the queue when none is.
 */
public final class ProgressTracker
{
  private final QueueCallback callback;
  private final TaskStateListener stateListener;
  private final LinkedList<Object> pending = new LinkedList<Object>();
  private Object current;
  private boolean stopped;
  private boolean finished;

  public ProgressTracker(QueueCallback callback)
  {
    this.callback = callback;
    this.stateListener = null;
  }

  public ProgressTracker(TaskStateListener listener)
  {
    this.callback = null;
    this.stateListener = listener;
  }

  private void notifyQueued(Object task)
  {
    if (callback != null)
      callback.onQueued(task);
    else
      stateListener.onQueued(task);
  }

  private void notifyExecute(Object task)
  {
    if (callback != null)
      callback.onExecute(task);
    else
      stateListener.onExecuting(task);
  }

  private void notifyDeactivate(Object task)
  {
    if (callback != null)
      callback.onDeactivate(task);
    else
      stateListener.onCancelled(task);
  }

  private boolean isCurrent(Object task)
  {
    return current != null && (current == task || current.equals(task));
  }

  private void runNext()
  {
    if (current == null && !stopped && !pending.isEmpty())
    {
      current = pending.removeFirst();
      notifyExecute(current);
    }
  }

  /**
   * Queues the task unless it is already queued or running, and starts it when nothing runs.
   * Adding restarts a stopped queue.
   */
  public boolean add(Object task)
  {
    boolean added = false;
    if (!isCurrent(task) && !pending.contains(task))
    {
      pending.add(task);
      finished = false;
      notifyQueued(task);
      added = true;
    }
    stopped = false;
    runNext();
    return added;
  }

  public boolean enqueue(Object task)
  {
    return add(task);
  }

  /**
   * The task is done: it leaves the queue and the next one runs. Returns true while a task is
   * running afterwards, false when the queue has come to its end.
   */
  public boolean completeTask(Object task)
  {
    if (isCurrent(task))
    {
      current = null;
      runNext();
    }
    else
    {
      pending.remove(task);
    }
    return current != null;
  }

  public boolean shouldNotify(Object task)
  {
    return completeTask(task);
  }

  public boolean deferTask(Object task)
  {
    return completeTask(task);
  }

  public boolean isLastTask(Object task)
  {
    return completeTask(task);
  }

  public boolean isComplete(Object task)
  {
    return completeTask(task);
  }

  public boolean untrackTask(Object task)
  {
    return completeTask(task);
  }

  /**
   * Runs the task again: the running task restarts, another one is queued.
   */
  public void requeueTask(Object task)
  {
    if (isCurrent(task))
    {
      notifyQueued(current);
      notifyExecute(current);
    }
    else
    {
      add(task);
    }
  }

  /**
   * Takes the task out of the queue without running the next one.
   */
  public void remove(Object task)
  {
    if (isCurrent(task))
    {
      Object removed = current;
      current = null;
      notifyDeactivate(removed);
    }
    else if (pending.remove(task))
    {
      notifyDeactivate(task);
    }
  }

  /**
   * Removes and returns the tasks that wait, leaving the running one.
   */
  public Collection drain()
  {
    List<Object> drained = new ArrayList<Object>(pending);
    pending.clear();
    return drained;
  }

  /**
   * Drops every task, the running one included.
   */
  public void clear()
  {
    Object running = current;
    current = null;
    List<Object> dropped = new ArrayList<Object>(pending);
    pending.clear();
    if (running != null)
    {
      notifyDeactivate(running);
    }
    for (Object task : dropped)
    {
      notifyDeactivate(task);
    }
  }

  public void cancelAll()
  {
    stopped = true;
    clear();
  }

  /**
   * Halts the running task; it goes back to the head of the queue and runs again on the next
   * add.
   */
  public void stop()
  {
    stopped = true;
    if (current != null)
    {
      Object running = current;
      current = null;
      notifyDeactivate(running);
      pending.addFirst(running);
    }
  }

  /**
   * Ends the queue: no further task runs.
   */
  public void finish()
  {
    finished = true;
    clear();
  }

  public boolean isFinished()
  {
    return finished;
  }

  public void reset()
  {
    clear();
    stopped = false;
    finished = false;
  }

  public FileTransferTask getCurrent()
  {
    return (FileTransferTask) current;
  }

  public FileTransferTask getCurrentTask()
  {
    return (FileTransferTask) current;
  }

  public FileTransferTask peek()
  {
    return (FileTransferTask) (current != null ? current : pending.peek());
  }

  public List getPending()
  {
    return new ArrayList<Object>(pending);
  }

  public int size()
  {
    return pending.size() + (current != null ? 1 : 0);
  }

  public int getTaskCount()
  {
    return size();
  }

  public boolean isEmpty()
  {
    return size() == 0;
  }
}
