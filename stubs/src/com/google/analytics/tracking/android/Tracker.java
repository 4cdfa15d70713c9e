/*
 * Stand-in for Google Analytics v2's Tracker (the Analytics SDK is not served here).
 * Every hit is dropped; nothing is recorded or sent.
 */
package com.google.analytics.tracking.android;

public class Tracker {
	Tracker() {
	}

	public void trackView(String appScreen) {
	}

	public void trackEvent(String category, String action, String label, Long value) {
	}
}
