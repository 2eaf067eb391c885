package com.telteno.mobile.sync.util;

import android.os.AsyncTask;

/**
 * An AsyncTask whose executeTask and start run it on the thread pool and return the task, so a
 * caller may wait for the result with get().
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
  @SafeVarargs
  public final BackgroundTask<Params, Progress, Result> executeTask(Params... params)
  {
    executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    return this;
  }

  @SafeVarargs
  public final BackgroundTask<Params, Progress, Result> start(Params... params)
  {
    return executeTask(params);
  }
}
