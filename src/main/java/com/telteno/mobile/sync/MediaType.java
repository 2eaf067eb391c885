/*
 * Media categories that CompositeFilter.setTypeEnabled maps onto its child filters.
 */
package com.telteno.mobile.sync;

public enum MediaType {
	FILTER_OPTION_IMAGES,
	FILTER_OPTION_VIDEOS,
	FILTER_OPTION_AUDIOS,
	FILTER_OPTION_OTHER,
}
