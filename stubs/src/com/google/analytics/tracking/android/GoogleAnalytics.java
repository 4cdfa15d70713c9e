/*
 * Stand-in for Google Analytics v2's GoogleAnalytics singleton (the Analytics SDK is not served
 * here). It has no members beyond getInstance and records nothing.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public final class GoogleAnalytics {
	private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

	private GoogleAnalytics() {
	}

	public static GoogleAnalytics getInstance(Context context) {
		return INSTANCE;
	}
}
