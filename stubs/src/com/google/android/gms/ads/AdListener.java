/*
 * Stand-in for Google Mobile Ads' AdListener (Google Play Services is not served here).
 * The callbacks the app overrides, with no-op defaults. The stand-in ads never call them.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
