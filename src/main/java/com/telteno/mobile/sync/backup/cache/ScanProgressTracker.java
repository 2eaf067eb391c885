package com.telteno.mobile.sync.backup.cache;

import java.io.File;
import java.util.HashMap;

/**
 * Remembers, per directory, the index of the last entry a scan handled, so that an interrupted
 * scan resumes there. Integer.MAX_VALUE marks a finished directory.
 */
final class ScanProgressTracker
{
    private final HashMap<String, Integer> savedIndexes = new HashMap<String, Integer>();

    ScanProgressTracker(ScanManager manager)
    {
    }

    final synchronized int getSavedIndex(File directory)
    {
        Integer index = savedIndexes.get(directory.getPath());
        return index == null ? 0 : index.intValue();
    }

    final synchronized void saveIndex(File directory, int index)
    {
        savedIndexes.put(directory.getPath(), Integer.valueOf(index));
    }

    final synchronized boolean shouldSkip(File directory)
    {
        return getSavedIndex(directory) == Integer.MAX_VALUE;
    }

    final synchronized void stop()
    {
        savedIndexes.clear();
    }
}
