/*
 * Empty class with no members; OfflineFileCache holds one instance.
 */
package com.telteno.mobile.sync.offline;

public final class OfflineThumbnailHelper {
}
