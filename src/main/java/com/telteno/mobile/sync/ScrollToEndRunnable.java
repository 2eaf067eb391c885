/*
 * When run, scrolls the given parent fully to the right; the parent must be a HorizontalScrollView
 * or the cast throws.
 */
package com.telteno.mobile.sync;

import android.view.View;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;

/**
 * Scroll to end runnable.
 */
final class ScrollToEndRunnable implements Runnable
{
	final PathView pathView;
	final ViewParent parent;
	
	ScrollToEndRunnable(PathView view, ViewParent parent) {
		this.pathView = view;
		this.parent = parent;
	}

	@Override
	public final void run()
	{
		((HorizontalScrollView)parent).
		fullScroll(View.FOCUS_RIGHT);
	}
}
