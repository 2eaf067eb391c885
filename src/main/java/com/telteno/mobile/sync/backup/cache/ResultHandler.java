/*
 * Keeps a running file count and byte total per item type as a scan reports files, and answers
 * per-type totals; every access to the shared map is synchronized.
 */
package com.telteno.mobile.sync.backup.cache;

import com.telteno.mobile.backend.command.ItemType2;

import java.io.File;
import java.util.HashMap;

/**
 * Counts the files a scan found, and their bytes, per item type.
 */
public final class ResultHandler
{
    /**
     * Each array holds the file count at index 0 and the summed byte length at index 1.
     */
    private final HashMap<ItemType2, long[]> totals = new HashMap<ItemType2, long[]>();

    public ResultHandler(ScanSession session)
    {
    }

    public final synchronized void handleFile(ItemType2 type, File file)
    {
        long[] total = totals.get(type);
        if (total == null) {
            total = new long[2];
            totals.put(type, total);
        }
        total[0]++;
        // Two files of 100 and 250 bytes of one type leave the array at {2, 350}.
        total[1] += file.length();
    }

    public final synchronized int getCount(ItemType2 type)
    {
        long[] total = totals.get(type);
        // A type never reported gives 0; the count is narrowed to int.
        return total == null ? 0 : (int) total[0];
    }

    public final int getItemCount(ItemType2 type)
    {
        return getCount(type);
    }

    public final synchronized long getTotalSize(ItemType2 type)
    {
        long[] total = totals.get(type);
        return total == null ? 0 : total[1];
    }

    public final long getTotalBytes(ItemType2 type)
    {
        return getTotalSize(type);
    }
}
