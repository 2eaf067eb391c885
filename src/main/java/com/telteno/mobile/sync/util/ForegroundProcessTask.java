/*
 * Decides whether this app's process is in the foreground, and ForegroundChecker runs this task
 * and blocks on its result. A match needs a running process named like the package with foreground
 * importance.
 */
package com.telteno.mobile.sync.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.List;

/**
 * BackgroundTask to check if app is in foreground
 */
final class ForegroundProcessTask extends BackgroundTask<Context, Void, Boolean> {

	@Override
	protected Boolean doInBackground(final Context... args) {
			// Only the first argument is used, and its application context is taken.
			Context context = args[0].getApplicationContext();
			boolean processForegrounded = false;
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> tasks = activityManager.getRunningAppProcesses();
			// A null process list yields false.
			if (tasks != null) {
				String packgeName = context.getPackageName();
				for (RunningAppProcessInfo task : tasks) {
					if (task.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && task.processName.equals(packgeName)) {
						// Our app is in foreground
						processForegrounded = true;
						break;
					}
				}
			}

			return Boolean.valueOf(processForegrounded);
	}
}
