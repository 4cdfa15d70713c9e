/*
 * Robolectric tests of the main activity's shell, together with static helpers that ShellRulesTest
 * also uses. launch builds the activity and lets start-up work settle. shown and loadedUrl read
 * the fragment in the content frame and the last URL of its web view. leftItem and rightItem click
 * drawer rows by their string, and type and tapSuggestion drive the search bar's adapter.
 * installOfflineWiki downloads a wiki file, marks it finished and registers it in the app's wiki
 * table and preferences. The tests cover the home cards, every drawer item, suggestions online and
 * offline, both language spinners, settings, incoming intents, dialogs and the stored gclid.
 */
package uk.co.jalrolix.wikiapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;

/** The app's shell: TotalAppDrawer's start, drawers, search bar, language spinner, settings and intents. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	/**
	 * Default preferences of the application, fetched again in each setup after Host.up.
	 */
	SharedPreferences sp;

	@Before
	public void up() {
		Host.up();
		// a fresh app process: the app's database handlers keep their connections in static fields
		org.robolectric.util.ReflectionHelpers.setStaticField(WikiInternalDbHandler.class, "mDbHelper", null);
		org.robolectric.util.ReflectionHelpers.setStaticField(WikiInternalDbHandler.class, "mDb", null);
		// The static connection fields are cleared before this, so each test's first
		// WikiInternalDbHandler opens against a new database.
		sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static TotalAppDrawer launch(Intent i) {
		TotalAppDrawer a = Robolectric.buildActivity(TotalAppDrawer.class, i).setup().get();
		// Start-up work, such as the random-article fetch and drawer setup, gets up to 8000 ms to
		// settle before a test reads the screen.
		Host.settle(8000);
		return a;
	}

	static TotalAppDrawer launch() {
		// Without an intent argument the activity starts as the launcher would start it.
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	static Fragment shown(TotalAppDrawer a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static String loadedUrl(TotalAppDrawer a) {
		Fragment f = shown(a);
		// When something other than an article view is shown, the failure message names that
		// fragment.
		assertTrue("an article view is shown, not " + f, f instanceof ProvaWebview);
		return shadowOf((WebView) f.getView().findViewById(R.id.webview)).getLastLoadedUrl();
	}

	static String text(TotalAppDrawer a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}


	/** The last activity the app started (earlier ones are dropped). */
	static Intent started(TotalAppDrawer a) {
		Intent last = null, i;
		while ((i = shadowOf(a).getNextStartedActivity()) != null) last = i;
		return last;
	}

	static String startedClass(TotalAppDrawer a) {
		Intent i = started(a);
		// null when no activity was started since the last drain.
		return i == null ? null : i.getComponent().getClassName();
	}

	static void leftItem(TotalAppDrawer a, int resString) {
		String[] items = a.getResources().getStringArray(R.array.drawer_drawers);
		// The position comes from the string array, so the drawer's rows must follow that array's
		// order. If the string is missing, p is -1 and the click lands on row 0, the header.
		int p = java.util.Arrays.asList(items).indexOf(a.getString(resString));
		ListView lv = (ListView) a.findViewById(R.id.left_drawer);
		lv.performItemClick(null, p + 1, 0); // the header takes row 0
		Host.settle(2000);
		// Fragment transactions started by the click are run before the caller looks at the
		// screen.
		Host.frames(a);
	}

	static java.util.List<String> rightItems(TotalAppDrawer a) {
		ListView lv = (ListView) a.findViewById(R.id.right_drawer);
		java.util.List<String> l = new java.util.ArrayList<>();
		// Each row is read as a String from the adapter, so the list can be compared with
		// contestual's arrays.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) l.add((String) lv.getAdapter().getItem(i));
		return l;
	}

	static void rightItem(TotalAppDrawer a, int resString) {
		ListView lv = (ListView) a.findViewById(R.id.right_drawer);
		// The right drawer has no header row, so the adapter index is used as it is; a missing
		// label gives -1.
		lv.performItemClick(null, rightItems(a).indexOf(a.getString(resString)), 0);
		Host.settle(2000);
	}

	static java.util.List<String> contestual(TotalAppDrawer a, int array) {
		return java.util.Arrays.asList(a.getResources().getStringArray(array));
	}

	/** Installs the stand-in's offline wiki file as a finished download leaves it (status ok, hasoffline). */
	static void installOfflineWiki(String lang, int size) throws Exception {
		// For example lang "en" and size 500 give "500_en.wiki", the name used for the download,
		// the file on disk and the table row.
		String name = size + "_" + lang + ".wiki";
		java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "WikiApp");
		dir.mkdirs();
		try (java.io.InputStream in = new java.net.URL("http://downloads.example/wikis/" + name).openStream()) {
			// Files.copy is given no replace option, so installing the same lang and size twice in
			// one test throws.
			java.nio.file.Files.copy(in, new java.io.File(dir, name).toPath());
		}
		// DownloadObserverService marks a finished download as format 3
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
				new java.io.File(dir, name).getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE dbversion SET version = 3");
		db.close();
		WikiInternalDbHandler w = new WikiInternalDbHandler(RuntimeEnvironment.getApplication());
		w.open();
		// Download id -1 and status DB_OK record a finished download with version 3.
		w.insertWikiDb(lang, size, -1, WikiInternalDbHandler.DB_OK, 3);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("hasoffline", 1).putBoolean("shouldRecoverPurchases", false).commit();
	}

	/** Types into the search bar and returns the suggestions shown. */
	static java.util.List<String> type(TotalAppDrawer a, String text) {
		android.widget.AutoCompleteTextView atv = (android.widget.AutoCompleteTextView) a.findViewById(R.id.total_app_searchtext);
		// Setting the text starts the adapter's filtering, and the suggestions are read once work
		// has settled.
		atv.setText(text);
		Host.settle(3000);
		java.util.List<String> l = new java.util.ArrayList<>();
		android.widget.ListAdapter ad = atv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			// Each row is built into a throwaway ListView and read from text1. Empty rows are
			// skipped, so "no suggestions" yields an empty list.
			CharSequence t = ((TextView) ad.getView(i, null, new ListView(a)).findViewById(R.id.text1)).getText();
			if (t.length() > 0) l.add(t.toString());
		}
		return l;
	}

	/** Taps a suggestion of the search bar's list. */
	static void tapSuggestion(TotalAppDrawer a, String text) {
		android.widget.AutoCompleteTextView atv = (android.widget.AutoCompleteTextView) a.findViewById(R.id.total_app_searchtext);
		// The current text is typed again so the adapter holds fresh suggestions before the index
		// is looked up.
		int p = type(a, atv.getText().toString()).indexOf(text);
		assertTrue(text + " is suggested", p >= 0);
		ListView list = new ListView(a); // the drop-down list of the suggestions' adapter
		list.setAdapter(atv.getAdapter());
		View row = atv.getAdapter().getView(p, null, list);
		// The listener is called with position and id both p, as the drop-down list would pass
		// them.
		atv.getOnItemClickListener().onItemClick(list, row, p, p);
		Host.settle(3000);
	}

	static long opensearches() {
		// The count covers every logged request since the server started, so tests compare it
		// before and after an action.
		return uk.co.jalrolix.stubserver.StubServer.requests().stream().filter(r -> r.contains("opensearch")).count();
	}

	@Test
	public void startShowsHomeWithCardsFilledFromRealData() {
		WikiInternalDbHandler w = new WikiInternalDbHandler(RuntimeEnvironment.getApplication());
		w.open();
		// Only a table row is inserted and no file, which is enough for the offline card to list a
		// German wiki with status OK.
		w.insertWikiDb("de", 500, -1, WikiInternalDbHandler.DB_OK, 3);
		// hasoffline 1 means an offline wiki is owned.
		sp.edit().putInt("hasoffline", 1).commit();

		TotalAppDrawer a = launch();
		assertTrue(shown(a) instanceof WelcomeActivity);
		// random article: filled by the updater service from the stand-in Wikipedia
		String title = text(a, R.id.art_random_title);
		assertFalse(title.isEmpty());
		assertTrue(text(a, R.id.welcome_textview_random_article).length() > 20);
		Cursor c = new RandomArticleDBHanlder(a).open().fetchRandomArticle("en");
		// A row must be present for "en" after launch, so start-up refilled the cache.
		assertTrue("the cache was refilled", c.moveToFirst());
		// offline wikis card lists the installed wiki
		ListView offline = (ListView) a.findViewById(R.id.art_offline_list);
		assertEquals(1, offline.getAdapter().getCount());
		View row = offline.getAdapter().getView(0, null, offline);
		assertEquals("Deutsch", ((TextView) row.findViewById(R.id.offline_row_lang)).getText().toString());
		assertEquals("OK", ((TextView) row.findViewById(R.id.offline_row_status)).getText().toString());

		// customise: hide the Wiktionary card (index 4, "cwk")
		a.findViewById(R.id.welcome_add_card).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's view is a LinearLayout whose children are the card checkboxes in a fixed
		// order.
		LinearLayout boxes = (LinearLayout) shadowOf(d).getView();
		((CheckBox) boxes.getChildAt(4)).setChecked(false);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(500);
		// Unticking a box stores false under that card's key ("cwk") and hides only that card.
		assertFalse(sp.getBoolean("cwk", true));
		assertEquals(View.GONE, a.findViewById(R.id.lay_wiktionary).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.lay_wikitravel).getVisibility());

		// article of the day opens the main page with its cache-buster
		a.findViewById(R.id.lay_art_day).performClick();
		Host.settle(2000);
		assertTrue(loadedUrl(a), loadedUrl(a).matches("http://en\\.m\\.wikipedia\\.org/?\\?\\d+"));
	}

	@Test
	public void leftDrawerOpensEveryScreenAndRightDrawerActs() {
		sp.edit().putBoolean("shouldRecoverPurchases", false).commit();
		TotalAppDrawer a = launch();
		leftItem(a, R.string.drawer_search);
		assertTrue(a.findViewById(R.id.total_app_searchtext).hasFocus());
		// A width above zero means the clear button is shown while the search bar has focus.
		assertTrue(a.findViewById(R.id.total_app_cleartextbutton).getLayoutParams().width > 0);

		leftItem(a, R.string.drawer_online);
		assertEquals("http://en.m.wikipedia.org/wiki", loadedUrl(a));
		// Each screen fills the right drawer with its own string array, here contestual_online.
		assertEquals(contestual(a, R.array.contestual_online), rightItems(a));
		rightItem(a, R.string.contestual_article_of_the_day);
		assertTrue(loadedUrl(a), loadedUrl(a).matches("http://en\\.m\\.wikipedia\\.org/?\\?\\d+"));

		leftItem(a, R.string.drawer_wiktionary);
		assertEquals("http://en.m.wiktionary.org/wiki", loadedUrl(a));
		assertEquals(contestual(a, R.array.contestual_wiktionary), rightItems(a));
		rightItem(a, R.string.contestual_saved_articles);
		Intent list = started(a);
		assertEquals(MyReadingListActivity.class.getName(), list.getComponent().getClassName());
		// The reading-list intent is told which site it belongs to through the "wikiornews" extra.
		assertEquals("wiktionary", list.getStringExtra("wikiornews"));

		leftItem(a, R.string.drawer_wikitravel);
		assertEquals("http://m.wikitravel.org/en/", loadedUrl(a));
		// Wikitravel shows the same right-drawer entries as Wiktionary.
		assertEquals(contestual(a, R.array.contestual_wiktionary), rightItems(a));

		leftItem(a, R.string.drawer_welcome);
		assertTrue(shown(a) instanceof WelcomeActivity);

		leftItem(a, R.string.drawer_offline); // no offline wiki yet: the purchase screen
		assertEquals(uk.co.jalrolix.wikiapp.offline.PurchaseActivity_simple2.class.getName(), startedClass(a));
		leftItem(a, R.string.drawer_download_wikioffline);
		assertEquals(uk.co.jalrolix.wikiapp.offline.PurchaseActivity_simple2.class.getName(), startedClass(a));
		leftItem(a, R.string.drawer_news);
		// News and settings open their own activities, and quit finishes the shell.
		assertEquals(uk.co.jalrolix.wikiapp.news.start.class.getName(), startedClass(a));
		leftItem(a, R.string.drawer_settings);
		assertEquals(preferences.class.getName(), startedClass(a));
		leftItem(a, R.string.drawer_quit);
		assertTrue(a.isFinishing());
	}

	@Test
	public void searchBarSuggestsFromTheShownSourceAndOpensTheArticle() throws Exception {
		TotalAppDrawer a = launch();
		leftItem(a, R.string.drawer_search);
		long before = opensearches();
		assertTrue(type(a, "L").isEmpty());
		assertTrue(type(a, "").isEmpty());
		// Neither one letter nor an empty field sends a request to the server.
		assertEquals("no request below two letters", before, opensearches());

		assertTrue(type(a, "Lo").contains("London"));
		tapSuggestion(a, "London");
		assertEquals("http://en.m.wikipedia.org/wiki/London", loadedUrl(a));
		type(a, "Paris");
		a.findViewById(R.id.total_app_searchbutton).performClick();
		Host.settle(2000);
		// The search button sends the typed text as a search query instead of opening an article.
		assertEquals("http://en.m.wikipedia.org/wiki?search=Paris", loadedUrl(a));

		leftItem(a, R.string.drawer_wiktionary);
		assertTrue(type(a, "to").containsAll(java.util.Arrays.asList("tower", "tour")));
		tapSuggestion(a, "tower");
		assertEquals("http://en.m.wiktionary.org/wiki/tower", loadedUrl(a));
		// a Wiktionary search from another screen goes to Wiktionary
		leftItem(a, R.string.drawer_welcome);
		// After Wiktionary was the last site shown, a search typed on the home screen still goes
		// to Wiktionary.
		type(a, "ci");
		a.findViewById(R.id.total_app_searchbutton).performClick();
		Host.settle(2000);
		assertEquals("http://en.m.wiktionary.org/wiki?search=ci", loadedUrl(a));

		leftItem(a, R.string.drawer_wikitravel);
		assertTrue(type(a, "Ro").contains("Rome"));
		tapSuggestion(a, "Rome");
		assertEquals("http://m.wikitravel.org/en/Rome", loadedUrl(a));
	}

	@Test
	public void searchBarSuggestsFromTheInstalledOfflineWiki() throws Exception {
		installOfflineWiki("en", 500);
		TotalAppDrawer a = launch();
		leftItem(a, R.string.drawer_offline);
		assertEquals(a.getString(R.string.drawer_offline), a.getOnDisplayFragment());
		assertTrue(type(a, "Lon").contains("London"));
		tapSuggestion(a, "London");
		String url = loadedUrl(a);
		// Offline articles are written to a local display.html and loaded as a file URL; its path
		// is read back below to check the article text.
		assertTrue(url, url.startsWith("file://") && url.endsWith("display.html"));
		String html = new String(java.nio.file.Files.readAllBytes(new java.io.File(android.net.Uri.parse(url).getPath()).toPath()), "UTF-8");
		assertTrue(html.contains("River Thames"));
	}

	static java.util.List<String> spinnerItems(TotalAppDrawer a) {
		android.widget.Spinner sp = (android.widget.Spinner) a.findViewById(R.id.total_app_language_selector);
		java.util.List<String> l = new java.util.ArrayList<>();
		for (int i = 0; i < sp.getAdapter().getCount(); i++) l.add((String) sp.getAdapter().getItem(i));
		return l;
	}

	/** The user picks an entry of the language spinner. */
	static void choose(TotalAppDrawer a, String item) {
		android.widget.Spinner sp = (android.widget.Spinner) a.findViewById(R.id.total_app_language_selector);
		// The listener is called directly with a null view and the item's index as both position
		// and id.
		int p = spinnerItems(a).indexOf(item);
		assertTrue(item + " offered", p >= 0);
		sp.getOnItemSelectedListener().onItemSelected(sp, null, p, p);
		Host.settle(4000);
	}

	@Test
	public void languageSpinnerOffersFavouritesAndSwitchesLanguage() {
		TotalAppDrawer a = launch();
		String add = a.getString(R.string.total_add_favorite_language);
		// On first start the spinner holds the device-default entry, English and the add-favourite
		// entry at the end.
		assertEquals(java.util.Arrays.asList("Default (device language)", "English", add), spinnerItems(a));
		sp.edit().putStringSet("allowed_languages", new java.util.HashSet<>(java.util.Arrays.asList("en", "de"))).commit();
		Host.settle(1000);
		// The changed allowed_languages set reaches the spinner without a relaunch.
		assertTrue(spinnerItems(a).containsAll(java.util.Arrays.asList("English", "Deutsch", add)));

		choose(a, "Deutsch");
		assertEquals("de", sp.getString("lang", ""));
		assertEquals("de", text(a, R.id.total_app_language_indicator));
		// Choosing German stores "de", updates the indicator and fills the random-article cache
		// for "de".
		assertTrue("German random articles fetched", new RandomArticleDBHanlder(a).open().getCount("de") > 0);

		choose(a, add);
		// The last entry opens the settings screen instead of choosing a language.
		Intent settings = started(a);
		assertEquals(preferences.class.getName(), settings.getComponent().getClassName());
	}

	@Test
	public void offlineLanguageSpinnerListsInstalledWikisAndSwitchesTheOpenOne() throws Exception {
		installOfflineWiki("en", 500);
		installOfflineWiki("de", 500);
		TotalAppDrawer a = launch();
		leftItem(a, R.string.drawer_offline);
		String get = a.getString(R.string.total_get_wiki);
		// Offline, the spinner lists installed wikis by language code, so "de" comes before "en",
		// with the get-wiki entry last.
		assertEquals(java.util.Arrays.asList("Deutsch", "English", get), spinnerItems(a)); // by code
		// After launch the German wiki is the one opened, since "Ber" suggests Berlin.
		assertTrue("the German wiki is open", type(a, "Ber").contains("Berlin"));

		choose(a, "English");
		assertEquals("en", new uk.co.jalrolix.wikiapp.offline.PreferenceHandler(a).getPreference(uk.co.jalrolix.wikiapp.offline.PreferenceHandler.LANGUAGE));
		Cursor open = new WikiInternalDbHandler(a).open().fetchWikiDbWith(WikiInternalDbHandler.OPEN_DB);
		// Exactly one wiki row is marked open after the switch, and it is the English one.
		assertEquals(1, open.getCount());
		assertEquals("en", open.getString(open.getColumnIndexOrThrow("lang")));
		assertTrue("suggestions come from the English wiki", type(a, "Lon").contains("London"));

		choose(a, get);
		// The get-wiki entry leads to the purchase screen.
		assertEquals(uk.co.jalrolix.wikiapp.offline.PurchaseActivity_simple2.class.getName(), startedClass(a));
	}

	@Test
	public void settingsLoadAndTheShellReactsLive() {
		preferences prefs = Robolectric.buildActivity(preferences.class).setup().get();
		// The settings screen must offer each of these six keys.
		for (String k : new String[] {"lang", "allowed_languages", "turbo_boost", "theme", "notif", "mobi"})
			assertNotNull(k, prefs.getPreferenceScreen().findPreference(k));
		((android.preference.CheckBoxPreference) prefs.getPreferenceScreen().findPreference("notif")).setChecked(false);
		// Unchecking "notif" starts NotificationStartAlarm; peek leaves the intent in the queue.
		Intent alarm = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(NotificationStartAlarm.class.getName(), alarm.getComponent().getClassName());
		((android.preference.CheckBoxPreference) prefs.getPreferenceScreen().findPreference("turbo_boost")).setChecked(false);
		Intent result = shadowOf(prefs).getResultIntent();
		// The result intent reports that preferences were set and carries the new mobileview
		// value, false because turbo_boost was just turned off.
		assertTrue(result.getBooleanExtra("preferencesSet", false));
		assertFalse(result.getBooleanExtra("mobileview", true));

		TotalAppDrawer a = launch(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://en.wikipedia.org/wiki/London")));
		assertEquals("http://en.m.wikipedia.org/wiki/London", loadedUrl(a));
		WebView wv = (WebView) shown(a).getView().findViewById(R.id.webview);
		sp.edit().putBoolean("theme", false).commit();
		// Writing theme false gives the shown web view an opaque black background (0xFF000000)
		// without a reload.
		assertEquals(0xFF000000, shadowOf(wv).getBackgroundColor());
		sp.edit().putBoolean("turbo_boost", true).commit();
		Host.settle(2000);
		// Turning turbo_boost on while London is shown switches the same article to mobileview
		// mode, and turning it off brings the mobile URL back.
		assertEquals(ProvaWebview.MODALITY_ONLINE_MOBILEVIEW, ((ProvaWebview) shown(a)).getModality());
		assertEquals("London", ((ProvaWebview) shown(a)).getTitle());
		assertTrue(loadedUrl(a).startsWith("javascript:")); // the app-rendered page (wiki.html) is being set up
		sp.edit().putBoolean("turbo_boost", false).commit();
		Host.settle(2000);
		assertEquals(ProvaWebview.MODALITY_ONLINE, ((ProvaWebview) shown(a)).getModality());
		assertEquals("http://en.m.wikipedia.org/wiki/London", loadedUrl(a));

		// unlocking (a purchase on the purchase screen) hides the home screen's ad at once
		leftItem(a, R.string.drawer_welcome);
		// Before unlocking, the home screen's ad view has a height other than zero.
		assertTrue(a.findViewById(R.id.adsview_welcome).getLayoutParams().height != 0);
		sp.edit().putBoolean("shouldRecoverPurchases", false).commit();
		// A "basic" purchase is set up, then the purchase screen is built so that it handles it.
		uk.co.jalrolix.wikiapp.util.IabHelper.testPurchase("basic");
		Robolectric.buildActivity(uk.co.jalrolix.wikiapp.offline.PurchaseActivity_simple2.class).setup();
		Host.settle(5000);
		assertEquals(1, sp.getInt("unlockapp", 0));
		// unlockapp 1 must shrink the already shown ad view to height 0.
		assertEquals(0, a.findViewById(R.id.adsview_welcome).getLayoutParams().height);
	}

	@Test
	public void intentsLeadWhereTheCodeSendsThem() {
		org.robolectric.android.controller.ActivityController<TotalAppDrawer> c =
				Robolectric.buildActivity(TotalAppDrawer.class, new Intent("start_tell-a-friend").putExtra("notificationId", 7)).setup();
		Host.settle(3000);
		// The "start_tell-a-friend" action opens TellAFriendActivity.
		assertEquals(TellAFriendActivity.class.getName(), startedClass(c.get()));
		c.pause().resume(); // back from the tell-a-friend screen: not sent there again
		Host.settle(1000);
		assertNull(startedClass(c.get()));
		TotalAppDrawer a;

		a = launch(new Intent("start_from_notif").putExtra("notid", 3));
		// An intent from a notification lands on the home screen.
		assertTrue(shown(a) instanceof WelcomeActivity);

		a = launch(new Intent("offline_update_3").putExtra("oneweeklater", true));
		Intent buy = started(a);
		assertEquals(uk.co.jalrolix.wikiapp.offline.PurchaseActivity_simple2.class.getName(), buy.getComponent().getClassName());
		assertTrue(buy.getBooleanExtra("oneweeklater", false));
		// The "oneweeklater" extra is passed on to the purchase screen, and the stored value
		// becomes -1.
		assertEquals(-1L, sp.getLong("oneweeklater", 0));

		sp.edit().putString("geowidget_artid", "4242").commit();
		// An intent with only a "source" extra of "geowidget" first shows the home screen; the
		// stored article id is opened later.
		a = launch(new Intent().putExtra("source", "geowidget"));
		assertTrue(shown(a) instanceof WelcomeActivity);
		// The main looper is moved 1300 ms ahead so that the delayed opening runs.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1300));
		Host.settle(2000);
		// The stored id "4242" becomes a curid URL on the mobile site.
		assertEquals("http://en.m.wikipedia.org?curid=4242", loadedUrl(a));
	}

	@Test
	public void downloadCompleteOpensTheOfflineWiki() throws Exception {
		installOfflineWiki("en", 500);
		TotalAppDrawer a = launch(new Intent("android.intent.action.DOWNLOAD_COMPLETE").putExtra("notificationId", 5));
		// A download-complete intent opens the offline view in offline mode once a finished wiki
		// is installed.
		assertEquals(a.getString(R.string.drawer_offline), a.getOnDisplayFragment());
		assertTrue(shown(a) instanceof ProvaWebview);
		assertEquals(ProvaWebview.MODALITY_OFFLINE, ((ProvaWebview) shown(a)).getModality());
	}

	@Test
	public void infoRateAndDownloadDialogsAct() {
		// appusage 1 makes this launch the second, so the info dialog appears, and interaction 6
		// makes the next drawer tap the seventh, so the rate dialog appears.
		sp.edit().putInt("appusage", 1).putInt("interaction", 6).commit();
		WikiInternalDbHandler w = new WikiInternalDbHandler(RuntimeEnvironment.getApplication());
		w.open();
		// Italian row with size 200, download id 99 and status DB_DOWNLOAD_FAILED; the download id
		// is read again below.
		w.insertWikiDb("it", 200, 99, WikiInternalDbHandler.DB_DOWNLOAD_FAILED, 3);
		sp.edit().putInt("hasoffline", 1).commit();
		TotalAppDrawer a = launch();
		// info dialog, from the 2nd launch on, once
		android.app.Dialog info = ShadowDialog.getLatestDialog();
		assertNotNull(info.findViewById(R.id.info2));
		assertFalse(sp.getBoolean("infodialog", true));
		info.findViewById(R.id.ok).performClick();
		assertFalse(info.isShowing());

		// rate dialog at the 7th interaction
		leftItem(a, R.string.drawer_wiktionary);
		// The rate dialog appears only after the main looper is moved 20 ms ahead.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		android.app.Dialog rate = ShadowDialog.getLatestDialog();
		rate.findViewById(R.id.rate).performClick();
		// The rate button opens the market page of the app's package.
		assertEquals("market://details?id=uk.co.jalrolix.wikiapp", started(a).getDataString());
		rate.findViewById(R.id.cancel_rate).performClick();
		// Cancelling stores norate true, so the dialog is not shown again.
		assertTrue(sp.getBoolean("norate", false));

		// the download the observer restarted fails: the Wi-Fi/3G dialog, then a new download is asked for
		Cursor row = w.fetchWikiDbByLangAndSize("it", 200);
		android.app.DownloadManager dm = (android.app.DownloadManager) a.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
		// The DownloadManager request with the row's current download id is marked failed.
		shadowOf(shadowOf(dm).getRequest(row.getLong(row.getColumnIndexOrThrow("downloadid")))).setStatus(android.app.DownloadManager.STATUS_FAILED);
		leftItem(a, R.string.drawer_welcome);
		ListView offline = (ListView) a.findViewById(R.id.art_offline_list);
		// Tapping row 0 of the offline card opens the Wi-Fi/3G dialog for the failed download.
		offline.performItemClick(offline.getAdapter().getView(0, null, offline), 0, 0);
		AlertDialog dl = (AlertDialog) ShadowDialog.getLatestDialog();
		dl.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent nd = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("uk.co.jalrolix.wikiapp.offline.NEW_DOWNLOAD".equals(i.getAction())) nd = i;
		assertNotNull(nd);
		assertEquals("it", nd.getStringExtra(uk.co.jalrolix.wikiapp.offline.PreferenceHandler.LANGUAGE));
		assertEquals("mini", nd.getStringExtra(uk.co.jalrolix.wikiapp.offline.PreferenceHandler.DB_NAME));
	}

	@Test
	public void startResendsAStoredGclid() {
		// A gclid stored in preferences before launch.
		sp.edit().putString("gclid", "gc-123").commit();
		launch();
		assertTrue(uk.co.jalrolix.stubserver.StubServer.reportedGclids().contains("gc-123"));
		// After it is reported to the server, the key is removed, so the next start does not send
		// it again.
		assertFalse(sp.contains("gclid"));
	}
}
