/*
 * Holds a title and subtitle and, when run, writes them into the activity's durationText and
 * progressText views.
 */
package com.telteno.mobile.sync.fullscreen;

final class TitleUpdater implements Runnable {
	final String title;
	final String subtitle;
	final FullScreenActivity activity;

	TitleUpdater(FullScreenActivity activity, String title, String subtitle) {
		this.activity = activity;
		this.title = title;
		this.subtitle = subtitle;
	}

	@Override
	public final void run() {
		activity.durationText.setText(title);
		activity.progressText.setText(subtitle);
	}
}
