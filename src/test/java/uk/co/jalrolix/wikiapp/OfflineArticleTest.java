/*
 * Covers reading an installed offline wiki through TotalAppDrawer, using the ArticleHost helpers
 * imported statically and the PageLog shadow set on the class. Each test installs a wiki, opens
 * the offline entry from the drawer, and acts through search, the WebView client, menus and
 * dialogs. It then checks the HTML shown and the wiki databases through WikiDBHandler and
 * WikiInternalDbHandler. Host.settle after an action lets background tasks and the main looper
 * finish before the check. The last test installs nothing and expects the purchase screen to
 * start.
 */
package uk.co.jalrolix.wikiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.jalrolix.wikiapp.ArticleHost.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.jalrolix.wikiapp.offline.PurchaseActivity_simple2;
import uk.co.jalrolix.wikiapp.offline.WikiDBHandler;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;
import uk.co.jalrolix.wikiapp.offline.WikiItems;

/** Reading a downloaded wiki: search, links, missing articles, update, random, history; the wiki manager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArticleHost.PageLog.class)
public class OfflineArticleTest {

	@Test
	public void searchShowsTheArticleAndAMissingLinkIsFetchedAndStored() throws Exception {
		installWiki("en", 200);
		TotalAppDrawer a = launcher();
		drawer(a, R.string.drawer_offline);
		search(a, "Eiffel Tower");
		// shown returns the page's HTML. The checks prove the wiki markup was rendered to headings
		// with ids, body text and /wiki/ links.
		String html = shown(a);
		assertTrue(html, html.contains("<h2 id=\"History\">History</h2>"));
		assertTrue(html.contains("a wrought-iron lattice tower"));
		assertTrue(html.contains("<a href=\"/wiki/Paris\""));
		// Paris is not in the mini wiki: the link asks Wikipedia and keeps the article
		WebView w = webview(a);
		// The WebViewClient is called directly with the file URL a link in the page produces, as
		// if the user had tapped it.
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "file:///wiki/Paris");
		Host.settle(5000);
		assertTrue(shown(a).contains("<h1>Paris</h1><p><b>Paris</b> is the capital"));
		// A positive id from retrieveIDByTitle means the article fetched online was stored into
		// the wiki.
		assertTrue(new WikiDBHandler(RuntimeEnvironment.getApplication()).retrieveIDByTitle("Paris") > 0);
	}

	@Test
	public void withoutNetworkAMissingTitleListsSimilarOnes() throws Exception {
		installWiki("en", 200);
		TotalAppDrawer a = launcher();
		drawer(a, R.string.drawer_offline);
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Every network is marked disconnected, so a title that is not in the wiki cannot be
		// looked up online, and a list of close titles is shown instead.
		for (NetworkInfo ni : cm.getAllNetworkInfo())
			shadowOf(ni).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		search(a, "Eiffel");
		ListView list = (ListView) dialog().findViewById(R.id.dblist);
		assertEquals("Eiffel Tower", list.getAdapter().getItem(0));
		// The null view is passed on to the list's click listener, and row 0 opens the listed
		// article.
		list.performItemClick(null, 0, 0);
		Host.settle(5000);
		assertTrue(shown(a).contains("a wrought-iron lattice tower"));
	}

	@Test
	public void updateNextRandomAndHistory() throws Exception {
		installWiki("en", 200);
		TotalAppDrawer a = launcher();
		drawer(a, R.string.drawer_offline);
		search(a, "Rome");
		// an old copy of the article in the wiki, a long list that compresses well
		WikiDBHandler wh = new WikiDBHandler(RuntimeEnvironment.getApplication());
		int rome = wh.retrieveIDByTitle("Rome");
		// new String(new char[60]) holds 60 NUL characters, and replace turns each into the list
		// line, so the line appears 60 times. "the last house" comes at the very end, so finding
		// it shown proves the whole long text was displayed.
		wh.updateArticleIntoDB(rome, "'''Rome''' was a village." + new String(new char[60]).replace("\0", "\n* a house by the river") + "\n* the last house");
		search(a, "Rome");
		assertTrue(shown(a).contains("was a village"));
		assertTrue(shown(a).contains("the last house"));
		// contestual_update replaces the old copy with the current article, both on screen and in
		// the wiki. retrieveArticleById then reads back the stored text.
		menu(a, R.string.contestual_update);
		assertTrue(shown(a).contains("capital city of Italy"));
		wh.retrieveArticleById(String.valueOf(rome), 1);
		assertTrue(wh.getArticle().contains("capital city of Italy"));

		for (int i = 0; i < 4; i++) {
			menu(a, R.string.contestual_next_random_article);
			// The greedy leading .* under (?s) spans newlines and backtracks to the last <h1>, so
			// h1 becomes that heading's text. If there is no <h1>, the whole HTML stays and the
			// lookup below fails.
			String h1 = shown(a).replaceAll("(?s).*<h1>(.*?)</h1>.*", "$1");
			assertTrue(h1, wh.retrieveIDByTitle(h1) > 0);
		}

		search(a, "Albert Einstein");
		menu(a, R.string.contestual_history);
		// The newest entry is first. Rome's row is then found by scanning; if Rome were absent,
		// the scan would run past the end and getItem would throw.
		ListView hist = (ListView) dialog().findViewById(R.id.historylist);
		assertEquals("Albert Einstein", ((TextView) hist.getAdapter().getView(0, null, hist).findViewById(R.id.titlehist)).getText().toString());
		int rome2 = 0;
		while (!"Rome".equals(((WikiItems) hist.getAdapter().getItem(rome2)).getTitle())) rome2++;
		hist.performItemClick(null, rome2, rome2);
		Host.settle(5000);
		assertTrue(shown(a).contains("capital city of Italy"));
		menu(a, R.string.contestual_history);
		// Clearing the history empties the list when the history dialog is shown again.
		dialog().findViewById(R.id.clearHistoy).performClick();
		Host.settle(3000);
		assertEquals(0, ((ListView) dialog().findViewById(R.id.historylist)).getAdapter().getCount());
		dialog().findViewById(R.id.backtohomebutt).performClick();
		Host.settle(3000);
		// The back-to-home button replaces the content frame with WelcomeActivity.
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WelcomeActivity);
	}

	@Test
	public void wikiManagerShowsStatusReconnectsACorruptWikiAndDownloadsAMissingOneAgain() throws Exception {
		installWiki("en", 200);
		TotalAppDrawer a = launcher();
		drawer(a, R.string.drawer_offline);
		search(a, "Rome");
		WikiInternalDbHandler db = a.getWikiInternalDbHandler();
		android.database.Cursor c = db.fetchWikiDbByLangAndSize("en", 200);
		// The row is marked DB_CORRUPT, so the status dialog shows "Wiki corrupt!".
		db.updateWikiDbNoVersion(c.getInt(c.getColumnIndexOrThrow("_id")), "en", 200, 7, WikiInternalDbHandler.DB_CORRUPT);
		menu(a, R.string.contestual_show_wiki_status);
		ListView list = (ListView) dialog().findViewById(R.id.dblist);
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("English", ((TextView) row.findViewById(R.id.offline_row_lang)).getText().toString());
		assertEquals(a.getString(R.string.offline_mini), ((TextView) row.findViewById(R.id.offline_row_size)).getText().toString());
		assertEquals("Wiki corrupt!", ((TextView) row.findViewById(R.id.offline_row_status)).getText().toString());
		// A long click on the row reconnects the wiki, and its status goes back to DB_OK.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		Host.settle(2000);
		c = db.fetchWikiDbByLangAndSize("en", 200);
		assertEquals(WikiInternalDbHandler.DB_OK, c.getString(c.getColumnIndexOrThrow("status")));
		// the file is gone: the diagnosis offers to get it again, which asks for a new download
		installedWiki("en", 200).delete();
		// With the file deleted, the diagnosis for "200_en.wiki" shows a dialog. Two confirmations
		// in turn lead to the download request, each followed by settling so the next dialog is
		// up.
		page(a).popupWikiDiagnosis("200_en.wiki");
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(1000);
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(1000);
		Intent download = null;
		// The last NEW_DOWNLOAD broadcast is kept. If none was sent, download stays null and the
		// next line fails.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("uk.co.jalrolix.wikiapp.offline.NEW_DOWNLOAD".equals(i.getAction())) download = i;
		assertEquals("en", download.getStringExtra("language"));
		assertEquals("mini", download.getStringExtra("db_name"));
	}

	@Test
	public void withNoWikiTheOfflineEntryOpensThePurchaseScreen() {
		TotalAppDrawer a = launcher();
		drawer(a, R.string.drawer_offline);
		Intent next;
		boolean purchase = false;
		// Every started activity is drained, and purchase becomes true if any of them is
		// PurchaseActivity_simple2.
		while ((next = shadowOf(a).getNextStartedActivity()) != null)
			purchase |= PurchaseActivity_simple2.class.getName().equals(next.getComponent().getClassName());
		assertTrue(purchase);
	}
}
