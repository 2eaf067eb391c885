/*
 * Turns a percentage string into an alpha value from 0 to 255, clamping anything outside that
 * range; "50" gives 127.
 */
package com.telteno.mobile.sync.util;

public final class AlphaConverter {
	
	public static int percentToAlpha(final String opacity) {
		int percent = Integer.valueOf(opacity).intValue();

		percent = Math.max(0, Math.min(255, percent * 255 / 100));

		return percent;
	}

}
