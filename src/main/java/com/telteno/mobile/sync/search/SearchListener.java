package com.telteno.mobile.sync.search;

import java.util.Set;

/**
 * Receives the keys of the items whose metadata changed since the last search, or null when no
 * search could be made.
 */
public interface SearchListener
{
  void onSearchResults(Set changedKeys);
}
