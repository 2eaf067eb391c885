/*
 * Static logging facade where each level method forwards its tag, message and optional throwable
 * to one shared Logger2 instance. enableFileLogging can swap that instance once for a FileLogSink.
 * The class also offers opt-in logging of non-loopback IP addresses and stack trace text with a
 * fallback. When logFilePath is set, it can share the log file through an email chooser.
 */
package com.telteno.mobile.sync.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class Logger {

	/**
	 * Every static log method reads this field, so replacing it redirects all later logging.
	 */
	private static Logger2 logger = new Logger2();

	public static void logVerbose(final String tag, final String message) {
		logger.logAtLevel(LogLevel.V, tag, message);
	}

	public static void logVerbose(final String tag, final String message, final Throwable t) {
		logger.logAtLevelWithThrowable(LogLevel.V, tag, message, t);
	}

	/**
	 * Uses the same level and call as the three-argument logError.
	 */
	public static void logException(final String tag, final String message, final Throwable t) {
		logger.logAtLevelWithThrowable(LogLevel.E, tag, message, t);
	}

	public static void logDebug(final String tag, final String message) {
		logger.logAtLevel(LogLevel.D, tag, message);
	}

	public static void logInfo(final String tag, final String message) {
		logger.logAtLevel(LogLevel.I, tag, message);
	}

	public static void logInfo(final String tag, final String message, final Throwable t) {
		logger.logAtLevelWithThrowable(LogLevel.I, tag, message, t);
	}

	public static void logDebug(final String tag, final String message, final Throwable t) {
		logger.logAtLevelWithThrowable(LogLevel.D, tag, message, t);
	}

	public static void logWarning(final String tag, final String message) {
		logger.logAtLevel(LogLevel.W, tag, message);
	}
	
	public static void logWarning(final String tag, final String message, final Throwable t) {
		logger.logAtLevelWithThrowable(LogLevel.W, tag, message, t);
	}

	public static void logError(final String tag, final String message) {
		logger.logAtLevel(LogLevel.E, tag, message);
	}

	public static void logError(final String tag, final Throwable t) {
		// An empty message is passed, so only the throwable carries content.
		logger.logAtLevelWithThrowable(LogLevel.E, tag, "", t);
	}

	public static void logError(final String tag, final String message, final Throwable t) {
		logger.logAtLevelWithThrowable(LogLevel.E, tag, message, t);
	}

	public static void enableFileLogging(final String logFileName) {
		// Locking on the class keeps two concurrent callers from each creating a file sink.
		synchronized(Logger.class) {
			if (!(logger instanceof FileLogSink)) {
				logger = new FileLogSink(logFileName);
				Log.d("Logger", "File logging enabled");
			} else {
				// A second call keeps the existing sink, so its file name is ignored.
				Log.w("Logger", "File logger is already created");
			}
		}
	}

	/**
	 * Must be non-null for sendLogs to do anything, and it names the file attached to the email.
	 */
	static String logFilePath;
	static boolean ipLoggingEnabled;

	public static void enableIpLogging() {
		ipLoggingEnabled = true;
	}

	public static void logIpAddresses() {
		// Does nothing until enableIpLogging has been called.
		if (ipLoggingEnabled) {
			// Any failure while enumerating interfaces is caught and logged as an error instead of
			// propagating.
			try {
				final List<String> ipAddresses = new ArrayList<String>();
				final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
				while (interfaces.hasMoreElements()) {
					final NetworkInterface iface = interfaces.nextElement();
					final Enumeration<InetAddress> addresses = iface.getInetAddresses();
					while (addresses.hasMoreElements()) {
						final InetAddress addr = addresses.nextElement();
						if (!addr.isLoopbackAddress()) {
							final String ip = addr.getHostAddress();
							ipAddresses.add(ip);
						}
					}
				}
				logInfo("Logger", "Using IP addresses " + ipAddresses.toString());
			} catch (final Exception ex) {
				logError("Logger", "getIpAddresses failed: " + ex.toString());
			}
		}
	}

	public static String getStackTraceText(final Throwable throwable) {
		final String text = Log.getStackTraceString(throwable);
		// Null or empty stack text is replaced by a fixed message, so callers always get readable
		// text.
		if (text == null || text.length() <= 0) {
			return "Call stack not available.";
		}
		return text;
	}

	public static void sendLogs(final Context context, final String logs) {
		if (logFilePath != null) {
			final String createdDate = new Date().toString();
			final String subject = "CAN Android " + createdDate;
			// A single empty recipient is supplied, which leaves the address field blank.
			final String[] to = {""};

			final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			// Without log text, the subject doubles as the body.
			if (logs != null && logs.length() > 0) {
				emailIntent.putExtra(Intent.EXTRA_TEXT, logs);
			} else {
				emailIntent.putExtra(Intent.EXTRA_TEXT, subject);
			}
			// The log file is attached by file URI as the stream extra.
			final Uri attachment = Uri.fromFile(new File(logFilePath));
			emailIntent.putExtra(Intent.EXTRA_STREAM, attachment);

			emailIntent.setType("text/plain");
			// The chooser lets the user pick which app handles the send intent.
			context.startActivity(Intent.createChooser(emailIntent, "Send logs"));
		}
	}
}
