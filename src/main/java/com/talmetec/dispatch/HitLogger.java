package com.talmetec.dispatch;

import android.util.Log;

/**
 * Log output of the hit dispatch.
 */
final class HitLogger {
	private HitLogger() {
	}

	static void error(String message) {
		Log.e("AppMeasurement", message);
	}
}
