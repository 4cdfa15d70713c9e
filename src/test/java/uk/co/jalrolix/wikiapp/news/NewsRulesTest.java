/*
 * Robolectric tests for the news area's rules and error paths: the country picked at startup,
 * table repair after a failed update, the no-network report, favourites, the updater keeping a
 * user's own paper, input checks in NewsEdit, the reader's mobile/desktop switch and back key, the
 * home card, and the country-code table. Tests build their activities directly, or open the list
 * through NewsJobsTest.openList and find rows by name with idOf and names. Tests that change the
 * default locale get it back in tearDown, because Locale.setDefault is process-wide.
 */
package uk.co.jalrolix.wikiapp.news;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.jalrolix.wikiapp.news.NewsJobsTest.idOf;
import static uk.co.jalrolix.wikiapp.news.NewsJobsTest.names;
import static uk.co.jalrolix.wikiapp.news.NewsJobsTest.openList;
import static uk.co.jalrolix.wikiapp.news.NewsJobsTest.settle;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import uk.co.jalrolix.stubserver.StubServer;
import uk.co.jalrolix.wikiapp.Host;
import uk.co.jalrolix.wikiapp.R;

/** The rules and error paths the news jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class NewsRulesTest {

	Application app;
	SharedPreferences prefs;
	NewsDbAdapter db;
	/**
	 * Default locale captured in setUp and restored in tearDown.
	 */
	Locale saved;

	@Before
	public void setUp() {
		Host.up();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		db = new NewsDbAdapter(app);
		saved = Locale.getDefault();
	}

	@After
	public void tearDown() {
		Locale.setDefault(saved);
	}

	/**
	 * Runs start through setup(); calling it twice in one test acts as two launches sharing the
	 * same preferences and database.
	 */
	void runStart() {
		Robolectric.buildActivity(start.class, new Intent(app, start.class)).setup();
	}

	@Test
	public void startCountryFallsBackToUsAndKeepsAChoice() {
		// Under a locale whose country start does not take, it stores US; once a country is
		// stored, a later launch under another locale keeps it.
		Locale.setDefault(new Locale("pt", "PT"));
		runStart();
		assertEquals("US", prefs.getString("country", ""));
		prefs.edit().putString("country", "JP").commit();
		Locale.setDefault(Locale.GERMANY);
		runStart();
		assertEquals("JP", prefs.getString("country", ""));
	}

	@Test
	public void startRepairsTablesAfterFailedUpdate() {
		// The row is backed up and then deleted, so only the backup holds it; with Emergency set,
		// start restores the table from that backup.
		db.createNews("Kept", "http://kept.example/", "US", 1, "United States", 2, 0);
		db.dobackup();
		db.deleteNews(idOf(db, "Kept"));
		prefs.edit().putString("country", "US").putBoolean("Emergency", true).commit();
		runStart();
		assertEquals(1, db.fetchCountryNews("US", "Kept").getCount());

		// With Tablenodelete set instead, after start the backup can no longer replace the table
		// and the news table is empty.
		prefs.edit().putBoolean("Emergency", false).putBoolean("Tablenodelete", true).commit();
		db.deleteNews(idOf(db, "Kept"));
		runStart();
		assertFalse(db.replaceNewspaperWithBackup());
		assertEquals(0, db.fetchAllNews().getCount());
	}

	@Test
	public void countryWithoutServerListReportsNoNetwork() {
		// The server has no list for AR, so opening the list ends with the toast, the
		// DBversionError flag and an empty list.
		prefs.edit().putString("country", "AR").commit();
		newslist l = openList(app).get();
		assertEquals("Sorry, no network connection. Please try again later", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getBoolean("DBversionError", false));
		assertEquals(0, l.getListView().getAdapter().getCount());
	}

	@Test
	public void allFavouritesRedownloadWithoutDuplicates() {
		// The first open loads the GB list; the three papers are then marked favourite, and the
		// second open must show each once and leave exactly three favourite rows.
		prefs.edit().putString("country", "GB").commit();
		openList(app);
		for (String n : new String[] {"BBC News", "The Guardian", "The Independent"}) db.addprefs(idOf(db, "GB", n), 1);
		newslist l = openList(app).get();
		assertEquals(List.of("BBC News", "The Guardian", "The Independent"), names(l.getListView()));
		assertEquals(3, db.fetchPrefsNews().getCount());
	}

	@Test
	public void toggleOffRemovesFavourite() {
		prefs.edit().putString("country", "US").commit();
		openList(app);
		// The favourite is set directly in the database, so the reopened list must show its toggle
		// checked; clicking it removes the favourite row.
		db.addprefs(idOf(db, "USA Today"), 1);
		newslist l = openList(app).get();
		android.widget.ToggleButton t = NewsJobsTest.row(l.getListView(), "USA Today").findViewById(R.id.togglepref);
		assertTrue(t.isChecked());
		t.performClick();
		assertEquals(0, db.fetchPrefsNews().getCount());
	}

	@Test
	public void updateKeepsUsersOwnPaper() {
		prefs.edit().putString("country", "DE").commit();
		openList(app);
		// A user's own paper plus one staged server row in newsupdate; doUpdateforCountry reports
		// 1, and the list keeps both, with the server paper under its mobile url.
		db.createNews("Eigenes Blatt", "http://eigen.example/", "DE", 1, "Deutschland", 2, 0);
		db.execSQL(new String[] {"INSERT INTO newsupdate (name, url, urlnomob, mobile, countryiso, country, mynews, rank)"
				+ " VALUES ('Die Zeit', 'http://m.zeit.de/', 'http://www.zeit.de/', 1, 'DE', 'Deutschland', 0, 1)"});
		assertEquals(1, db.doUpdateforCountry("DE"));
		Cursor c = db.fetchCountryNews("DE", "");
		List<String> got = new ArrayList<>();
		while (c.moveToNext()) got.add(c.getString(1) + " " + c.getString(2));
		assertEquals(List.of("Die Zeit http://m.zeit.de/", "Eigenes Blatt http://eigen.example/"), got);
	}

	@Test
	public void addRefusesEmptyNameOrNonHttpUrl() {
		prefs.edit().putString("country", "US").commit();
		int before = StubServer.newsReports().size();
		// Empty name, empty url and an ftp url, each entered in a fresh NewsEdit and confirmed;
		// none may be stored, and StubServer's report count must not grow.
		String[][] cases = {{"", "http://x.example/"}, {"No Url", ""}, {"Ftp", "ftp://y.example/"}};
		for (String[] c : cases) {
			NewsEdit e = Robolectric.buildActivity(NewsEdit.class, new Intent(app, NewsEdit.class)).setup().get();
			((EditText) e.findViewById(R.id.name)).setText(c[0]);
			((EditText) e.findViewById(R.id.url)).setText(c[1]);
			e.findViewById(R.id.confirm).performClick();
		}
		// Lets pending background work finish before the counts are read.
		settle();
		assertEquals(0, db.fetchAllNews().getCount());
		assertEquals(before, StubServer.newsReports().size());
	}

	@Test
	public void readerWithoutDesktopStaysMobileAndBackWalksPages() {
		prefs.edit().putString("country", "US").commit();
		openList(app);
		News_ViewPager p = Robolectric.buildActivity(News_ViewPager.class,
				new Intent(app, News_ViewPager.class).putExtra("_id", idOf(db, "The Washington Post"))).setup().get();
		settle();
		WebViewFragment page0 = (WebViewFragment) p.adapter.getItem(0);
		android.widget.ToggleButton md = page0.getView().findViewById(R.id.switchmd);
		// The toggle is refused: it unchecks, the toast appears, and the page stays on the mobile
		// url with a user agent that does not contain Firefox.
		md.performClick();
		assertFalse(md.isChecked());
		assertEquals("impossible to show desktop mode for this newspaper", ShadowToast.getTextOfLatestToast());
		assertEquals("http://www.washingtonpost.com/", shadowOf(page0.wv).getLastLoadedUrl());
		assertFalse(page0.wv.getSettings().getUserAgentString().contains("Firefox"));

		// A title arrives and an in-page link is followed; the first back press leaves the pager
		// on page 0 with the activity still open, and the second finishes it.
		shadowOf(page0.wv).getWebChromeClient().onReceivedTitle(page0.wv, "Post");
		shadowOf(page0.wv).getWebViewClient().shouldOverrideUrlLoading(page0.wv, "http://www.washingtonpost.com/a");
		settle();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		p.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(0, p.pager.getCurrentItem());
		assertFalse(p.isFinishing());
		p.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(p.isFinishing());
	}

	@Test
	public void homeCardWithoutFavouritesStartsNewsSetupThenListsThem() {
		org.robolectric.android.controller.ActivityController<uk.co.jalrolix.wikiapp.TotalAppDrawer> c = Robolectric.buildActivity(
				uk.co.jalrolix.wikiapp.TotalAppDrawer.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		android.app.Activity home = c.get();
		Host.settle(5000); // the card is filled from the database on the main thread
		// Drains the starts queued during launch, so the next one read is the one caused by the
		// card click.
		while (shadowOf(app).getNextStartedActivity() != null) { }
		// With no favourites the news card starts start for a result.
		home.findViewById(R.id.lay_news).performClick();
		Intent next = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(start.class.getName(), next.getComponent().getClassName());
		db.createNews("Gamma", "http://gamma.example/", "US", 1, "United States", 2, 0);
		// Cycling the drawer through restart refills the card, which must now list the paper just
		// added.
		c.pause().stop().restart().start().resume();
		Host.settle(5000); // the card is filled from the database on the main thread
		assertEquals(List.of("Gamma"), names((android.widget.ListView) home.findViewById(R.id.news_listpref)));
	}

	@Test
	public void isoValuesAreExactlyTheCountryCodesWithFlags() throws Exception {
		newslist l = Robolectric.buildActivity(newslist.class).get();
		TreeSet<String> handled = new TreeSet<>();
		// Tries all 676 two-letter codes; country2code throws NullPointerException for codes it
		// does not handle, and every code it returns must match the asserted pattern.
		for (char a = 'A'; a <= 'Z'; a++)
			for (char b = 'A'; b <= 'Z'; b++) {
				String cc = "" + a + b;
				try {
					String code = l.country2code(cc);
					assertTrue(code, code.matches("98\\d98988\\d898"));
					handled.add(cc);
				} catch (NullPointerException e) {
					// not a code the news server knows
				}
			}
		String[] iso = app.getResources().getStringArray(R.array.iso_values);
		// The handled codes must equal iso_values exactly, and each one must have a drawable named
		// by its lowercase code that loads as a GradientDrawable.
		assertEquals(handled, new TreeSet<>(Arrays.asList(iso)));
		for (String cc : iso) {
			int flag = app.getResources().getIdentifier(cc.toLowerCase(Locale.ROOT), "drawable", app.getPackageName());
			assertTrue(cc, app.getDrawable(flag) instanceof android.graphics.drawable.GradientDrawable);
		}
	}
}
