package com.telteno.mobile.sync.journal;

/**
 * Told whether a journal page was written to the cache database.
 */
public interface JournalCompletionListener
{
  void onSuccess();

  void onError(Exception e);
}
