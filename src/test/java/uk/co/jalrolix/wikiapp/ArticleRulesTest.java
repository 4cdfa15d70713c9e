/*
 * Robolectric tests that drive TotalAppDrawer through the ArticleHost helpers and check what a
 * user would see. Each test writes its preferences before the activity is built, opens a page or
 * screen, and taps drawer or menu entries by their label. It then reads the result from the
 * content provider, the dialog on top, or the URLs recorded by the PageLog shadow. lastPage and
 * lastScript both read that one URL log, newest entry first.
 */
package uk.co.jalrolix.wikiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.jalrolix.wikiapp.ArticleHost.*;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.jalrolix.wikiapp.offline.Wiki2HtmlTransformer;

/** The rules the article jobs rest on: failed saves, offline headings and short articles, pages and languages that do not exist. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArticleHost.PageLog.class)
public class ArticleRulesTest {

	@Test
	public void aPageWikipediaDoesNotHaveIsNotSavedToTheReadingList() {
		pref("turbo_boost", false);
		TotalAppDrawer a = start(view("http://en.wikipedia.org/wiki/Atlantis_Tower"));
		menu(a, R.string.contestual_save_to_sd);
		// menu() has already settled for 3 s; this waits longer so a slow save still has time to
		// write a row.
		Host.settle(5000);
		Cursor c = a.getContentResolver().query(Wikipedia_cp.WikipediaColumns.CONTENT_URI, null, null, null, null);
		// No row at all in the reading list means the failed page was not stored even partly.
		assertEquals(0, c.getCount());
	}

	@Test
	public void offlineTableOfContentsGoesToTheHeadingAsThePageNamesIt() throws Exception {
		// Size 200 makes installWiki buy the "mini" pack and write 200_de.wiki.
		installWiki("de", 200);
		pref("lang", "de");
		TotalAppDrawer a = launcher();
		drawer(a, R.string.drawer_offline);
		search(a, "Rom");
		// The HTML is read before the contents tap: after the tap, the last page URL carries the
		// heading's fragment.
		String html = shown(a);
		page(a).getView().findViewById(R.id.provawebview_toc_button).performClick();
		ListView list = find(dialog().getWindow().getDecorView(), ListView.class);
		// at stays -1 if the heading is missing; if it appears twice, the later index wins.
		int at = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("Sehenswürdigkeiten".equals(list.getAdapter().getItem(i))) at = i;
		list.performItemClick(null, at, at);
		// The anchor is everything after the first '#'.
		String anchor = lastPage(a).substring(lastPage(a).indexOf('#') + 1);
		assertTrue(anchor + " in " + html, html.contains("<h2 id=\"" + anchor + "\">Sehenswürdigkeiten</h2>"));
	}

	@Test
	public void aTemplateOnlyOrOneWordArticleGoesThroughTheCleanup() {
		// a soft redirect: the page is only a template, which the cleanup drops
		Wiki2HtmlTransformer t = new Wiki2HtmlTransformer();
		// A page that is only a template expands and then cleans down to an empty string.
		assertEquals("", t.edoRemovesHtmlTag(t.expandTemplateSaveMath("{{Wiktionary redirect|moon}}"), "timeline"));
		// Text without the named tag comes back unchanged.
		assertEquals("Stub.", t.edoRemovesHtmlTag("Stub.", "ref"));
	}

	@Test
	public void anArticleInNoOtherLanguageSaysSo() {
		pref("turbo_boost", false);
		pref("lang", "it");
		TotalAppDrawer a = start(view("http://it.wikipedia.org/wiki/Colosseo"));
		menu(a, R.string.contestual_langlinks);
		AlertDialog d = (AlertDialog) dialog();
		assertEquals("N/A", shadowOf(d).getMessage().toString());
	}

	@Test
	public void aMissingPageIdLeavesTheMobileviewArticleOnScreen() {
		pref("turbo_boost", true);
		TotalAppDrawer a = launcher();
		a.onSuggestionClicked("Rome", ProvaWebview.MODALITY_ONLINE);
		Host.settle(3000);
		a.onRandomArticleClicked("999999");
		Host.settle(3000);
		// The random article's id 999999 ran no script of its own, so the last script is still the
		// one that loaded Rome.
		assertEquals("javascript:(function() {stepDownload('en','Rome');})()", lastScript(a));
		assertEquals("Rome", page(a).getTitle());
	}
}
