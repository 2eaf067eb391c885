package com.telteno.mobile.sync.fullscreen;

import android.os.Binder;

import com.telteno.mobile.sync.util.Logger;

/**
 * Binder for media player service.
 */
public final class MediaPlayerBinder extends Binder {

  /**
   * Service returned to bound clients.
   */
  final MediaPlayerService service;

  /**
   * Constructs binder for a service.
   * @param service Service to create a binder for.
   */
  public MediaPlayerBinder(MediaPlayerService service) {
    this.service = service;
  }

  /**
   * Bound clients in the same process get the service object directly from this binder.
   */
  final MediaPlayerService getService() {
    Logger.logDebug(MediaPlayerService.TAG, "local binder: getService");
    return service;
  }
}
