/*
 * Device category parsed case-insensitively from text, with unknown as the fallback for
 * unrecognised values.
 */
package com.telteno.mobile.sync.util;

import java.util.Locale;

public enum DeviceCategory
{
	mobile,
	tablet,
	computer,
	laptop,
	unknown;

	public static DeviceCategory fromString(String field)
	{
		try {
			return valueOf(field.toLowerCase(Locale.US));
		} catch (IllegalArgumentException e) {
			return unknown;
		}
	}
}
