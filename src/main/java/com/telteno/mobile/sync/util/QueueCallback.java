package com.telteno.mobile.sync.util;

/**
 * Owner of a ProgressTracker queue: told when a task is queued, when it is to run and when it
 * leaves the queue without finishing.
 */
public interface QueueCallback
{
  void onQueued(Object task);

  void onExecute(Object task);

  void onDeactivate(Object task);
}
