/*
 * Handles taps on the fullscreen toolbar and playback controls by reading and changing the
 * FullScreenActivity's fields and static helpers directly. Toolbar buttons are passed to the
 * activity's stateHelper, the up button finishes the activity, and the play button starts, pauses,
 * resumes or rebuffers the item on the current pager page. Which of these the play button does
 * depends on whether a player exists and is playing, on the streaming flag, and on whether the
 * user paused.
 */
package com.telteno.mobile.sync.fullscreen;

import android.view.View;

import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.cache.CacheObserver;
import com.telteno.mobile.sync.cache.CacheWindow;
import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

/*
 * Handle toolbar and playback control actions
 */
final class ControlsClickListener implements View.OnClickListener {
    final FullScreenActivity activity;

    ControlsClickListener(FullScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
	        case R.id.mainShareButton:
	        case R.id.mainMoreActionsButton:
	        case R.id.mainOfflineButton:
	        case R.id.mainStarButton:
		        // onActionSelected must report the id as handled; a false result fails the
		        // assertion and throws.
		        Assert.assertTrue(activity.stateHelper.onActionSelected(view.getId(), activity));
		        if (view.getId() == R.id.mainStarButton) {
                    // The star icon is refreshed after onActionSelected so that it shows the toggled
                    // state.
                    FullScreenActivity.updateStarIcon(activity.currentItem, activity.starredIcon);
		        }
		        break;
	        case R.id.upButton:
		        activity.finish();
		        break;
	        case R.id.fullscreenControlsPlay:
		        CacheWindow.setObserver((CacheObserver) null);
		        // With no player yet, the current page's item is buffered with true as
		        // useTempFile, as MediaItemClickListener does.
		        if (activity.player == null) {
		            FullScreenActivity.startBuffering(activity, activity.pagerAdapter.getFileAt(activity.position), true);
		        } else if (activity.player.isPlaying()) {
		        	activity.pausePlayback();
		        } else {
		            if (activity.surfaceHolder != null) {
		                activity.surfaceHolder.addCallback(activity);
		            }
		
		            activity.playButton.setImageResource(R.drawable.ic_fullscreen_action_pause);
		            // With streaming on, a user pause resumes in place, while any other stop
		            // rebuffers the item and passes the checkFileComplete result as the third
		            // argument.
		            if (FullScreenActivity.streamingFeatureOn) {
		                if (activity.pausedByUser) {
		                    activity.resumePlayback();
		                } else {
		                    // When surfaceGone is set, the current playback is stopped first, so
		                    // buffering starts again from a stopped player.
		                    if (activity.surfaceGone) {
		                	    Logger.logDebug("FullScreenActivity", "Surface not valid...");
		                        activity.stopPlayback();
		                    }
		                    //Show buffering progress
		                    activity.setBufferingProgress(0);
		                    MediaItem mediaItem = activity.pagerAdapter.getFileAt(activity.position);
		                    boolean canStream = FullScreenActivity.checkFileComplete(activity, mediaItem);
		
		                    FullScreenActivity.startBuffering(activity, mediaItem, canStream);
		                }
		            } else {
		                activity.resumePlayback();
		            }
		        }
		        break;
	        default:
		        // Any other view id wired to this listener fails the assertion.
		        Assert.assertTrue(false);
    	}
    }
}
