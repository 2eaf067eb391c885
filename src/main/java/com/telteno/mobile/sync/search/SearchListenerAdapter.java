package com.telteno.mobile.sync.search;

import java.util.HashSet;
import java.util.Set;

/**
 * Hands a finished search's result to the caller's listener, then starts the search that waited
 * for it, if any.
 */
final class SearchListenerAdapter implements SearchListener
{
  private final SearchListener listener;

  SearchListenerAdapter(SearchListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void onSearchResults(Set changedKeys)
  {
    // A copy, so the listener may consume it without touching the search's stored results.
    listener.onSearchResults(changedKeys == null ? null : new HashSet(changedKeys));
    SearchManager.currentSearch = SearchManager.pendingSearch;
    SearchManager.pendingSearch = null;
    if (SearchManager.currentSearch != null)
    {
      SearchManager.currentSearch.searchUpdatedFiles();
    }
  }
}
