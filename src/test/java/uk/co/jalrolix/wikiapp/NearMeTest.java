/*
 * Exercises Geoloc_service2 and the near-me card on TotalAppDrawer's home screen. Each test starts
 * from GeoDevice.up, feeds coordinates in through GeoDevice.fix, and then reads back either the
 * broadcasts collected by GeoDevice.broadcasts or the card's text views. The first test drives the
 * service directly through its Robolectric controller. The second builds the whole activity and
 * uses Host.settle, which runs the main looper, started services and AsyncTask work, so the
 * service is listening before the fix arrives.
 */
package uk.co.jalrolix.wikiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import uk.co.jalrolix.stubserver.StubServer;
import uk.co.jalrolix.wikiapp.geo.Geoloc_service2;

/** The location service and the near-me articles on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class NearMeTest {

	@Before
	public void up() {
		GeoDevice.up();
	}

	/** Started as TotalAppDrawer starts it: one network fix is broadcast; FORCE_UPDATE_LOCATION asks again. */
	@Test
	public void locationServiceBroadcastsOneFixAndAsksAgainOnForce() {
		Intent start = new Intent(GeoDevice.app(), Geoloc_service2.class).putExtra(Geoloc_service2.FORCE_UPDATE_LOCATION, true);
		// create() runs onCreate and startCommand(0, 1) runs onStartCommand with flags 0 and start
		// id 1, so the service is already waiting for a location when the first fix is fed in.
		Geoloc_service2 service = Robolectric.buildService(Geoloc_service2.class, start).create().startCommand(0, 1).get();

		GeoDevice.fix(51.5072, -0.1275);
		GeoDevice.fix(41.8933, 12.4828); // no longer listened to
		// Only the first fix counts: exactly one GEOLOCSTART_INTENT broadcast carries the London
		// coordinates, compared as doubles to within 1e-9.
		List<Intent> sent = GeoDevice.broadcasts(Geoloc_service2.GEOLOCSTART_INTENT);
		assertEquals(1, sent.size());
		assertEquals(51.5072, sent.get(0).getDoubleExtra("lat", 0), 1e-9);
		assertEquals(-0.1275, sent.get(0).getDoubleExtra("lng", 0), 1e-9);
		// numloc is 1 for the first broadcast and 2 for the one after the forced request below.
		assertEquals(1, sent.get(0).getIntExtra("numloc", 0));
		assertEquals(51.5072, service.getLocalizationIntent().getDoubleExtra("lat", 0), 1e-9);

		// Here FORCE_UPDATE_LOCATION is sent as a broadcast action rather than a start extra.
		// Idling the main looper delivers it before the next fix; otherwise the Rome fix would
		// meet a service that no longer listens, and the count would stay at 1.
		GeoDevice.app().sendBroadcast(new Intent(Geoloc_service2.FORCE_UPDATE_LOCATION));
		ShadowLooper.idleMainLooper();
		GeoDevice.fix(41.8933, 12.4828);
		sent = GeoDevice.broadcasts(Geoloc_service2.GEOLOCSTART_INTENT);
		// broadcasts returns every matching broadcast so far, so the new one is at index 1.
		assertEquals(2, sent.size());
		assertEquals(12.4828, sent.get(1).getDoubleExtra("lng", 0), 1e-9);
		assertEquals(2, sent.get(1).getIntExtra("numloc", 0));
	}

	/** The home screen's near-me card: articles from the POI server by distance, ff/rr, a tap opens one. */
	@Test
	public void homeCardShowsNearbyArticlesStepsAndOpensOne() {
		// setup() drives the activity through create, start and resume, so the card's views exist
		// before anything is looked up.
		org.robolectric.android.controller.ActivityController<TotalAppDrawer> screen =
				Robolectric.buildActivity(TotalAppDrawer.class, new Intent(Intent.ACTION_MAIN)).setup();
		TotalAppDrawer a = screen.get();
		Host.settle(3000);
		GeoDevice.fix(48.85, 2.30);
		TextView title = a.findViewById(R.id.art_geo_title);
		// The result of settleUntil is not checked here; if the title never arrives within 10
		// seconds, the assertEquals below fails instead.
		GeoDevice.settleUntil(() -> title.getText().toString().equals("Eiffel Tower"), 10000);

		TextView distance = a.findViewById(R.id.art_geo_distance);
		assertEquals("Eiffel Tower", title.getText().toString());
		assertEquals(String.format("%.2f km", 1.02), distance.getText().toString());
		// The request log shows how the fix reaches the POI server: long comes before lat, each as
		// a double's text (2.30 becomes 2.3), with the language en.
		assertTrue(StubServer.requests().contains(
				"GET http://geo.poiserver.example/maps/poinearme_wikitotal.php?long=2.3&lat=48.85&iso=en -> 200"));

		// the card's rows are read again after the screen was paused
		screen.pause().resume();
		// ff moves to the next article by distance and rr moves back. The same title view is read
		// afterwards, so the card updates it in place.
		a.findViewById(R.id.art_geo_ff).performClick();
		assertEquals("Paris", title.getText().toString());
		a.findViewById(R.id.art_geo_rr).performClick();
		assertEquals("Eiffel Tower", title.getText().toString());

		a.findViewById(R.id.art_geo_snippets).performClick();
		// A tap on the snippet opens the shown article. The check searches the activity's view
		// tree for a loaded URL that names it by curid.
		assertTrue(GeoDevice.settleUntil(() -> GeoDevice.loadedUrls(a.getWindow().getDecorView()).contains("http://en.m.wikipedia.org?curid=9232"), 5000));
	}
}
