package com.telteno.mobile.sync.metadata;

import com.telteno.mobile.sync.util.Logger;

import java.util.HashSet;

final class PriorityWorkRunnable implements Runnable
{
  final MetadataWorker worker;

  /**
   * Creates the runnable.
   */
  PriorityWorkRunnable(MetadataWorker worker)
  {
    super();
	this.worker = worker;
  }

  /**
   * Handles the delayed priority work event.
   * <p>
   * Copies all priority ids to temporary set and clears the processing list.
   * Starts the worker to process the list of priorized ids.
   */
  @Override
  public final void run()
  {
    Logger.logDebug("MetadataWorker", "Start work on priority items.");
    // Replaces pendingPriority instead of adding to it. Clearing priorityIds lets later
    // requestUpdate() calls form a new group.
    worker.pendingPriority = new HashSet(worker.priorityIds);
    worker.priorityIds.clear();
    worker.start();
  }
}
