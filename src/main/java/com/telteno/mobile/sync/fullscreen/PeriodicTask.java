package com.telteno.mobile.sync.fullscreen;

/**
 * Repeatedly display media player current progress.
 */
final class PeriodicTask implements Runnable {

	/**
	 * Full Screen activity with media player.
	 */
	final FullScreenActivity activity;
	
	/**
	 * Timer refresh delay.
	 */
	private final long delayMillis;

	/**
	 * True when timer is inactive.
	 */
	private boolean idle;

	/**
	 * Create periodic task to update timer label.
	 */
	public PeriodicTask(FullScreenActivity activity) {
		this.activity = activity;
		this.idle = true;
		// Just under one second between timer label updates.
		this.delayMillis = 999;
	}

	/**
	 * Start timer updates.
	 */
	public final void start() {
		// Posting only from idle keeps repeated start calls from queueing more callbacks.
		if (idle) {
			idle = false;
			activity.progressText.postDelayed(this, delayMillis);
		}
	}
	
	/**
	 * Stop timer updates.
	 */
	public final void stop() {
		idle = true;
	}

	@Override
	public final void run() {
		// stop does not remove the posted callback; the pending run sees idle and stops reposting.
		if (!idle) {
			FullScreenActivity.updateProgress(activity);
			activity.progressText.postDelayed(this, delayMillis);
		}
	}
	
}
