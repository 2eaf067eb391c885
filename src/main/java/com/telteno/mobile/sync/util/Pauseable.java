package com.telteno.mobile.sync.util;

/**
 * A service that SyncApplication pauses while offline or streaming and resumes afterwards.
 */
public interface Pauseable
{
  void pause();

  void resume();
}
