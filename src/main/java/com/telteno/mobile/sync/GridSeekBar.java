package com.telteno.mobile.sync;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.SeekBar;

/**
 * Represents a seekbar on the grid or list.
 */
public class GridSeekBar extends SeekBar {

	/**
	 * Boolean value indicating the dragging status of the seeker.
	 */
	private boolean dragging;
	/**
	 * Last position of the progress bar.
	 */
	private int lastProgress;

	/** Callback notified of the position picked by dragging. */
	PositionCallback listener;

	/**
	 * Constructor of the GridSeekBar.
	 * @param context Necessary context for UI elements to get properties from.
	 * @param attrs Attributes of this new view.
	 */
	public GridSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets a listener for seekablebar position changes.
	 *
	 * @param listener Listener for position changes.
	 */
	public final void setListener(PositionCallback listener) {
		// Must be set before the bar is touched, because touch events call the listener without a
		// null check.
		this.listener = listener;
	}

	/**
	 * Passes size changes on with width and height swapped.
	 *
	 * @param w New width of the view.
	 * @param h New height of the view.
	 * @param oldW Old width of the view.
	 * @param oldH Old height of the view.
	 */
	@Override
	protected void onSizeChanged(
			final int w,
			final int h,
			final int oldW, final int oldH) {
		super.onSizeChanged(h, w, oldH, oldW);
	}

	/**
	 * Measures the bar with width and height swapped, as it is drawn
	 * vertically.
	 *
	 * @param widthMeasureSpec Measure spec of the width.
	 * @param heightMeasureSpec Measure spec of the height.
	 */
	@Override
	protected synchronized void onMeasure(
			final int widthMeasureSpec,
			final int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(this.getMeasuredHeight(), this.getMeasuredWidth());
	}

	/**
	 * Draws the bar rotated to a vertical position.
	 *
	 * @param c Canvas to draw on.
	 */
	@Override
	protected void onDraw(final Canvas c) {
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	/**
	 * Tells the system what's happening with the touch events on this view.
	 *
	 * @param event Current event to act upon.
	 * @return Consumed event.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean handled = false;
		if (isEnabled()) {
			handled = true;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:				
				setVisibility(VISIBLE);
				// Maps the touch height onto the range. The stored progress is inverted so that
				// position 0 puts the thumb at the top. For example, with max 100 a touch at a
				// quarter of the height gives pos 25 and progress 75.
				int pos = (int) (getMax() * event.getY() / getHeight());
				super.setProgress(getMax() - pos);
				// Passes the current size through the swapped onSizeChanged again after the
				// progress changes.
				this.onSizeChanged(getWidth(), getHeight(), 0, 0);
				listener.setPosition(pos);
				dragging = true;
				// Removes any fade so the bar is opaque while being dragged.
				clearAnimation();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				fadeOut();
				break;
			}
		}
		return handled;
	}

	/**
	 * Sets a new position on the seekable bar.
	 *
	 * @param progress Position to set to.
	 */
	@Override
	public synchronized void setProgress(int progress) {
		// Updates from scrolling are ignored while the user drags, so the two sources do not move
		// the thumb against each other. The bar is only made visible again when the value actually
		// changes.
		if (!dragging) {
			if (lastProgress != progress) {
				setVisibility(VISIBLE);
			}
			lastProgress = progress;
			super.setProgress(getMax() - progress);
			this.onSizeChanged(getWidth(), getHeight(), 0, 0);
			fadeOut();
		}
	}

	/**
	 * Creates an animation for fading the visible seek bar.
	 */
	private void fadeOut() {
		final AlphaAnimation animation = new AlphaAnimation(1, 0);
		// fillAfter keeps the bar at alpha 0 after the fade, even though its visibility stays
		// VISIBLE.
		animation.setFillAfter(true);
		animation.setDuration(1000);
		animation.setInterpolator(new AccelerateInterpolator(2));
		startAnimation(animation);
	}
}
