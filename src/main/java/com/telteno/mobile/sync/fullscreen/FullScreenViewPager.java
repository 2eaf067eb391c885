package com.telteno.mobile.sync.fullscreen;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class FullScreenViewPager extends ViewPager {
    private ZoomableImage zoomableImage;

    public FullScreenViewPager(Context context) {
        this(context, null);
    }

    public FullScreenViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets optional zoomable image as a reference for the view pager.
     * If the image is currently zoomed then scroll/drag movements are
     * translated into image panning instead of view pager paging.
     */
    public final void setZoomableImage(final ZoomableImage zoomableImage) {
        this.zoomableImage = zoomableImage;
    }

    @Override
    protected final boolean canScroll(final View topView, final boolean checkV, final int dx, final int x, final int y) {
        // While the image is zoomed past scale 1, reporting the child as scrollable stops the
        // pager from taking the drag, so the image pans instead of paging.
        if (this.zoomableImage != null && this.zoomableImage.getScale() > 1.0f) {
            return true;
        }
        // Otherwise uses the pager's default child scroll check.
        return super.canScroll(topView, checkV, dx, x, y);
    }
}
