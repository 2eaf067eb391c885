package com.telteno.mobile.sync;

import com.telteno.mobile.sync.search.SearchListener;

import java.util.Set;

final class NonEmptySetListener implements SearchListener {
    final SyncApplication application;

    NonEmptySetListener(SyncApplication application2) {
        application = application2;
    }

    @Override
    public final void onSearchResults(Set set) {
        // Null or empty results are ignored. The changed items get their metadata fetched again.
        if (set != null && !set.isEmpty()) {
            SyncApplication.invalidateMetadata(application, set);
        }
    }
}
