package com.telteno.mobile.sync.fullscreen;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Handles single tap and horizontal scroll gestures on the layout.
 */
final class LayoutGestureListener extends GestureDetector.SimpleOnGestureListener {

  /**
   * Layout of the full screen fragment.
   */
  final FullScreenLayout layout;

  /**
   * Create gesture listener for layout.
   * @param layout Full screen layout.
   */
  LayoutGestureListener(FullScreenLayout layout) {
    super();
    this.layout = layout;
  }

  @Override
  public final boolean onSingleTapConfirmed(final MotionEvent event) {
    layout.activity.toggleControls();
    // Any single tap toggles the controls; the parent result is still returned.
    return super.onSingleTapConfirmed(event);
  }

  @Override
  public final boolean onScroll(final MotionEvent e1,
      final MotionEvent e2, final float distanceX, final float distanceY) {
      // Casting truncates, so a move of 5.9 pixels counts as 5 and does not pass the threshold
      // below.
      final int xdelta = Math.abs((int) distanceX);
      final int ydelta = Math.abs((int) distanceY);
      // Both conditions must hold: mostly horizontal and more than 5 pixels on the x axis.
      if (xdelta > ydelta && xdelta > 5) {
          // Stop playback only if the swipe direction is horizontal.
          layout.activity.stopPlayback();
      }
    return super.onScroll(e1, e2, distanceX, distanceY);
  }
}
