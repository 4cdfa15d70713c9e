/*
 * Robolectric tests of edge rules in the main activity, built on ShellTest's static helpers
 * (launch, type, rightItem, leftItem, installOfflineWiki). They cover requests to an unreachable
 * server, a device without network, a German tablet locale and links in another language, back
 * navigation in mobileview mode, and a preference key spelled as "hasofflinle". networkOff marks
 * every network the connectivity manager reports as disconnected before the app starts.
 */
package uk.co.jalrolix.wikiapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.jalrolix.wikiapp.ShellTest.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.jalrolix.stubserver.StubServer;
import uk.co.jalrolix.tools.AsyncDBQuery;
import uk.co.jalrolix.wikiapp.offline.PurchaseActivity_simple2;

/** The rules the shell's jobs rest on: failed requests, no network, site and language choice, back stack, old keys. */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {

	SharedPreferences sp;

	@Before
	public void up() {
		Host.up();
		// Fetched after Host.up so that each test edits the current default preferences.
		sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void networkOff() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every reported NetworkInfo is set to DISCONNECTED, so any check on the connection sees
		// no network.
		for (NetworkInfo ni : cm.getAllNetworkInfo())
			shadowOf(ni).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void failedRequestsShowTheirReasonAndNeverBecomeResults() {
		sp.edit().putBoolean("turbo_boost", false).commit();
		TotalAppDrawer a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://en.wikipedia.org/wiki/Rome")));
		// other languages (AsyncDBQuery): the server is unreachable, its reason reaches the user
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		// The server is restarted in finally so that a failure in rightItem does not leave it down
		// for the asserts and later tests.
		StubServer.stop();
		try {
			rightItem(a, R.string.contestual_langlinks);
		} finally {
			StubServer.start();
		}
		assertEquals(AsyncDBQuery.CANCEL_NO_INPUTSTREAM, ShadowToast.getTextOfLatestToast());
		// assertSame proves that no new dialog, such as a language list, was shown after the
		// failure.
		assertSame("no language list", before, ShadowDialog.getLatestDialog());

		// suggestions from a Wikipedia that does not answer (no such host): a toast, not a suggestion
		sp.edit().putString("lang", "pt").commit();
		ShadowToast.reset();
		assertTrue(type(a, "Lo").isEmpty());
		assertEquals(AsyncDBQuery.CANCEL_NO_INPUTSTREAM, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutNetworkTheSearchBarUsesTheOfflineWikiOnlyWhenOneIsOwned() throws Exception {
		networkOff();
		TotalAppDrawer a = launch();
		long before = opensearches();
		assertTrue(type(a, "Lon").isEmpty());
		assertEquals(a.getString(R.string.offline_check_network_connectivity), ShadowToast.getTextOfLatestToast());

		installOfflineWiki("en", 500);
		a = launch();
		assertTrue(type(a, "Lon").contains("London"));
		// An unchanged opensearch count shows the suggestion came from the local wiki file and not
		// from a request.
		assertEquals("nothing was asked of Wikipedia", before, opensearches());
	}

	@Test
	@Config(qualifiers = "de-xlarge-mdpi")
	public void aGermanTabletGetsTheGermanDesktopSiteAndALinkKeepsItsLanguage() {
		TotalAppDrawer a = launch();
		leftItem(a, R.string.drawer_online);
		assertEquals("http://de.wikipedia.org/wiki", loadedUrl(a));
		assertFalse(sp.getBoolean("mobi", true));
		assertEquals("de", text(a, R.id.total_app_language_indicator));

		a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fr.m.wikipedia.org/wiki/Tour_Eiffel")));
		// The https mobile French link is loaded as the http desktop page and keeps "fr", although
		// the device language is German.
		assertEquals("http://fr.wikipedia.org/wiki/Tour_Eiffel", loadedUrl(a));
	}

	@Test
	@Config(shadows = ArticleHost.PageLog.class)
	public void mobileviewBackWalksTheReadArticlesNewestFirst() {
		sp.edit().putBoolean("turbo_boost", true).commit();
		TotalAppDrawer a = ArticleHost.launcher();
		a.onSuggestionClicked("Rome", ProvaWebview.MODALITY_ONLINE);
		Host.settle(3000);
		android.webkit.WebView w = ArticleHost.webview(a);
		for (String next : new String[] {"Paris", "London"}) {
			// Calling the client's override hook directly stands for tapping in-page links, first
			// to Paris and then to London.
			shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://wiki/" + next);
			Host.settle(1000);
		}
		for (String back : new String[] {"Paris", "Rome"}) {
			ArticleHost.back(a);
			// Each back step re-renders the previous title through a stepDownload script for "en":
			// Paris first, then Rome.
			assertEquals("javascript:(function() {stepDownload('en','" + back + "');})()", ArticleHost.lastScript(a));
		}
		ArticleHost.back(a);
		// One more back step after the first article leaves the article view for the home screen.
		assertTrue(shown(a) instanceof WelcomeActivity);
	}

	@Test
	public void theOlderVersionsHasofflinleKeyStillOpensTheOfflineWiki() throws Exception {
		installOfflineWiki("en", 500);
		// The current key is removed, so only the misspelled boolean key says an offline wiki is
		// owned.
		sp.edit().remove("hasoffline").putBoolean("hasofflinle", true).commit();
		TotalAppDrawer a = launch();
		leftItem(a, R.string.drawer_offline);
		assertEquals(a.getString(R.string.drawer_offline), a.getOnDisplayFragment());
		// The offline drawer item must open the offline view and not the purchase screen.
		assertNotEquals(PurchaseActivity_simple2.class.getName(), startedClass(a));
	}
}
