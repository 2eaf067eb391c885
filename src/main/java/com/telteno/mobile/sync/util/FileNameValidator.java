package com.telteno.mobile.sync.util;

import java.util.Arrays;
import java.util.Locale;

public final class FileNameValidator {

	private final static char[] INVALID_CHARS = { '<', '>', ':', '"', '/', '\\', '|', '?', '*' };
	private final static String[] RESERVED_NAMES = {
			"Web",
			"CON", "PRN",
			"AUX", "NUL",
			"COM1", "COM2",
			"COM3", "COM4",
			"COM5", "COM6",
			"COM7", "COM8",
			"COM9",
			"LPT1", "LPT2",
			"LPT3", "LPT4",
			"LPT5", "LPT6",
			"LPT7", "LPT8",
			"LPT9",
			"desktop.ini",
			"thumbs.db"
	};

	private final static String[] IGNORED_SUFFIXES = {
			".",
			" ",
			".ds_store"
	};

	/**
	 * Determines is a file name or path valid.
	 *
	 * This checks the length (1 to 32 characters), that there are no reserved letters
	 * ( < > : " / \ | ? * ), no ignored suffixes and no reserved system file
	 * names or prefixes for file and folder names.
	 *
	 * @param fileNameOrPath the name to check
	 * @return true if the name passes all checks, otherwise false
	 */
	public static boolean isValidFileName(final String fileNameOrPath) {
		// A null argument throws NullPointerException. Length counts UTF-16 chars, so "" and a
		// 33-char name both fail.
		final boolean validLength = fileNameOrPath.length() > 0 && fileNameOrPath.length() <= 32;
		boolean validName = false;
		if (validLength) {
			validName = fileNameOrPath.length() > 0
					&& !containsInvalidChar(fileNameOrPath)
					&& !Arrays.stream(IGNORED_SUFFIXES)
							.anyMatch(s -> fileNameOrPath.endsWith(s) || fileNameOrPath.toLowerCase(Locale.US).endsWith(s))
					&& !isReservedName(fileNameOrPath);
		}
		return validLength && validName;
	}

	/**
	 * Check if a string includes invalid characters.
	 * @see #INVALID_CHARS
	 * @param str the string to check
	 * @return true if the string contains any invalid character, otherwise false
	 */
	public static boolean containsInvalidChar(final String str) {
		for (final char c : INVALID_CHARS) {
			if (str.contains(Character.toString(c))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if a string is a reserved name or starts with a reserved name followed by a dot.
	 * @see #RESERVED_NAMES
	 * @param str the string to check
	 * @return true if the string is reserved, otherwise false
	 */
	public static boolean isReservedName(final String str) {
		return Arrays.stream(RESERVED_NAMES).anyMatch(name ->
				str.equalsIgnoreCase(name)
				|| str.toLowerCase(Locale.US).startsWith(name.toLowerCase(Locale.US) + "."));
	}
}
