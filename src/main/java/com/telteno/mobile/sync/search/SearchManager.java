/*
 * Starts a modified-metadata search wrapped in a SearchListenerAdapter. It runs the search at once
 * when no search is current; otherwise it stores the search as pendingSearch, replacing any
 * earlier pending one.
 */
package com.telteno.mobile.sync.search;

import com.telteno.mobile.backend.auth.SessionWrapper;

public final class SearchManager {
    static ModifiedMetadataSearch currentSearch = null;
    static ModifiedMetadataSearch pendingSearch = null;
    
    public static void startSearch(final SessionWrapper context, final SearchListener listener) 
    {
        final ModifiedMetadataSearch newSearchObject =
            new ModifiedMetadataSearch(context, new SearchListenerAdapter(listener));
        if (currentSearch == null) {
            currentSearch = newSearchObject;
            currentSearch.searchUpdatedFiles();
        } else {
            pendingSearch = newSearchObject;
        }
    } 
}
