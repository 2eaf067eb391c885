package com.telteno.mobile.sync;

import com.telteno.mobile.backend.command.MediaItem;

/**
 * A predicate over media items; returning false rejects the item.
 */
interface BackupItemFilter {
    /**
     * @param item item to test
     * @return true if the item is accepted
     */
    boolean accept(MediaItem item);
}
