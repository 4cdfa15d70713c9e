/*
 * Exercises the news screens in Robolectric: the country start, the list with its download and
 * filter, favourites, long-press reports and removal, the version update, the country picker,
 * adding a paper, the reader pager, settings and the home card. Each test runs after Host.up and
 * reads the default prefs, NewsDbAdapter and the reports StubServer records. The local settle
 * loops Host.settle until the AsyncTask pool and the main looper are idle or 20 seconds pass,
 * because list loading and database steps run on that pool. The default Locale is saved before
 * each test and restored after it, since one test sets it to Italy.
 */
package uk.co.jalrolix.wikiapp.news;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.co.jalrolix.wikiapp.Host;

/** One test a news job, each started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

	Application app;
	SharedPreferences prefs;
	Locale saved;

	@Before
	public void setUp() {
		Host.up();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		saved = Locale.getDefault();
	}

	@After
	public void tearDown() {
		Locale.setDefault(saved);
	}

	/** Names shown by a list's adapter. */
	static List<String> names(ListView lv) {
		// Builds every row through the adapter instead of reading laid-out children, so rows off
		// screen are included; a null adapter gives an empty list.
		List<String> out = new ArrayList<>();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			android.view.View row = a.getView(i, null, lv);
			out.add(((android.widget.TextView) row.findViewById(uk.co.jalrolix.wikiapp.R.id.text1)).getText().toString());
		}
		return out;
	}

	/** Host.settle, repeated while AsyncTasks (the app's downloads and database steps) are still at work. */
	static void settle() {
		// The cast relies on THREAD_POOL_EXECUTOR being a ThreadPoolExecutor. Host.settle runs at
		// least once. The loop repeats while a task is running, one is queued or the main looper
		// has messages, and it stops after 20000 ms even if work remains, which leaves later
		// assertions to fail.
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 20000;
		do Host.settle(2000);
		while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(android.os.Looper.getMainLooper()).isIdle())
				&& System.currentTimeMillis() < end);
	}

	/** newslist as news.start opens it, after its download. */
	static ActivityController<newslist> openList(Application app) {
		// setup runs create, start and resume; settle then waits for the download the list starts.
		ActivityController<newslist> c = Robolectric.buildActivity(newslist.class, new Intent(app, newslist.class)).setup();
		settle();
		return c;
	}

	@Test
	public void startPicksDeviceCountryAndOpensList() {
		Locale.setDefault(Locale.ITALY);
		start s = Robolectric.buildActivity(start.class, new Intent(app, start.class)).setup().get();
		// With an Italian default locale, start stores country IT, Emergency false and actrunning
		// true, then starts newslist and finishes.
		assertEquals("IT", prefs.getString("country", ""));
		assertFalse(prefs.getBoolean("Emergency", true));
		assertTrue(prefs.getBoolean("actrunning", false));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(newslist.class.getName(), next.getComponent().getClassName());
		assertTrue(s.isFinishing());
	}

	@Test
	public void listDownloadsCountryPapersAndFilters() {
		// Four US papers load, the stored version becomes 3 and the loading dialog is closed.
		// Typing 'times' matches 'Times', so the filter ignores case and leaves two papers.
		prefs.edit().putString("country", "US").putBoolean("actrunning", true).commit();
		newslist l = openList(app).get();
		assertEquals(List.of("Los Angeles Times", "The New York Times", "The Washington Post", "USA Today"), names(l.getListView()));
		assertEquals(3, prefs.getInt("DBversionForUS", 0));
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()); // "Loading Newspapers"
		((android.widget.EditText) l.findViewById(uk.co.jalrolix.wikiapp.R.id.search_text)).setText("times");
		settle();
		assertEquals(List.of("Los Angeles Times", "The New York Times"), names(l.getListView()));
	}

	/** The laid-out row of the list showing name. */
	static android.view.View row(ListView lv, String name) {
		// Searches only laid-out children, unlike names, so a row scrolled out of view fails with
		// the visible names listed.
		for (int i = 0; i < lv.getChildCount(); i++) {
			android.view.View r = lv.getChildAt(i);
			if (((android.widget.TextView) r.findViewById(uk.co.jalrolix.wikiapp.R.id.text1)).getText().toString().equals(name)) return r;
		}
		throw new AssertionError(name + " not on screen: " + names(lv));
	}

	/** The long-press menu offers only title; it is picked. */
	static void pickContextItem(String title) {
		// The long-press menu is read as the latest AlertDialog. It must hold exactly one item
		// equal to title before item 0 is clicked.
		android.app.AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, shadowOf(menu).getAdapter().getCount());
		assertEquals(title, shadowOf(menu).getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
	}

	@Test
	public void listToggleAndLongPress() {
		prefs.edit().putString("country", "US").commit();
		NewsDbAdapter db = new NewsDbAdapter(app);
		// The later favourites check shows that this added paper is already among what
		// fetchPrefsNews returns.
		db.createNews("My Paper", "http://my.paper.example/", "US", 1, "United States", 2, 0);
		newslist l = openList(app).get();
		ListView lv = l.getListView();
		// Toggling the star on one downloaded row adds it, so the favourites become the added
		// paper and that row, in the order checked.
		row(lv, "USA Today").findViewById(uk.co.jalrolix.wikiapp.R.id.togglepref).performClick();
		android.database.Cursor fav = db.fetchPrefsNews();
		List<String> favs = new ArrayList<>();
		while (fav.moveToNext()) favs.add(fav.getString(1));
		assertEquals(List.of("My Paper", "USA Today"), favs);

		// The server record shows the comment with its spaces turned into underscores.
		row(lv, "The Washington Post").performLongClick();
		pickContextItem("Report incorrect url");
		android.app.Dialog report = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.EditText) report.findViewById(uk.co.jalrolix.wikiapp.R.id.comment)).setText("moved to www2");
		report.findViewById(uk.co.jalrolix.wikiapp.R.id.send).performClick();
		settle();
		assertTrue(uk.co.jalrolix.stubserver.StubServer.newsReports().contains(
				"bug url=http://www.washingtonpost.com/ comment=moved_to_www2"));

		// Removing the added paper leaves the four downloaded ones on the list.
		row(lv, "My Paper").performLongClick();
		pickContextItem("Remove added news");
		settle();
		assertFalse(names(lv).contains("My Paper"));
		assertEquals(4, names(lv).size());
	}

	@Test
	public void updateCheckOffersAndAppliesNewerList() throws Exception {
		prefs.edit().putString("country", "US").commit();
		newslist l = openList(app).get();
		NewsDbAdapter db = new NewsDbAdapter(app);
		android.database.Cursor c = db.fetchCountryNews("US", "USA");
		c.moveToFirst();
		// Setup: one favourite with value 1, one paper deleted and the stored version lowered to
		// 1, so the server's version 3 is newer.
		db.addprefs(c.getLong(0), 1);
		db.deleteNews(idOf(db, "The Washington Post"));
		prefs.edit().putInt("DBversionForUS", 1).commit();
		// the 1-in-30 check of onCreate, run now
		java.lang.reflect.Constructor<?> k = Class.forName(newslist.class.getName() + "$CheckDbVersionForUpdate").getDeclaredConstructor(newslist.class);
		k.setAccessible(true);
		((android.os.AsyncTask<String, ?, ?>) k.newInstance(l)).execute("http://data.newsfeed.example/news_test/news_dbversion.php?country=US");
		settle();
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The dialog's upgrade button applies the new list: the deleted paper returns, the version
		// becomes 3, and the favourite keeps value 1 in column 2.
		d.findViewById(uk.co.jalrolix.wikiapp.R.id.upgradebutt).performClick();
		settle();
		assertEquals("Newspapers successfully updated", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()); // "Updating Newspapers"
		assertEquals(3, prefs.getInt("DBversionForUS", 0));
		assertEquals(List.of("Los Angeles Times", "The New York Times", "The Washington Post", "USA Today"), names(l.getListView()));
		assertEquals(1, db.fetchPrefsNews().getCount());
		assertEquals(1, db.fetchMyNews(idOf(db, "USA Today")).getInt(2));
	}

	static long idOf(NewsDbAdapter db, String name) {
		// Uses US as the country.
		return idOf(db, "US", name);
	}

	static long idOf(NewsDbAdapter db, String iso, String name) {
		// Returns the id of the first matching row. If nothing matches, getLong on the empty
		// cursor throws.
		android.database.Cursor c = db.fetchCountryNews(iso, name);
		c.moveToFirst();
		return c.getLong(0);
	}

	@Test
	public void countryPickerSwitchesList() {
		prefs.edit().putString("country", "US").commit();
		newslist l = openList(app).get();
		lang picker = Robolectric.buildActivity(lang.class, new Intent(app, lang.class)).setup().get();
		ListView lv = picker.getListView();
		// The picker lists 33 countries, the first Argentina with its flag. Clicking the position
		// of IT in iso_values stores IT and finishes the picker, and the list already open reloads
		// with the Italian papers.
		assertEquals(33, lv.getAdapter().getCount());
		android.view.View first = lv.getAdapter().getView(0, null, lv);
		assertEquals("Argentina", ((android.widget.TextView) first.findViewById(uk.co.jalrolix.wikiapp.R.id.text1)).getText().toString());
		assertEquals(uk.co.jalrolix.wikiapp.R.drawable.ar, shadowOf(((android.widget.ImageView) first.findViewById(uk.co.jalrolix.wikiapp.R.id.icon)).getDrawable()).getCreatedFromResId());
		shadowOf(lv).performItemClick(java.util.Arrays.asList(app.getResources().getStringArray(uk.co.jalrolix.wikiapp.R.array.iso_values)).indexOf("IT"));
		assertEquals("IT", prefs.getString("country", ""));
		assertTrue(picker.isFinishing());
		settle();
		assertEquals(List.of("Corriere della Sera", "L'Espresso", "la Repubblica", "La Stampa"), names(l.getListView()));
	}

	@Test
	public void addNewspaperStoresFavouriteAndReports() {
		prefs.edit().putString("country", "US").commit();
		ActivityController<NewsEdit> c = Robolectric.buildActivity(NewsEdit.class, new Intent(app, NewsEdit.class)).setup();
		NewsEdit e = c.get();
		((android.widget.EditText) e.findViewById(uk.co.jalrolix.wikiapp.R.id.name)).setText("Daily Example");
		((android.widget.EditText) e.findViewById(uk.co.jalrolix.wikiapp.R.id.url)).setText("http://daily.example/news?x=1&y=2");
		// The report turns the url's '?' and '&' and the name's space into '_', while the stored
		// favourite keeps the url unchanged.
		e.findViewById(uk.co.jalrolix.wikiapp.R.id.confirm).performClick();
		settle();
		assertTrue(e.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(e).getResultCode());
		android.database.Cursor fav = new NewsDbAdapter(app).fetchPrefsNews();
		assertTrue(fav.moveToFirst());
		assertEquals("Daily Example", fav.getString(1));
		assertEquals("http://daily.example/news?x=1&y=2", fav.getString(2));
		assertTrue(uk.co.jalrolix.stubserver.StubServer.newsReports().contains(
				"user url=http://daily.example/news_x=1_y=2 name=Daily_Example country=US"));
	}

	@Test
	public void readerOpensFavouriteLinksAndDesktop() {
		prefs.edit().putString("country", "US").commit();
		openList(app);
		NewsDbAdapter db = new NewsDbAdapter(app);
		long id = idOf(db, "The New York Times");
		// The reader opens a paper by its _id. Page 0 loads the mobile url, and a link followed
		// inside it opens in page 1.
		News_ViewPager p = Robolectric.buildActivity(News_ViewPager.class, new Intent(app, News_ViewPager.class).putExtra("_id", id)).setup().get();
		settle();
		WebViewFragment page0 = (WebViewFragment) p.adapter.getItem(0);
		android.webkit.WebView wv = page0.wv;
		assertEquals("http://mobile.nytimes.com/", shadowOf(wv).getLastLoadedUrl());
		shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, "The New York Times");
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://mobile.nytimes.com/world");
		settle();
		assertEquals(1, p.pager.getCurrentItem());
		assertEquals("http://mobile.nytimes.com/world", shadowOf(((WebViewFragment) p.adapter.getItem(1)).wv).getLastLoadedUrl());
		android.view.View md = page0.getView().findViewById(uk.co.jalrolix.wikiapp.R.id.switchmd);
		// switchmd toggles page 0 between the desktop url and the mobile url, changing the
		// user-agent string each time, as the checks below show.
		md.performClick();
		assertEquals("http://www.nytimes.com/", shadowOf(wv).getLastLoadedUrl());
		assertTrue(wv.getSettings().getUserAgentString().contains("Firefox"));
		md.performClick();
		assertEquals("http://mobile.nytimes.com/", shadowOf(wv).getLastLoadedUrl());
		assertTrue(wv.getSettings().getUserAgentString().contains("Android"));
	}

	@Test
	public void settingsScreenLoads() {
		preferences_news s = Robolectric.buildActivity(preferences_news.class, new Intent(app, preferences_news.class)).setup().get();
		android.preference.ListPreference country = (android.preference.ListPreference) s.findPreference("country");
		// The country preference offers the same 33 values as the picker.
		assertEquals(33, country.getEntryValues().length);
	}

	@Test
	public void homeCardListsFavouritesAndOpensReader() {
		NewsDbAdapter db = new NewsDbAdapter(app);
		long b = db.createNews("Beta News", "http://beta.example/", "US", 1, "United States", 2, 0);
		db.createNews("Alpha News", "http://alpha.example/", "US", 1, "United States", 2, 0);
		// Only the first two papers are expected on the card, sorted by name; this one differs in
		// its fourth and sixth arguments.
		db.createNews("Not Mine", "http://no.example/", "US", 0, "United States", 1, 0);
		android.app.Activity home = Robolectric.buildActivity(uk.co.jalrolix.wikiapp.TotalAppDrawer.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Host.settle(5000); // the card is filled from the database on the main thread
		ListView card = (ListView) home.findViewById(uk.co.jalrolix.wikiapp.R.id.news_listpref);
		assertEquals(List.of("Alpha News", "Beta News"), names(card));
		shadowOf(card).performItemClick(1);
		Intent next;
		// Other activities may be started at launch. They are skipped until the reader's intent
		// turns up or the queue is empty; position 1 is Beta News, so its id must be passed.
		while ((next = shadowOf(app).getNextStartedActivity()) != null && !News_ViewPager.class.getName().equals(next.getComponent().getClassName())) { }
		assertNotNull(next);
		assertEquals(b, next.getLongExtra("_id", 0));
	}
}
