/*
 * Turns the selected FilterOption into an SQL condition on item metadata. The starred, shared,
 * trashed and offline options each test a different column, and FILTER_OPTION_ALL, the default,
 * appends nothing.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.cache.FlagHolder;

public final class StatusFilter extends FlagHolder {

    private FilterOption filterOption = FilterOption.FILTER_OPTION_ALL;

    /**
     * Matched as a substring of the userMetadata text, so rows whose stored metadata contains
     * "starred":"true" pass.
     */
    private static String STARRED_TAG = "\"starred\":\"true\"";

    public final void setFilterOption(FilterOption option) {
        this.filterOption = option;
    }

    @Override
    public final void appendState(StringBuilder builder) {
        StringBuilder filter = new StringBuilder();
        switch (this.filterOption) {
        case FILTER_OPTION_STARRED:
            filter.append("userMetadata");
            filter.append(" LIKE '%");
            filter.append(STARRED_TAG);
            filter.append("%'");
            break;

        case FILTER_OPTION_SHARED:
            filter.append("shareCodes");
            filter.append(" IS NOT NULL AND ");
            filter.append("shareCodes");
            filter.append(" <> '{}' AND ");
            filter.append("shareCodes");
            // IS NOT is SQLite's null-aware inequality. Together, the three tests drop rows with
            // no share codes, with an empty object, or with a list holding only "0".
            filter.append(" IS NOT '[\"0\"]'");
            break;

        case FILTER_OPTION_TRASHED:
            filter.append("tags");
            filter.append(" LIKE '%");
            filter.append("***REMOVED***");
            filter.append("%'");
            break;

        case FILTER_OPTION_OFFLINE:
            filter.append("offlinestate > 0");
            break;

        case FILTER_OPTION_ALL:
            break;
        }
        builder.append(filter.toString());
    }
}
