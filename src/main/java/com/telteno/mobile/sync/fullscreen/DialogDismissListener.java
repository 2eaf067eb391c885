package com.telteno.mobile.sync.fullscreen;

import android.content.DialogInterface;

/**
 * On dialog dismiss
 */
final class DialogDismissListener implements DialogInterface.OnDismissListener {
	final FullScreenActivity activity;

	DialogDismissListener(FullScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDismiss(DialogInterface arg0) {
		// Dismissal also happens on cancel, so playback restarts only if the confirm listener set the flag
		// first. The flag is cleared afterwards so the next dismiss does nothing.
		if (activity.pendingSeek == 1) {
			FullScreenActivity.startBuffering(activity, activity.pagerAdapter.getFileAt(activity.position), false);
			activity.pendingSeek = 0;
		}
	}
}
