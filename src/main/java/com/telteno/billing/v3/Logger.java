/*
 * Forwards billing log calls to the sync util Logger. setLogFile stores the path that a later
 * enableFileLog passes on, so it must be called first.
 */
package com.telteno.billing.v3;

/**
 * Billing log calls, passed on to the app's Logger.
 */
final class Logger {
	private static String logFile;

	static void debug(String tag, String message) {
		com.telteno.mobile.sync.util.Logger.logDebug(tag, message);
	}

	static void warn(String tag, String message) {
		com.telteno.mobile.sync.util.Logger.logWarning(tag, message);
	}

	static void error(String tag, String message) {
		com.telteno.mobile.sync.util.Logger.logError(tag, message);
	}

	static void setLogFile(String path) {
		logFile = path;
	}

	static void enableFileLog() {
		com.telteno.mobile.sync.util.Logger.enableFileLogging(logFile);
	}
}
