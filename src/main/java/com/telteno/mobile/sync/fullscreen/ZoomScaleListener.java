/*
 * Applies pinch zoom to a ZoomableImage. Each step multiplies the image's stored scale, clamps it
 * between 1 and 20, and recomputes the pan limits. The matrix is then scaled about either the view
 * center or the gesture focus. When shrinking, the matrix is translated back within those limits.
 * Dropping below the minimum re-measures the image instead of scaling the matrix.
 */
package com.telteno.mobile.sync.fullscreen;

import android.graphics.Matrix;
import android.view.ScaleGestureDetector;

/**
 * Scale image by pinch gesture.
 */
final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    /**
     * Counterpart of this listener.
     */
    final ZoomableImage image;

    ZoomScaleListener(ZoomableImage image) {
        super();
        this.image = image;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        image.touchMode = TouchMode.ZOOM;
        return true;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {

        final float factor = detector.getScaleFactor();

        // The factor is relative to the previous event, so multiplying accumulates the total zoom;
        // e.g. scale 2 with factor 1.5 gives 3.
        image.scale *= factor;
        // At the upper limit the matrix is left unchanged for this event.
        if (image.scale > 20.0f) {
            image.scale = 20.0f;
        }
        else if (image.scale < 1.0f) {
            image.scale = 1.0f;
            // Re-measuring with the current width and height is the same call a double tap makes.
            image.measure(image.getWidth(), image.getHeight());
        }
        else {
            // The limit is the scaled width beyond the view, less the scaled margins on both
            // sides; e.g. view 1000, scale 2 and offsetX 100 give 2000 - 1000 - 400 = 600.
            image.maxPanX =  image.viewWidth * image.scale - image.viewWidth - (2 * image.offsetX * image.scale);
            image.maxPanY =  image.viewHeight * image.scale - image.viewHeight - (2 * image.offsetY * image.scale);

            // When the scaled image does not exceed the view on some axis, scale around the
            // view center.
            if (image.visibleWidth * image.scale <= image.viewWidth ||
                    image.visibleHeight * image.scale <= image.viewHeight) {

                image.matrix.postScale(factor, factor,
                        image.viewWidth / 2f, image.viewHeight / 2f);

                if (factor < 1) {
                    image.matrix.getValues(image.matrixValues);
                    final float x = image.matrixValues[Matrix.MTRANS_X];
                    final float y = image.matrixValues[Matrix.MTRANS_Y];

                    // Keep the image within bounds on the axis that still exceeds the view.
                    if (factor < 1) {
                        // The rounded scaled width decides which axis still exceeds the view: if
                        // the width fits, only y is corrected, otherwise only x.
                        if (Math.round(image.visibleWidth * image.scale) < image.viewWidth) {
                            if (y < -image.maxPanY) {
                                // Moving by -(maxPanY + y) puts the edge back at -maxPanY; e.g. y
                                // = -700 with maxPanY 600 moves it down by 100.
                                image.matrix.postTranslate(0, -(image.maxPanY + y));
                            }
                            else if (y > 0) {
                                image.matrix.postTranslate(0, -y);
                            }
                        }
                        else if (x < -image.maxPanX) {
                            image.matrix.postTranslate(-(x + image.maxPanX), 0);
                        }
                        else if(x > 0) {
                            image.matrix.postTranslate(-x, 0);
                        }
                    }
                }
            }

            // Use gesture detector focus point.
            else {
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                image.matrix.postScale(factor, factor, focusX, focusY);
                image.matrix.getValues(image.matrixValues);

                // Do not let drag the image out of bounds on zoom out.
                if (factor < 1) {
                    // Each axis translation is clamped on its own to between -maxPan and 0.
                    float x = image.matrixValues[Matrix.MTRANS_X];
                    float y = image.matrixValues[Matrix.MTRANS_Y];
                    if (x < -image.maxPanX) {
                        image.matrix.postTranslate(-(x + image.maxPanX), 0);
                    }
                    else if (x > 0) {
                        image.matrix.postTranslate(-x, 0);
                    }
                    if (y < -image.maxPanY) {
                        image.matrix.postTranslate(0, -(y + image.maxPanY));
                    }
                    else if (y > 0) {
                        image.matrix.postTranslate(0, -y);
                    }
                }
            }
        }

        // Returning true marks the factor as consumed, so the detector measures the next factor
        // from this event.
        return true;
    }
}
