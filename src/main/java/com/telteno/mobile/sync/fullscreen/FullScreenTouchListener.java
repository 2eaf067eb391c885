/*
 * Turns a release on the view into a seek, mapping the horizontal touch position linearly onto the
 * media duration; every event is consumed.
 */
package com.telteno.mobile.sync.fullscreen;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for seeking in the playing media
 */
final class FullScreenTouchListener implements View.OnTouchListener {
    final FullScreenActivity activity;

    FullScreenTouchListener(FullScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
    	switch (motionEvent.getAction()) {
    		case MotionEvent.ACTION_UP:
	    		if (activity.player != null) {
		    		if (activity.durationMs != 0) {
		    			// Example: durationMs 60000 and x 300 on a 600-px-wide view seek to 30000
		    			// ms; with zero duration no seek is made.
		    			activity.player.seekTo((int)((activity.durationMs * motionEvent.getX(0)) / view.getWidth()));
		    		}
		    	}
    	}
    	return true;
    }
}
