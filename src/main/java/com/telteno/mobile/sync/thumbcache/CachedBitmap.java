/*
 * Pairs a drawable with the file's modification time at construction, which decodeBitmap compares
 * to detect a stale entry.
 */
package com.telteno.mobile.sync.thumbcache;

import android.graphics.drawable.BitmapDrawable;

import java.io.File;

public final class CachedBitmap {
  
  protected final long lastModified;
  protected final BitmapDrawable drawable;
  
  public CachedBitmap( File file, BitmapDrawable bitmap ) {
    this.lastModified = file.lastModified();
    this.drawable = bitmap;

  }
  
}
