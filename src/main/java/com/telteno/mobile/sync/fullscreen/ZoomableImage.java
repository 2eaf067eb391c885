/*
 * ImageView that fits its drawable into the view, centres it, and lets the user zoom and pan, all
 * through one shared image matrix. Pinch zoom ranges from 1x to 5x, and a double tap toggles
 * between 1x and 2x. onMeasure computes the fit scale, the centring offsets, the fitted image size
 * and the pan limits, and resets zoom to 1. The gesture listeners rebuild the matrix from those
 * values times the zoom. onTouchEvent feeds both detectors and then applies clamped drag offsets,
 * while touchMode keeps dragging and pinching apart.
 */
package com.telteno.mobile.sync.fullscreen;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that allows pinch zoom & panning.
 */
public class ZoomableImage extends ImageView {
	/**
	 * Drawable size in its own pixels, taken from its bounds or intrinsic size; onMeasure divides
	 * the view size by these values.
	 */
	private float drawableWidth;
	private float drawableHeight;
	/**
	 * Size of the fitted image at zoom 1, which is the view size minus both centring margins.
	 */
	float visibleWidth;
	float visibleHeight;
	/**
	 * Centring margins at zoom 1; the axis that sets the fit scale fills the view, so its margin
	 * is 0.
	 */
	float offsetX;
	float offsetY;
	float viewWidth;
	float viewHeight;
	/**
	 * Works out to scaled image size minus view size: the range by which the translation may go
	 * below 0. It is negative when the scaled image is smaller than the view.
	 */
	float maxPanX;
	float maxPanY;
	private final PointF lastTouch = new PointF();
	private final PointF startTouch = new PointF();
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;
	final Matrix matrix = new Matrix();
	final float[] matrixValues = new float[9];
	TouchMode touchMode = TouchMode.NONE;
	float scale = 1.0f;

	/**
	 * Rebuilds the matrix from scratch with setScale, so any earlier pan is dropped; any zoom
	 * above 1 goes back to 1.
	 */
	private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (scale > 1.0f) {
				scale = 1.0f;
			} else {
				scale = 2.0f;
			}
			// visibleWidth is drawableWidth times the fit scale, so this division recovers the fit
			// scale from onMeasure.
			float fitScale = visibleWidth / drawableWidth;
			matrix.setScale(scale * fitScale, scale * fitScale);
			matrix.postTranslate(offsetX * scale, offsetY * scale);
			// Example: fitted width 500 in a 1000-px view at zoom 2 gives 2*500 - 1000 = 0.
			maxPanX = viewWidth * scale - viewWidth - offsetX * 2.0f * scale;
			maxPanY = viewHeight * scale - viewHeight - offsetY * 2.0f * scale;
			return true;
		}
	}

    private class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Switching to ZOOM makes the drag branch in onTouchEvent skip its pan during a pinch.
            touchMode = TouchMode.ZOOM;
            return super.onScaleBegin(detector);
        }

        @Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (touchMode == TouchMode.ZOOM) {
				float scaleFactor = detector.getScaleFactor();
				float unbound = scale * scaleFactor;
				// Example: scale 4 times factor 1.5 gives 6, which is held at 5; any result below
				// 1 is held at 1.
				scale = Math.max(1.0f, Math.min(unbound, 5.0f));
				float fitScale = visibleWidth / drawableWidth;
				matrix.setScale(scale * fitScale, scale * fitScale);
				matrix.postTranslate(offsetX * scale, offsetY * scale);

				maxPanX = viewWidth * scale - viewWidth - offsetX * 2.0f * scale;
				maxPanY = viewHeight * scale - viewHeight - offsetY * 2.0f * scale;
				return true;
			} else {
				return false;
			}
		}
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Ending a pinch leaves NONE, so panning resumes only after a new ACTION_DOWN.
			touchMode = TouchMode.NONE;
		}
	}

	public final float getScale() {
		return scale;
	}

	public ZoomableImage(Context context) {
		this(context, null);
	}

	public ZoomableImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both detectors are built once; onTouchEvent passes every event to them.
		scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener());
		gestureDetector = new GestureDetector(context, new DoubleTapListener());
		super.setClickable(true);
		// onMeasure overwrites this translation through setScale, so it applies only before the
		// first measure.
		matrix.setTranslate(1.0f, 1.0f);
		setImageMatrix(matrix);
		// MATRIX makes the view draw the drawable through the image matrix instead of its own
		// fitting.
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detectors run before the switch, so onScaleBegin can set ZOOM before the ACTION_MOVE
		// case checks for DRAG.
		gestureDetector.onTouchEvent(event);
		scaleDetector.onTouchEvent(event);
		PointF touchPoint = new PointF(event.getX(), event.getY());
		float transX = 0.0f;
		float transY = 0.0f;
		matrix.getValues(matrixValues);
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastTouch.set(touchPoint.x, touchPoint.y);
				startTouch.set(lastTouch);
				// Every first-finger press starts a drag and records the press point for the tap
				// test on release.
				touchMode = TouchMode.DRAG;
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchMode == TouchMode.DRAG) {
					float currentX = matrixValues[Matrix.MTRANS_X];
					float currentY = matrixValues[Matrix.MTRANS_Y];
					transX = touchPoint.x - lastTouch.x;
					transY = touchPoint.y - lastTouch.y;
					// The rounded scaled size decides which axes may pan: narrower than the view
					// locks x, shorter locks y, and otherwise both axes are clamped.
					float scaledWidth = Math.round(visibleWidth * scale);
					float scaledHeight = Math.round(visibleHeight * scale);
					if (scaledWidth < viewWidth) {
						transX = 0f;
						// Keeps the translation within -maxPanY..0. Example: current -900, delta
						// -200 and maxPanY 1000 give -1100, so the delta becomes -100 and stops at
						// -1000.
						if (currentY + transY > 0.0f) {
							transY = -currentY;
						} else if (currentY + transY < -maxPanY) {
							transY = -(maxPanY + currentY);
						}
					} else if (scaledHeight < viewHeight) {
						transY = 0f;
						if (currentX + transX > 0.0f) {
							transX = -currentX;
						} else if (currentX + transX < -maxPanX) {
							transX = -(maxPanX + currentX);
						}
					} else {
						if (currentX + transX > 0.0f) {
							transX = -currentX;
						} else if (currentX + transX < -maxPanX) {
							transX = -(maxPanX + currentX);
						}
						if (currentY + transY > 0.0f) {
							transY = -currentY;
						} else if (currentY + transY < -maxPanY) {
							transY = -(maxPanY + currentY);
						}
					}
					// postTranslate adds to the current translation, so each move applies only the
					// delta since lastTouch.
					matrix.postTranslate(transX, transY);
					lastTouch.set(touchPoint.x, touchPoint.y);
				}
				break;
			case MotionEvent.ACTION_UP:
				touchMode = TouchMode.NONE;
                // A release within 3 px of the press on both axes counts as a tap; for example, a
                // press at (100,100) and release at (102,99) fire performClick.
                if (Math.abs(touchPoint.x - startTouch.x) < 3.0f && Math.abs(touchPoint.y - startTouch.y) < 3.0f) {
                    performClick();
                }
                break;
			// getAction() keeps the pointer index bits, so this case matches only when the pointer
			// at index 0 lifts.
			case MotionEvent.ACTION_POINTER_UP:
				touchMode = TouchMode.NONE;
				break;
		}
		// The zoom listeners only edit matrix, and they rely on this call to hand it to the view.
		// Returning true consumes the whole gesture.
		setImageMatrix(matrix); 
		invalidate(); 
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		Rect bounds = null;
		if ( drawable != null ) {
			// Uses the drawable's bounds after the superclass has installed it; a null drawable
			// leaves the previous size in place.
			bounds = drawable.getBounds();
			drawableWidth = bounds.width();
			drawableHeight = bounds.height();
		}
	}
	
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		Drawable drawable = getDrawable();
		if ( drawable != null ) {
			// Uses the intrinsic size of the drawable that super.setImageResource loaded.
			drawableWidth = drawable.getIntrinsicWidth();
			drawableHeight = drawable.getIntrinsicHeight();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The spec sizes are taken as the view size whatever the spec mode.
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		//Scale to fit screen
		float scaleX = viewWidth / drawableWidth;
        float scaleY = viewHeight / drawableHeight;
        // This local scale shadows the zoom field. Example: drawable 500x1000 in a 1000x1000 view
        // gives ratios 2 and 1, so the fit scale is 1.
        float scale = Math.min(scaleX, scaleY);
		matrix.setScale(scale, scale);
		setImageMatrix(matrix);

		// Each measure resets zoom to 1; setScale above already discarded any zoom and pan.
		this.scale = 1.0f;

		// Center the image
		offsetY = (viewHeight - drawableHeight * scale) / 2.0f;
		// In the example, offsetY = 0 and offsetX = (1000 - 500) / 2 = 250.
		offsetX = (viewWidth - drawableWidth * scale) / 2.0f;
		matrix.postTranslate(offsetX, offsetY);

        // This is drawableWidth times the fit scale (500 in the example); the gesture listeners
        // divide it back by drawableWidth.
        visibleWidth = viewWidth - offsetX * 2.0f;
		visibleHeight = viewHeight - offsetY * 2.0f;

		// At zoom 1 this gives -500 for x and 0 for y in the example, so neither axis can pan.
		maxPanX = viewWidth * this.scale - viewWidth - offsetX * 2.0f * this.scale;
		maxPanY = viewHeight * this.scale - viewHeight - offsetY * 2.0f * this.scale;
		setImageMatrix(matrix);
	}
}
