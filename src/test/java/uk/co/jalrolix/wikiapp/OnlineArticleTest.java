/*
 * Tests online reading in TotalAppDrawer's page: mobile and desktop Wikipedia URLs, Wiktionary and
 * Wikitravel, the mobileview mode rendered through assets/wiki.html, its table of contents,
 * switching language, and searching on the page. Preferences set through pref choose the mode
 * before the activity starts. The tests then call the activity's callbacks or the WebViewClient
 * directly, and compare the WebView's URL or the last page and script logged by the PageLog
 * shadow. The table-of-contents test does by hand what wiki.html's script does: it reads the API
 * query from the asset and feeds the answer to the Java bridge. get reads a whole response body.
 */
package uk.co.jalrolix.wikiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.jalrolix.wikiapp.ArticleHost.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Online, mobileview, Wiktionary and Wikitravel pages, their table of contents, languages and page search. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArticleHost.PageLog.class)
public class OnlineArticleTest {

	@Test
	public void wikipediaPagesByLinkTitleIdSearchAndDayThenBackToHome() {
		// turbo_boost off loads plain pages into the WebView; the mobileview tests turn it on. The
		// font size is stored as the text "20" and shows up as a default size of 20.
		pref("turbo_boost", false);
		pref("theme", false);
		pref("font", "20");
		TotalAppDrawer a = start(view("http://en.wikipedia.org/wiki/Rome"));
		WebView w = webview(a);
		// The desktop URL from the VIEW intent is rewritten to the m. host and paired with a user
		// agent containing Mobile.
		assertEquals("http://en.m.wikipedia.org/wiki/Rome", w.getUrl());
		assertTrue(w.getSettings().getUserAgentString().contains("Mobile"));
		assertEquals(20, w.getSettings().getDefaultFontSize());
		// With theme false, the page is sent a script that sets a black background.
		assertTrue(log(a).urls.toString().contains("bodyEle.style.background = 'black'"));
		// a link in the page stays in the app
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://en.m.wikipedia.org/wiki/Paris");
		assertEquals("http://en.m.wikipedia.org/wiki/Paris", w.getUrl());
		// requests to meta.wikimedia.org are answered in the app, an article about metal is not
		assertNotNull(shadowOf(w).getWebViewClient().shouldInterceptRequest(w, "https://meta.wikimedia.org/w/index.php?title=Special:BannerLoader"));
		assertNull(shadowOf(w).getWebViewClient().shouldInterceptRequest(w, "http://en.m.wikipedia.org/wiki/Heavy_metal"));
		a.onSuggestionClicked("London", ProvaWebview.MODALITY_ONLINE);
		assertEquals("http://en.m.wikipedia.org/wiki/London", w.getUrl());
		// After settling, the random article loads by curid, and getTitle then reads Rome.
		a.onRandomArticleClicked("25458");
		Host.settle(3000);
		assertEquals("http://en.m.wikipedia.org?curid=25458", w.getUrl());
		assertEquals("Rome", page(a).getTitle());
		a.onSearchSubmit("Moon", ProvaWebview.MODALITY_ONLINE);
		assertEquals("http://en.m.wikipedia.org/wiki?search=Moon", w.getUrl());
		a.onArticleOfTheDayClicked(null);
		// The article of the day is asked for with null and loads a URL with digits after "?", for
		// example ...org?12345.
		assertTrue(w.getUrl(), w.getUrl().matches("http://en\\.m\\.wikipedia\\.org\\?\\d+"));
		// back returns to the search URL, the page loaded before the article of the day.
		back(a);
		assertEquals("http://en.m.wikipedia.org/wiki?search=Moon", w.getUrl());
	}

	@Test
	public void desktopMainPageBackToHomeWiktionaryAndWikitravel() {
		pref("turbo_boost", false);
		// mobi off gives the desktop host with a Firefox user agent.
		pref("mobi", false);
		TotalAppDrawer a = launcher();
		drawer(a, R.string.drawer_online);
		assertEquals("http://en.wikipedia.org/wiki", webview(a).getUrl());
		assertTrue(webview(a).getSettings().getUserAgentString().contains("Firefox"));
		a.onSuggestionClicked("Moon", ProvaWebview.MODALITY_ONLINE);
		assertEquals("http://en.wikipedia.org/wiki/Moon", webview(a).getUrl());
		back(a);
		assertEquals("http://en.wikipedia.org/wiki", webview(a).getUrl());
		// Two steps back go from Moon to the main page and then out to the WelcomeActivity
		// fragment.
		back(a);
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WelcomeActivity);
		// Wiktionary keeps the lowercase title as given, and Wikitravel puts the language in the
		// path.
		a.onSuggestionClicked("moon", ProvaWebview.MODALITY_WIKTIONARY);
		Host.settle(3000);
		assertEquals("http://en.wiktionary.org/wiki/moon", webview(a).getUrl());
		a.onSuggestionClicked("Rome", ProvaWebview.MODALITY_WIKITRAVEL);
		Host.settle(3000);
		assertEquals("http://wikitravel.org/en/Rome", webview(a).getUrl());
	}

	@Test
	public void mobileviewRendersInTheAppAndBackPopsItsHistory() {
		pref("turbo_boost", true);
		TotalAppDrawer a = launcher();
		a.onSuggestionClicked("Rome", ProvaWebview.MODALITY_ONLINE);
		Host.settle(3000);
		// In mobileview, wiki.html is loaded first, followed by scripts: setWhiteOnBlack(false)
		// and stepDownload with the language and the title.
		assertEquals("file:///android_asset/wiki.html", lastPage(a));
		assertTrue(log(a).urls.contains("javascript:(function() {setWhiteOnBlack(false);})()"));
		assertEquals("javascript:(function() {stepDownload('en','Rome');})()", lastScript(a));
		// the page's own link to another article
		WebView w = webview(a);
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://wiki/Paris");
		Host.settle(1000);
		assertEquals("javascript:(function() {stepDownload('en','Paris');})()", lastScript(a));
		back(a);
		assertEquals("javascript:(function() {stepDownload('en','Rome');})()", lastScript(a));
		back(a);
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WelcomeActivity);
	}

	@Test
	public void tableOfContentsListsTheHeadingsAndGoesToTheAnchor() throws Exception {
		pref("turbo_boost", true);
		TotalAppDrawer a = launcher();
		a.onSuggestionClicked("Rome", ProvaWebview.MODALITY_ONLINE);
		Host.settle(3000);
		// wiki.html's script: it asks the API and reports the sections to the bridge
		ProvaWebview.MobileviewJavascriptInterface js = (ProvaWebview.MobileviewJavascriptInterface) shadowOf(webview(a)).getJavascriptInterface("Android");
		// Read from the working directory. The pattern captures the query between "api.php?" and
		// the next single quote, and the test appends the page and section parameters to it.
		String html = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("assets/wiki.html")), "UTF-8");
		java.util.regex.Matcher query = java.util.regex.Pattern.compile("api\\.php\\?([^']*)'").matcher(html);
		assertTrue(query.find());
		String api = "http://en.wikipedia.org/w/api.php?" + query.group(1) + "&page=Rome"
				+ "&sections=all&prop=text|sections|normalizedtitle&sectionprop=toclevel|line|anchor";
		// a file:// page reads another site's answer only when that site allows it
		assertEquals("*", new URL(api).openConnection().getHeaderField("Access-Control-Allow-Origin"));
		JSONObject mv = new JSONObject(get(api)).getJSONObject("mobileview");
		js.resetTOC();
		JSONArray s = mv.getJSONArray("sections");
		// Sections with id 0 are skipped, and the rest go in with line, anchor and toclevel. Then
		// come the language links, createTOC and setFinished(true), in the order the script calls
		// them.
		for (int i = 0; i < s.length(); i++)
			if (s.getJSONObject(i).getInt("id") > 0)
				js.addToTOC(s.getJSONObject(i).getString("line"), s.getJSONObject(i).getString("anchor"), s.getJSONObject(i).getString("toclevel"));
		js.doLangLinks(mv.getString("normalizedtitle"));
		js.createTOC();
		js.setFinished(true);
		Host.settle(1000);
		View toc = page(a).getView().findViewById(R.id.provawebview_toc_button);
		assertEquals(View.VISIBLE, toc.getVisibility());
		toc.performClick();
		ListView list = find(dialog().getWindow().getDecorView(), ListView.class);
		// Two headings are listed, History first, and choosing the second goes to the #Landmarks
		// anchor within wiki.html.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("History", list.getAdapter().getItem(0));
		list.performItemClick(null, 1, 1);
		assertEquals("file:///android_asset/wiki.html#Landmarks", lastPage(a));
	}

	@Test
	public void otherLanguagesOpenTheSameArticleThere() {
		pref("turbo_boost", false);
		TotalAppDrawer a = start(view("http://en.wikipedia.org/wiki/Rome"));
		menu(a, R.string.contestual_langlinks);
		AlertDialog d = (AlertDialog) dialog();
		Spinner languages = find(d.getWindow().getDecorView(), Spinner.class);
		int de = -1;
		for (int i = 0; i < languages.getAdapter().getCount(); i++)
			if ("Deutsch".equals(languages.getAdapter().getItem(i))) de = i;
		languages.setSelection(de);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(2000);
		// Confirming loads Rome's German article, Rom, on the de mobile host, and updates both the
		// language indicator and the "lang" preference.
		assertEquals("http://de.m.wikipedia.org/wiki/Rom", webview(a).getUrl());
		assertEquals("de", ((TextView) a.findViewById(R.id.total_app_language_indicator)).getText().toString());
		assertEquals("de", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("lang", ""));
	}

	@Test
	public void searchOnPageOpensTheFindBar() {
		pref("turbo_boost", false);
		TotalAppDrawer a = start(view("http://en.wikipedia.org/wiki/Rome"));
		menu(a, R.string.contestual_search_on_page);
		// findDialogShown is recorded by the PageLog shadow when the page's find bar is opened.
		assertTrue(log(a).findDialogShown);
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// body. An empty body makes next() throw NoSuchElementException. try-with-resources
			// closes the scanner and the stream.
			return s.useDelimiter("\\A").next();
		}
	}
}
