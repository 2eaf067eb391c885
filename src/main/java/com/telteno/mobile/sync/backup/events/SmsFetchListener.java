/*
 * Callbacks that SmsFetcherTask uses for its results, row progress and fetch errors.
 */
package com.telteno.mobile.sync.backup.events;

import java.util.List;

public interface SmsFetchListener {

    public void onFetchComplete(List pEntryList, List pHashList);

    public void onFetchProgress(Integer i);

    public void onFetchError(SmsFetchException e);
}
