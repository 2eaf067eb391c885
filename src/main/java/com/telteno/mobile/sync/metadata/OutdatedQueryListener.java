package com.telteno.mobile.sync.metadata;

import java.util.Set;

/**
 * Receives the ids of files whose metadata is out of date.
 */
public interface OutdatedQueryListener
{
  void onOutdatedQueryResult(Set fileIds);
}
