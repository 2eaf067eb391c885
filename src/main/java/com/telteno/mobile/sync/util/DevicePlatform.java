/*
 * Device platform parsed case-insensitively from text, with unknown as the fallback.
 */
package com.telteno.mobile.sync.util;

import java.util.Locale;

public enum DevicePlatform
{
	android,
	ios,
	windows,
	mac,
	contentportal,
	web,
	unknown;

	public static DevicePlatform fromString(String field)
	{
		try {
			return valueOf(field.toLowerCase(Locale.US));
		} catch (IllegalArgumentException e) {
			return unknown;
		}
	}

	@Override
	public final String toString()
	{
		// Makes icon lookups use web names for contentportal devices.
		return (this == contentportal) ? "web" : super.toString();
	}
}
