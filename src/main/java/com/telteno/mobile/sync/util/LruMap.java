package com.telteno.mobile.sync.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map of max size, which discards the eldest inserted entry if it grows
 * too large.
 *
 * Doesn't handle concurrent access. For synchronized access, use:
 * Collections.synchronizedMap().
 */
public final class LruMap extends LinkedHashMap {
    private final int maxEntries;

    public LruMap(final int maxEntries) {
        this.maxEntries = maxEntries;
    }

    @Override
    protected final boolean removeEldestEntry(final Map.Entry eldest) {
        // The map keeps insertion order, so the oldest insertion is evicted, not the least
        // recently read. With maxEntries 3, the fourth put drops the first key.
        return size() > maxEntries;
    }
}
