/*
 * Tests for the geo lookup service, the location service, the nearby widget and the random-article
 * service. Each test runs against StubServer and counts the HTTP requests it receives by URL
 * substring. Before each test, GeoDevice.up clears the static InternalDbGeowiki connection and
 * turns the network location provider on. Tests that need location off turn the provider off again
 * themselves. Broadcasts pile up over a test, so the helpers count against a baseline taken before
 * each step.
 */
package uk.co.jalrolix.wikiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import uk.co.jalrolix.stubserver.StubServer;
import uk.co.jalrolix.wikiapp.geo.FetchGeoWiki_Service;
import uk.co.jalrolix.wikiapp.geo.GeoWiki;
import uk.co.jalrolix.wikiapp.geo.Geoloc_service2;

/** The rules and error paths the geo and random-article jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class GeoRulesTest {

	@Before
	public void up() {
		GeoDevice.up();
	}

	/**
	 * Counts every request recorded so far whose URL contains part; a request containing it twice
	 * still counts once.
	 */
	static int count(String part) {
		int n = 0;
		for (String r : StubServer.requests()) if (r.contains(part)) n++;
		return n;
	}

	/**
	 * Runs one geo lookup for language "en" and waits until a start or impossible broadcast
	 * arrives.
	 */
	static void lookup(double lat, double lng) {
		Intent i = new Intent(GeoDevice.app(), FetchGeoWiki_Service.class).putExtra("lat", lat).putExtra("lng", lng).putExtra("lang", "en");
		// The baseline is taken before the lookup starts. Without it, a second lookup would see
		// the first one's broadcast and return at once.
		int answers = GeoDevice.broadcasts(FetchGeoWiki_Service.GEOLOCFETCHSTART_INTENT).size()
				+ GeoDevice.broadcasts(FetchGeoWiki_Service.IMPOSSIBLEFETCH_INTENT).size();
		Robolectric.buildService(FetchGeoWiki_Service.class, i).create().startCommand(0, 1);
		// A 10 s timeout is not reported here; the assertions that follow then fail instead.
		GeoDevice.settleUntil(() -> GeoDevice.broadcasts(FetchGeoWiki_Service.GEOLOCFETCHSTART_INTENT).size()
				+ GeoDevice.broadcasts(FetchGeoWiki_Service.IMPOSSIBLEFETCH_INTENT).size() > answers, 10000);
	}

	static List<String> names(Intent fetched) {
		List<String> out = new ArrayList<>();
		// Names keep the order of the "listgeoitems" list.
		for (GeoWiki g : fetched.<GeoWiki>getParcelableArrayListExtra("listgeoitems")) out.add(g.getName());
		return out;
	}

	@Test
	public void locationOffBroadcastsNoLocalizationAndListensToNothing() {
		// The provider is off before the service is created, so its start command finds no
		// location.
		shadowOf(GeoDevice.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Intent start = new Intent(GeoDevice.app(), Geoloc_service2.class);
		Robolectric.buildService(Geoloc_service2.class, start).create().startCommand(0, 1);
		assertEquals(1, GeoDevice.broadcasts(Geoloc_service2.GEOLOCIMPOSSIBLE_INTENT).size());
		assertTrue(shadowOf(GeoDevice.locationManager()).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void nearbyCacheServesTheSamePlaceAndIsRefetchedFarAway() {
		String rome = "poinearme_wikitotal.php?long=12.48&lat=41.89&";
		lookup(41.89, 12.48);
		// This point is about 11 m north of the first, so the second answer comes from the cache.
		// It still sends a start broadcast, but no new request reaches the server.
		lookup(41.8901, 12.4801);
		assertEquals(1, count(rome));
		List<Intent> fetched = GeoDevice.broadcasts(FetchGeoWiki_Service.GEOLOCFETCHSTART_INTENT);
		assertEquals(2, fetched.size());
		assertEquals("Rome", names(fetched.get(0)).get(0));
		assertEquals(names(fetched.get(0)).size(), names(fetched.get(1)).size());
		assertTrue(names(fetched.get(1)).contains("Rome"));

		lookup(51.50, -0.12); // London: the cached Rome query point is too far off
		// The expected query reads lat=51.5, not 51.50.
		assertEquals(1, count("poinearme_wikitotal.php?long=-0.12&lat=51.5&"));
	}

	@Test
	public void unreachablePoiServerBroadcastsImpossibleFetch() {
		// The server is brought back up in finally, so later tests find it running even if the
		// lookup throws.
		StubServer.stop();
		try {
			lookup(48.85, 2.30);
		} finally {
			StubServer.start();
		}
		assertEquals(1, GeoDevice.broadcasts(FetchGeoWiki_Service.IMPOSSIBLEFETCH_INTENT).size());
		// With the server down, the service sends only the impossible broadcast, and never a
		// start.
		assertEquals(0, GeoDevice.broadcasts(FetchGeoWiki_Service.GEOLOCFETCHSTART_INTENT).size());
	}

	@Test
	public void widgetWithoutLocationShowsNoDataText() {
		shadowOf(GeoDevice.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		AppWidgetManager awm = AppWidgetManager.getInstance(GeoDevice.app());
		int id = shadowOf(awm).createWidget(NearyouWidgetProvider.class, R.layout.nearyou_widget);
		View w = shadowOf(awm).getViewFor(id);
		String noData = GeoDevice.app().getString(R.string.widget_impossible_geo);
		// The widget updates asynchronously, so the test waits up to 5 s for the text and then
		// asserts it anyway, which gives a clear failure message.
		GeoDevice.settleUntil(() -> ((TextView) w.findViewById(R.id.art_geo_title)).getText().toString().equals(noData), 5000);
		assertEquals(noData, ((TextView) w.findViewById(R.id.art_geo_title)).getText().toString());
		assertEquals(View.INVISIBLE, w.findViewById(R.id.art_geo_ff).getVisibility());
		assertEquals(View.INVISIBLE, w.findViewById(R.id.art_geo_progress).getVisibility());
	}

	@Test
	public void randomFetchOnWifiFillsUpToTenAndCancelStopsIt() {
		ConnectivityManager cm = (ConnectivityManager) GeoDevice.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is set to a connected Wi-Fi link before the service starts.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The baseline keeps requests from earlier work out of the comparison.
		int asked = count("list=random&rnlimit=10&");
		Intent fetch = new Intent(GeoDevice.app(), RandomArticleUpdaterIntentService.class).putExtra("fetch", 1);
		Robolectric.buildService(RandomArticleUpdaterIntentService.class, fetch).create().startCommand(0, 1);
		RandomArticleDBHanlder rah = new RandomArticleDBHanlder(GeoDevice.app());
		// Waits for more than one cached "en" article, which means the batch has been stored.
		GeoDevice.settleUntil(() -> rah.getCount("en") > 1, 10000);
		assertEquals(asked + 1, count("list=random&rnlimit=10&")); // RAMINIMUM 15 - 0 cached, at most 10
		int cached = rah.getCount("en");
		assertTrue(cached > 1);

		int intros = count("prop=extracts");
		GeoDevice.app().sendBroadcast(new Intent(RandomArticleUpdaterIntentService.START_RAT).putExtra("fetch", 1));
		// Both broadcasts are sent before the looper runs, so the cancel is already queued when
		// the start is handled.
		GeoDevice.app().sendBroadcast(new Intent(RandomArticleUpdaterIntentService.CANCEL_RAT).putExtra("cancel", true));
		Host.settle(2000);
		// No new extracts request and an unchanged count show that the cancelled fetch fetched and
		// stored nothing.
		assertEquals(intros, count("prop=extracts"));
		assertEquals(cached, rah.getCount("en"));
	}
}
