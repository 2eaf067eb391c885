package com.telteno.mobile.analytics;

/**
 * What is reported for one AnalyticsEvent: its category, its event text and whether it counts as
 * a success.
 */
final class EventDefinition {
	private final String category;
	private final String eventString;
	private final boolean success;

	EventDefinition(String category, String eventString, boolean success) {
		this.category = category;
		this.eventString = eventString;
		this.success = success;
	}

	String getCategory() {
		return category;
	}

	String getEventString() {
		return eventString;
	}

	boolean isSuccess() {
		return success;
	}

	@Override
	public String toString() {
		return category + eventString + (success ? " (success)" : " (failure)");
	}
}
