package com.telteno.mobile.sync.util;

/**
 * Owner of a ProgressTracker queue that names its callbacks by task state: queued, executing and
 * cancelled (removed from the queue without finishing).
 */
public interface TaskStateListener
{
  void onQueued(Object task);

  void onExecuting(Object task);

  void onCancelled(Object task);
}
