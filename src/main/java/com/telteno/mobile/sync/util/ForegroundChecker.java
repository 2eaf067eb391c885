package com.telteno.mobile.sync.util;

import android.content.Context;

import java.util.concurrent.ExecutionException;

/**
 * Utility to check if application is in the foreground (= visible to the user) or not.
 */
public final class ForegroundChecker {

	/**
	 * Checks if application is in the foreground (= visible to the user) or not.
	 * Note: This call blocks until the background check has finished.
	 * @param context any context of the application
	 * @return true if application is in foreground, false otherwise.
	 */
	public static boolean isAppInForeground(final Context context) {
		boolean foreground = false;
		try {
			// get() blocks the calling thread until the task returns.
			foreground = new ForegroundProcessTask().executeTask(context).get().booleanValue();
		} catch (InterruptedException e) {
			Logger.logError("ForegroudChecker", e);
		} catch (ExecutionException e) {
			Logger.logError("ForegroudChecker", e);
		}

		Logger.logDebug("ForegroudChecker", "is foreground: " + foreground);

		return foreground;
	}

}
