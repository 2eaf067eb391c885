/*
 * Holds the ArrowView attribute ids, with constants giving each attribute's index into that array.
 */
package com.telteno.mobile.sync;

public final class StyleableIds
{
	public static final int[] ArrowView = {
		0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
	};
	public static final int ArrowView_direction = 0;
	public static final int ArrowView_horizontalMargin = 2;
	public static final int ArrowView_rotation = 3;
	public static final int ArrowView_verticalMargin = 1;
}
