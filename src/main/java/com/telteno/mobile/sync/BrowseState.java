package com.telteno.mobile.sync;

import com.telteno.mobile.sync.cache.CacheWindow;

/**
 * Where the user is in the file grid. Switching to another drawer section starts over at the top
 * of the grid with no current item.
 */
final class BrowseState
{
    static void reset()
    {
        GridFragment.scrollPosition = 0;
        CacheWindow.setCurrentItem(null);
    }
}
