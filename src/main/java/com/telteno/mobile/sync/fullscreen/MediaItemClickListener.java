/*
 * Binds one MediaItem to a view, so that a click on that view starts buffering exactly that item
 * in the activity.
 */
package com.telteno.mobile.sync.fullscreen;

import android.view.View;

import com.telteno.mobile.backend.command.MediaItem;

final class MediaItemClickListener implements View.OnClickListener {
	final MediaItem mediaItem;
	final FullScreenActivity activity;

	MediaItemClickListener(FullScreenActivity activity, MediaItem item) {
		this.activity = activity;
		this.mediaItem = item;
	}

	@Override
	public final void onClick(View v) {
		// Starts the tapped item, passing true as useTempFile.
		FullScreenActivity.startBuffering(activity, mediaItem, true);
	}
}
