package com.telteno.mobile.sync.backup.cache;

/**
 * Marker for an optional per-file observer of FileScanTask.
 */
public interface ProgressCallback
{
}
