/*
 * Stand-in for Google Mobile Ads' InterstitialAd (Google Play Services is not served here).
 * loadAd never loads, isLoaded is always false, show does nothing; the listener is only stored
 * and never called.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	private String adUnitId;
	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
