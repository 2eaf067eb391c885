package com.telteno.mobile.sync.backup.cache;

import com.telteno.mobile.backend.command.ItemType2;

import java.util.ArrayList;

/**
 * The item types a backup folder accepts, matched by file name extension.
 */
final class TypeFilterSet
{
    private final ArrayList<MediaTypeFilter> filters = new ArrayList<MediaTypeFilter>();

    final void addType(ItemType2 type)
    {
        filters.add(new MediaTypeFilter(type));
    }

    final boolean accepts(String filename)
    {
        return typeOf(filename) != null;
    }

    /** The type of the first filter matching the name, or null. */
    final ItemType2 typeOf(String filename)
    {
        for (MediaTypeFilter filter : filters) {
            if (filter.matchesExtension(filename))
                return filter.getMediaType();
        }
        return null;
    }
}
