package com.telteno.mobile.sync.journal;

/**
 * Told how a journal download goes: progress, the end with the first and last revision, an HTTP
 * error, or an interruption.
 */
public interface JournalProgressListener
{
  void onProgress(int downloadedCount, int totalCount);

  void onFinished(long firstRev, long lastRev);

  void onHttpError(int errorCode, int fsioError);

  void onInterrupted(Exception e);
}
