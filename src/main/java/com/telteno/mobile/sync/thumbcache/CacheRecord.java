/*
 * Immutable index entry for one cached thumbnail file; a width and height of Integer.MAX_VALUE
 * mark an original-size file.
 */
package com.telteno.mobile.sync.thumbcache;

public final class CacheRecord {
  
  public final int width;
  
  public final int height;
  
  public final long itemId;
  
  public final long lastModified;
  
  /**
   * Argument order is width, itemId, height, lastModified.
   */
  public CacheRecord( final int width,
                      final long itemId,
                      final int height,
                      final long lastModified ) {
    this.width = width;
    this.itemId = itemId;
    this.height = height;
    this.lastModified = lastModified;
  }
}
