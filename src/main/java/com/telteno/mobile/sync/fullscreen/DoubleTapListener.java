package com.telteno.mobile.sync.fullscreen;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Scale bitmap to fill view by double click.
 */
final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

  /**
   * Counterpart of this listener.
   */
  final ZoomableImage image;

  DoubleTapListener(ZoomableImage image) {
    super();
    this.image = image;
  }

  /**
   * Measuring with the view's own size restores fit-to-view, the same call the pinch listener
   * makes when the scale drops below 1.
   */
  @Override
  public final boolean onDoubleTap(MotionEvent e) {

    // This is where we apply fit-to-view changes.
    image.measure(image.getWidth(), image.getHeight());

    return super.onDoubleTap(e);
  }
}
