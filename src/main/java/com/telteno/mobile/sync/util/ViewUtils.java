package com.telteno.mobile.sync.util;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * View helpers.
 */
public final class ViewUtils
{
  /**
   * Spins the view around its centre without end, to show a pending state.
   */
  public static void startRotateAnimation(ImageView view)
  {
    RotateAnimation rotation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    rotation.setDuration(1000);
    rotation.setRepeatCount(Animation.INFINITE);
    rotation.setInterpolator(new LinearInterpolator());
    view.startAnimation(rotation);
  }

  public static void animate(ImageView view)
  {
    startRotateAnimation(view);
  }
}
