/*
 * Handles each page of a ModifiedMetadataSearch. It merges the page into the search's result map
 * and keeps the first non-empty last-modified value. While fewer results than the reported total
 * have arrived, it advances the offset and sends the next request. Once the total is reached, it
 * filters the results against the previous search, saves the timestamp as the last successful one
 * and passes the result keys to the listener. A failed request passes null instead.
 */
package com.telteno.mobile.sync.search;

import com.telteno.mobile.backend.command.SearchRequest;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.Map;

final class SearchCallback implements RequestListener {
    final ModifiedMetadataSearch search;
    SearchCallback(ModifiedMetadataSearch outerClass) {
        this.search = outerClass;
    }

    public final void onRequestComplete(BackendRequest request) 
    {    
        if (!request.hasFailed()) {
            final Map newResults = ((SearchRequest) request)
                .getResults();
            search.resultCount += newResults.size();
            search.results.putAll(newResults);

            final String currentLastModified = ((SearchRequest) request)
                .getLastModified();
            
            // Only the first non-empty value received is kept; later pages cannot overwrite it.
            if (search.lastTimestamp == null && currentLastModified != null && currentLastModified.length() > 0) {
                Logger.logVerbose("SearchModifiedMetadata", "new last timestamp: " + currentLastModified);
                search.lastTimestamp = currentLastModified;
            }

            Logger.logDebug("SearchModifiedMetadata", 
                "search request completed. Current result map size: " 
                + search.results.size());
            search.totalCount = ((SearchRequest) request).getTotal();
            // Example: with a total of 250 and 100 results so far, the offset moves from 0 to 100.
            // An offset that reaches or passes the total is clamped to total minus 1, e.g. 300
            // with a total of 250 becomes 249.
            if (search.resultCount < search.totalCount) {
                search.offset += 100;
                if (search.offset >= search.totalCount) {
                    search.offset =  (search.totalCount - 1);
                }
                Logger.logDebug(
                    "SearchModifiedMetadata",
                    "search returned result with maximum count." 
                    + "Do another search with offset " 
                    + search.offset + " total count being " 
                    + search.totalCount);
                // The next request reuses the same search object, so the counts and the result map
                // accumulate across pages.
                search.searchUpdatedFiles();
            } else {
                final SearchListener internalListener = search.listener;
                Logger.logDebug("SearchModifiedMetadata", 
                    "searchUpdatedFiles last update timestamp in results: " 
                        + search.untilTimestamp);
                ModifiedMetadataSearch.storeResults(search.results);
                // A timestamp is saved only when some page carried one; otherwise nothing is
                // written.
                if (search.lastTimestamp != null) {
                    ClientPreferences.setLastSuccessfulSearchTimestamp(search.lastTimestamp);
                }
                internalListener.onSearchResults(search.results.keySet());
            }
        } else {
            Logger.logDebug("SearchModifiedMetadata", 
                "Search failed. Reason: " 
                + request.getStatusCode());
            // A failure reports null, the same as a missing starting timestamp does in
            // searchUpdatedFiles.
            search.listener.onSearchResults(null);
        }
    }

}
