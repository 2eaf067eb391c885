/*
 * Handles the cancel button of RetryActivity: unless RetryActivity.isRetryIdle reports idle, it
 * sets RESULT_CANCELED and finishes the activity.
 */
package com.telteno.mobile.sync;

import android.app.Activity;
import android.view.View;

import com.telteno.mobile.sync.util.Logger;

final class RetryCancelListener implements View.OnClickListener
{
	final RetryActivity activity;

	RetryCancelListener(RetryActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View view)
	{
		// While idle, clicks do nothing.
		if (!RetryActivity.isRetryIdle(activity)) {
			Logger.logDebug("RetryActivity", "User selected CANCEL.");
			activity.setResult(Activity.RESULT_CANCELED);
			activity.finish();
		}
	}
}
