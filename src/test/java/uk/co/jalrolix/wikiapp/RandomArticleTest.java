/*
 * Robolectric test of the random-article cache. It starts the updater service asking for three
 * items and waits until three English titles are in the cache table. It then checks that all three
 * intros came from one batched request and that one "at least one item" broadcast went out. Last,
 * it opens the main activity and checks that the home card shows the first cached title and that
 * the card's update button moves on to the second. cachedTitles reads the table and requests
 * filters the stub server's request log.
 */
package uk.co.jalrolix.wikiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.jalrolix.stubserver.StubServer;

/** The random-article cache and the home screen's random card. */
@RunWith(RobolectricTestRunner.class)
public class RandomArticleTest {

	@Before
	public void up() {
		GeoDevice.up();
	}

	static List<String> cachedTitles() {
		// Opening the app's handler first creates the table with the app's own schema, so the raw
		// query below also works before the service has stored anything.
		new RandomArticleDBHanlder(GeoDevice.app()).open(); // the app's schema
		SQLiteDatabase db = GeoDevice.app().openOrCreateDatabase("randomarticle", 0, null);
		// Rows are read in insertion order (_id) and only for "en", so index 0 is the first title
		// the service stored.
		Cursor c = db.rawQuery("SELECT ra_title FROM randomarticle WHERE ra_lang = ? ORDER BY _id", new String[] {"en"});
		List<String> out = new ArrayList<>();
		while (c.moveToNext()) out.add(c.getString(0));
		c.close();
		return out;
	}

	static List<String> requests(String part) {
		List<String> out = new ArrayList<>();
		for (String r : StubServer.requests()) if (r.contains(part)) out.add(r);
		return out;
	}

	@Test
	public void serviceCachesRandomIntrosAndHomeCardStepsThroughThem() {
		// Counting before the service starts lets the later assertions look only at the request
		// this test causes, whatever earlier tests left in the log.
		int before = requests("prop=extracts").size();
		Intent fetch = new Intent(GeoDevice.app(), RandomArticleUpdaterIntentService.class).putExtra("fetch", 3);
		Robolectric.buildService(RandomArticleUpdaterIntentService.class, fetch).create().startCommand(0, 1);
		GeoDevice.settleUntil(() -> cachedTitles().size() == 3, 10000);

		List<String> titles = cachedTitles();
		assertEquals(3, titles.size());
		List<String> intros = requests("prop=extracts");
		assertEquals(before + 1, intros.size());
		// The pattern needs exactly three numeric ids joined by "|" and followed by "&", e.g.
		// "pageids=12|34|56&", so all three intros must come from this one request.
		assertTrue(intros.get(before), intros.get(before).matches(".*pageids=\\d+\\|\\d+\\|\\d+&.*"));
		assertEquals(1, GeoDevice.broadcasts(RandomArticleUpdaterIntentService.AT_LEAST_ONE_ITEM_IN_RANDOM_ARTICLE_DB).size());

		TotalAppDrawer a = Robolectric.buildActivity(TotalAppDrawer.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		TextView title = a.findViewById(R.id.art_random_title);
		TextView intro = a.findViewById(R.id.welcome_textview_random_article);
		GeoDevice.settleUntil(() -> title.getText().toString().equals(titles.get(0)), 5000);
		assertEquals(titles.get(0), title.getText().toString());
		assertTrue(intro.getText().toString().contains(titles.get(0)));

		// The title is read right after the click without settling, so the card is expected to
		// switch straight away from the cached rows.
		a.findViewById(R.id.art_random_update).performClick();
		assertEquals(titles.get(1), title.getText().toString());
		assertTrue(intro.getText().toString().contains(titles.get(1)));
	}
}
