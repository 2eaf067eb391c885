package com.telteno.mobile.sync.backup;

import com.telteno.mobile.sync.util.BackgroundTask;

public abstract class CancellableTask<Params, Progress, Result> extends BackgroundTask<Params, Progress, Result> {

  protected boolean cancelled = false;

  /**
   * Checks the cancel requests.
   * 
   * @throws CancelledException
   *           if cancel has been requested
   */
  protected final void checkCancelled() throws CancelledException {
    // Call between work steps so a cancel request stops the task.
    if (isCancelled()) {
      throw new CancelledException();
    }
  }

  /**
   * Requests task cancellation.
   */
  public final void requestCancel() {
    // Both are set: the task-level cancel, and the flag subclasses can read.
    cancel(true);
    cancelled = true;
  }
}
