/*
 * Animates this layout open or closed with an ExpandAnimation sized by the TITLE_ROW_HEIGHT
 * dimension and timed by ACTION_MENU_ANIM_DURATION. When the view reports the animation's end, it
 * runs the callback passed to open or close.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.LinearLayout;

public class AnimatedLinearLayout extends LinearLayout {
	
	/**
	 * Holds only the callback of the latest open or close; a second call before the first ends
	 * replaces it, so the earlier callback is not run.
	 */
	ActionCallback endListener;

	public AnimatedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	
	
	public final void open(ActionCallback callback) {
		int height = getResources().getDimensionPixelSize(R.dimen.TITLE_ROW_HEIGHT);
		ExpandAnimation expandAnimation = new ExpandAnimation(height, this, ExpandDirection.OPEN);
		runAnimation(expandAnimation, callback);
	}
	
	public final void close(ActionCallback callback) {
		int height = getResources().getDimensionPixelSize(R.dimen.TITLE_ROW_HEIGHT);
		ExpandAnimation expandAnimation = new ExpandAnimation(height, this, ExpandDirection.CLOSE);
		runAnimation(expandAnimation, callback);		
	}
	
	private void runAnimation(Animation anim, ActionCallback callback) {
		endListener = callback;
		anim.setDuration(getResources().getInteger(R.integer.ACTION_MENU_ANIM_DURATION));		
		startAnimation(anim);
	}
	
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		// A null callback is allowed: the animation still runs and nothing is notified.
		if (endListener != null) {
			endListener.onAction();
		}
	}
}
