package com.telteno.mobile.sync.search;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.SearchRequest;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Searches the backend for metadata items that have been added or modified
 * since the last successful search.
 */
public final class ModifiedMetadataSearch {
    final String untilTimestamp;
    String lastTimestamp;
    final Map results;
    int offset;
    int totalCount;
    int resultCount;
    final SearchListener listener;
    private final SessionWrapper client;
    /**
     * Shared across all instances. It holds the result map of the last completed search, so the
     * next search can drop items whose modification value has not changed.
     */
    private static Map previousResults = new HashMap();
    private final String sinceTimestamp;
    
    /**
     * Initializes the metadata search manager, which will perform a search
     * for new or modified items since the last successful search.
     * 
     * @param backendSession active session to the backend
     */
    public ModifiedMetadataSearch(
        final SessionWrapper backendSession,
        final SearchListener search)
    {
        client = backendSession;
        listener = search;
        results = new HashMap();
        untilTimestamp = null;
        // Read once per instance. A null value makes searchUpdatedFiles end at once with a null
        // result.
        sinceTimestamp = ClientPreferences.getLastSearchTimestamp();
        offset = 0;
        totalCount = 0;
        resultCount = 0;
    }
    
    /**
     * Checks if there are new or modified files on the backend since
     * the last successful search request.
     */
    public final void searchUpdatedFiles()
    {
        // Without a stored starting point no request is sent, and the listener gets null instead
        // of a key set.
        if (sinceTimestamp == null)
        {
            Logger.logWarning("SearchModifiedMetadata", 
                "searchUpdatedFiles. Last successful timestamp not set.");
            listener.onSearchResults(null);
            return;
        }
        
        Logger.logDebug("SearchModifiedMetadata", "searchUpdatedFiles "
                        + "after: " + sinceTimestamp 
                        + " and before " + untilTimestamp);
        
        // Each call asks for one page starting at offset. SearchCallback advances the offset and
        // calls back in here until all results are in.
        final SearchRequest request = new SearchRequest(sinceTimestamp,
                                                        offset);
        client.sendRequest(request, new SearchCallback(this));
    }

    /**
     * Drops entries whose modification time is unchanged since the previous
     * search and remembers the given results for the next one.
     */
    final static void storeResults(Map results)
    {
        // Only keys from the previous search are checked. A key whose current value equals the
        // previous one is removed: previous "5" and current "5" drops it, while current "6" keeps
        // it.
        for (Iterator iterator = previousResults.keySet().iterator();
            iterator.hasNext();
            /* next in loop */)
        {
            final String key = (String) iterator.next();
            final String currentLastModified = (String) results.get(key);
            final String previousLastModified = (String) previousResults.get(key);
            
            // A key missing from the new results is kept out of the comparison, since its current
            // value is null.
            if (currentLastModified != null && previousLastModified.equals(currentLastModified)) {
                results.remove(key);
            }
        }
        // The filtered map itself becomes the baseline, so entries removed here are also absent
        // from the next comparison.
        previousResults = results;        
    }
    
}
