package uk.co.jalrolix.wikiapp.offline;

import static org.junit.Assert.*;
import static uk.co.jalrolix.wikiapp.offline.OfflineHost.*;

import android.app.SearchManager;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.jalrolix.wikiapp.Host;

@RunWith(RobolectricTestRunner.class)
public class OfflineWikiSearchTest {

	@Before
	public void up() throws Exception {
		Host.up();
		freshProcess();
		// a downloaded wiki, opened as DownloadObserverService opens it when its download completes
		placeWiki(500, "en");
		ContentProviderClient client = app().getContentResolver().acquireContentProviderClient("uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews");
		dBProvider_wikinews provider = (dBProvider_wikinews) client.getLocalContentProvider();
		assertTrue(provider.resetDatabase("500_en.wiki"));
		provider.setDbVersion(3);
		client.release();
	}

	/** What the search bar gets for text (SearchSuggestionHelper's offline mode): titles and page ids. */
	static String suggest(String text, String mode) {
		Cursor c = new SuggestionProviderOffline2(app().getContentResolver()).query(null, null, null, new String[] {text, mode}, null);
		if (c == null) return null;
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			assertEquals(String.valueOf(c.getPosition()), c.getString(0));
			assertEquals(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)),
					c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
			sb.append(c.getString(1)).append('=').append(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY))).append('|');
		}
		return sb.toString();
	}

	@Test
	public void suggestionsAndArticlesComeFromTheDownloadedWiki() {
		assertEquals("Paris=11|", suggest("Paris", "fulltext"));                              // exact title, not repeated by the prefix match
		assertEquals("Eiffel Tower=2|Tour Eiffel=14|", suggest("Eif", "fulltext"));            // full-text prefix
		assertEquals("Albert Einstein=1|Moon=10|The Moon=16|", suggest("Albert Moon", "fulltext")); // no title has both: per word
		assertEquals("London=4|", suggest("Lon", "like"));                                  // LIKE prefix
		assertNull(suggest("  ", "fulltext"));

		// the provider reads articles (page JOIN text) and follows redirects, and keeps the reading history
		WikiDBHandler wh = new WikiDBHandler(app());
		wh.retrieveArticleByTitle("Tour Eiffel");
		assertEquals("Eiffel Tower", wh.getTitle());
		assertTrue(wh.getArticle(), wh.getArticle().startsWith("The '''Eiffel Tower'''"));
		ContentValues visit = new ContentValues();
		visit.put("id_visit", 2);
		app().getContentResolver().insert(dBProvider_wikinews.CONTENT_URIHISTORY, visit);
		Cursor h = app().getContentResolver().query(dBProvider_wikinews.CONTENT_URIHISTORY, null, null, null, null);
		assertTrue(h.moveToLast());
		assertEquals(2, h.getInt(h.getColumnIndexOrThrow("id_visit")));
		h.close();
	}
}
