package com.telteno.mobile.sync.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A task run on a background thread, with AsyncTask's callbacks: onPreExecute on the calling
 * thread, doInBackground on a pool thread, onProgressUpdate and then onPostExecute (or onCancelled)
 * on the main thread. Unlike AsyncTask.execute, tasks run in parallel, so a long request (such as
 * the notification long poll) does not hold up the others.
 */
public abstract class BackgroundTask<Params, Progress, Result>
{
  private static final ExecutorService POOL = Executors.newCachedThreadPool();

  private volatile boolean cancelled;
  private final AtomicBoolean resultPosted = new AtomicBoolean();
  private FutureTask<Result> future;

  protected abstract Result doInBackground(Params... params);

  protected void onPreExecute()
  {
  }

  protected void onPostExecute(Result result)
  {
  }

  protected void onProgressUpdate(Progress... values)
  {
  }

  protected void onCancelled()
  {
  }

  /**
   * Starts the task; a task runs once.
   */
  @SafeVarargs
  public final BackgroundTask<Params, Progress, Result> execute(final Params... params)
  {
    if (future != null)
    {
      throw new IllegalStateException("Cannot execute task: the task has already been executed");
    }
    onPreExecute();
    future = new FutureTask<Result>(new Callable<Result>()
    {
      @Override
      public Result call()
      {
        Result result = null;
        try
        {
          result = doInBackground(params);
        }
        finally
        {
          postResult(result);
        }
        return result;
      }
    })
    {
      @Override
      protected void done()
      {
        // A task cancelled before it ran still gets its onCancelled.
        if (isCancelled())
        {
          postResult(null);
        }
      }
    };
    POOL.execute(future);
    return this;
  }

  @SafeVarargs
  public final BackgroundTask<Params, Progress, Result> executeTask(Params... params)
  {
    return execute(params);
  }

  @SafeVarargs
  public final BackgroundTask<Params, Progress, Result> start(Params... params)
  {
    return execute(params);
  }

  private void postResult(final Result result)
  {
    if (resultPosted.getAndSet(true))
    {
      return;
    }
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      @Override
      public void run()
      {
        if (cancelled)
        {
          onCancelled();
        }
        else
        {
          onPostExecute(result);
        }
      }
    });
  }

  @SafeVarargs
  protected final void publishProgress(final Progress... values)
  {
    if (!cancelled)
    {
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
        @Override
        public void run()
        {
          if (!cancelled)
          {
            onProgressUpdate(values);
          }
        }
      });
    }
  }

  public final boolean isCancelled()
  {
    return cancelled;
  }

  /**
   * Marks the task cancelled, so onCancelled runs instead of onPostExecute; with
   * mayInterruptIfRunning the worker thread is interrupted.
   */
  public final boolean cancel(boolean mayInterruptIfRunning)
  {
    cancelled = true;
    return future == null || future.cancel(mayInterruptIfRunning);
  }

  /**
   * Waits for doInBackground to return and gives its result.
   */
  public final Result get() throws InterruptedException, ExecutionException
  {
    try
    {
      return future.get();
    }
    catch (CancellationException e)
    {
      return null;
    }
  }
}
