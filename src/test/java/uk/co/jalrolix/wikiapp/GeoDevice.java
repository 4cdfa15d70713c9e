package uk.co.jalrolix.wikiapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import uk.co.jalrolix.wikiapp.geo.InternalDbGeowiki;

/** The device's part for the geo tests: location setting, network fixes, a fresh process. */
final class GeoDevice {

	private GeoDevice() {
	}

	static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static LocationManager locationManager() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	/** A new process (no static database connection from an earlier test), location on, server up. */
	static void up() {
		ReflectionHelpers.setStaticField(InternalDbGeowiki.class, "mDbHelper", null);
		ReflectionHelpers.setStaticField(InternalDbGeowiki.class, "mDb", null);
		Host.up();
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** The network provider reports a fix to every listener the app registered. */
	static void fix(double lat, double lng) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(500);
		l.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	/** Settles until the condition holds (image loads run on the image loader's own threads). */
	static boolean settleUntil(BooleanSupplier done, long maxMillis) {
		long end = System.currentTimeMillis() + maxMillis;
		do {
			Host.settle(300);
			if (done.getAsBoolean()) return true;
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** Broadcasts sent so far with this action. */
	static List<Intent> broadcasts(String action) {
		List<Intent> out = new ArrayList<>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(i.getAction())) out.add(i);
		return out;
	}

	/** URLs last loaded into the WebViews under v. */
	static List<String> loadedUrls(View v) {
		List<String> out = new ArrayList<>();
		if (v instanceof WebView) {
			String u = shadowOf((WebView) v).getLastLoadedUrl();
			if (u != null) out.add(u);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(loadedUrls(((ViewGroup) v).getChildAt(i)));
		return out;
	}
}
