/*
 * Tests NearyouWidgetProvider from creation to opening an article. The widget is created through
 * Robolectric's AppWidgetManager shadow and a location fix is fed in. The test then waits until
 * StubServer has been told the nearest article's thumbnail. It checks the widget's views, the
 * thumbnail URL cached by InternalDbGeowiki, paging with the ff and rr arrows across nine
 * articles, and that a tap on the snippet starts TotalAppDrawer, which loads the article. The
 * fields awm and id are shared with the helpers widget() and text().
 */
package uk.co.jalrolix.wikiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import uk.co.jalrolix.stubserver.StubServer;
import uk.co.jalrolix.wikiapp.geo.InternalDbGeowiki;

/** The "near you" home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class NearyouWidgetTest {

	/**
	 * awm is set in up before each test. id is set only when a test creates the widget, so
	 * widget() and text() must not be used before that.
	 */
	AppWidgetManager awm;
	int id;

	@Before
	public void up() {
		GeoDevice.up();
		awm = AppWidgetManager.getInstance(GeoDevice.app());
	}

	/**
	 * Fetched again on every use instead of being kept in a field, so each check reads the view
	 * the shadow holds for id at that moment.
	 */
	View widget() {
		return shadowOf(awm).getViewFor(id);
	}

	String text(int viewId) {
		return ((TextView) widget().findViewById(viewId)).getText().toString();
	}

	@Test
	public void refreshShowsNearestWithThumbnailStepsAndOpensApp() {
		id = shadowOf(awm).createWidget(NearyouWidgetProvider.class, R.layout.nearyou_widget); // onUpdate
		// Settling first lets anything the provider started in onUpdate run, so the fix below is
		// not lost.
		Host.settle(2000);
		GeoDevice.fix(51.50, -0.12);
		// reportedImages is keyed by language and article id. Article 17867 in en is the one
		// titled London in the checks below.
		assertTrue(GeoDevice.settleUntil(() -> StubServer.reportedImages().containsKey("en/17867"), 10000));
		// The image is shown after the text, so the test waits a second time, until the ImageView
		// holds a bitmap.
		GeoDevice.settleUntil(() -> ((ImageView) widget().findViewById(R.id.art_geo_image)).getDrawable() instanceof BitmapDrawable, 3000);

		assertEquals("London", text(R.id.art_geo_title));
		assertTrue(text(R.id.art_geo_snippets).startsWith("London is the capital"));
		assertTrue(((ImageView) widget().findViewById(R.id.art_geo_image)).getDrawable() instanceof BitmapDrawable);
		String thumb = StubServer.reportedImages().get("en/17867");
		// thumb is passed as the failure message, so a wrong URL is printed.
		assertTrue(thumb, thumb.endsWith("/100px-London_Thames_Sunset.png"));
		// The same URL must be stored in the widget's geo database for article 17867 in en. The
		// cursor is closed once it has been read.
		Cursor c = new InternalDbGeowiki(GeoDevice.app()).open().fetchUrlImagebyIdArtAndLang(17867, "en");
		assertTrue(c.moveToFirst());
		assertEquals(thumb, c.getString(0));
		c.close();
		// Nothing comes before the nearest article, so rr starts out invisible.
		assertEquals(View.INVISIBLE, widget().findViewById(R.id.art_geo_rr).getVisibility());

		// by distance; Trafalgar Square has no picture; the arrow is hidden on the ninth
		for (String t : new String[] {"Trafalgar Square", "Buckingham Palace", "Tate Modern", "British Museum", "Tower Bridge", "Eiffel Tower", "Paris", "Albert Einstein"}) {
			// Each ff click moves one article further away, and rr stays visible from the second
			// article on. After eight clicks the ninth article, Albert Einstein, is shown, and ff
			// is hidden.
			widget().findViewById(R.id.art_geo_ff).performClick();
			GeoDevice.settleUntil(() -> text(R.id.art_geo_title).equals(t), 5000);
			assertEquals(t, text(R.id.art_geo_title));
			assertEquals(View.VISIBLE, widget().findViewById(R.id.art_geo_rr).getVisibility());
		}
		assertEquals(View.INVISIBLE, widget().findViewById(R.id.art_geo_ff).getVisibility());
		widget().findViewById(R.id.art_geo_rr).performClick();
		GeoDevice.settleUntil(() -> text(R.id.art_geo_title).equals("Paris"), 5000);
		assertEquals("Paris", text(R.id.art_geo_title));

		widget().findViewById(R.id.art_geo_snippets).performClick();
		// The tap starts the activity through a pending intent, so the test waits until one is
		// queued before taking it.
		GeoDevice.settleUntil(() -> shadowOf(GeoDevice.app()).peekNextStartedActivity() != null, 3000);
		Intent open = shadowOf(GeoDevice.app()).getNextStartedActivity();
		assertNotNull(open);
		assertEquals(TotalAppDrawer.class.getName(), open.getComponent().getClassName());
		assertEquals("geowidget", open.getStringExtra("source"));
		TotalAppDrawer a = Robolectric.buildActivity(TotalAppDrawer.class, open).setup().get();
		// Advances the main looper's clock by 1300 ms, so work the activity posted with a delay
		// runs before the load is checked.
		ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
		// The article on screen at the tap, Paris, must be loaded by its curid.
		assertTrue(GeoDevice.settleUntil(() -> GeoDevice.loadedUrls(a.getWindow().getDecorView()).contains("http://en.m.wikipedia.org?curid=22989"), 5000));
	}
}
