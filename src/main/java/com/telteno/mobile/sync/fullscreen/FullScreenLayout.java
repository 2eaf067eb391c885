package com.telteno.mobile.sync.fullscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Layout for the full screen activity which is passed all the touch events from the children!
 *
 */
public class FullScreenLayout extends RelativeLayout{

    final FullScreenActivity activity;

    private final GestureDetector gestureDetector;

    public FullScreenLayout(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public FullScreenLayout(final Context context, final AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        this.gestureDetector = new GestureDetector(context, new LayoutGestureListener(this));
        // The context must be a FullScreenActivity; inflating this layout elsewhere throws
        // ClassCastException.
        this.activity = (FullScreenActivity)context;
    }

    /**
     * This is the gate keeper for the onTouch and onClick events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every event reaches the gesture detector before the children see it. Returning super's
        // result leaves normal dispatch unchanged.
        gestureDetector.onTouchEvent(event);
        return super.onInterceptTouchEvent(event);
    }
}
