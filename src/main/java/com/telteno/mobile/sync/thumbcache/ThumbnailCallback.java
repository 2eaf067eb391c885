package com.telteno.mobile.sync.thumbcache;

import android.graphics.drawable.BitmapDrawable;

import com.telteno.mobile.backend.command.MediaItem;

/**
 * onLoadStarted can fire on every progress update; onLoaded receives null when no image is available.
 */
public interface ThumbnailCallback {

  boolean isCancelled();

  public void onLoadStarted();
  
  public abstract void onLoaded( MediaItem item, BitmapDrawable bitmapDrawable );
}
