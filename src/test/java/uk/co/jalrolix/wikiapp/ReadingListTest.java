/*
 * Robolectric tests for saving an article to the reading list and for the reading-list screen, run
 * with the ArticleHost.PageLog shadow. The first test loads Rome and uses the save entry of the
 * menu. It then reads the provider row and the folder named by its locator to check that the HTML,
 * images, styles and scripts were written, and that every file the page refers to exists. The
 * second test inserts two rows with saved and opens the list through the result request the main
 * activity makes. It then drives sorting, sharing, opening online and deleting, and finally opens
 * the saved copy back in the main activity. title and item imitate what the list's adapter and
 * context menu hand over.
 */
package uk.co.jalrolix.wikiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.jalrolix.wikiapp.ArticleHost.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** Saving a page to the reading list, and the reading list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArticleHost.PageLog.class)
public class ReadingListTest {

	@Test
	public void savedPageKeepsItsPicturesStylesAndScriptsAndARow() throws Exception {
		pref("turbo_boost", false);
		TotalAppDrawer a = start(view("http://en.wikipedia.org/wiki/Rome"));
		menu(a, R.string.contestual_save_to_sd);
		Host.settle(5000);
		Cursor c = a.getContentResolver().query(Wikipedia_cp.WikipediaColumns.CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("http://en.m.wikipedia.org/wiki/Rome", c.getString(c.getColumnIndexOrThrow("online_url")));
		assertEquals("wiki", c.getString(c.getColumnIndexOrThrow("app")));
		assertNotNull(c.getBlob(c.getColumnIndexOrThrow("thumbnail")));
		// The locator column joins a row to its folder, which sits under wikiencyclopedia on
		// external storage.
		File dir = new File(new File(Environment.getExternalStorageDirectory(), "wikiencyclopedia"), c.getString(c.getColumnIndexOrThrow("locator")));
		String index = new String(Files.readAllBytes(new File(dir, "index.html").toPath()), "UTF-8");
		assertTrue(index.contains("capital city of Italy"));
		String[] files = dir.list();
		assertTrue(Arrays.toString(files), Arrays.stream(files).anyMatch(f -> f.endsWith(".png") && new File(dir, f).length() > 0));
		assertTrue(Arrays.toString(files), Arrays.stream(files).anyMatch(f -> f.endsWith(".css") && new File(dir, f).length() > 0));
		assertTrue(Arrays.toString(files), Arrays.stream(files).anyMatch(f -> f.endsWith(".js") && new File(dir, f).length() > 0));
		// the saved page names the files saved beside it
		for (org.jsoup.nodes.Element e : org.jsoup.Jsoup.parse(index).select("img[src], script[src], link[rel=stylesheet]"))
			assertTrue(e.toString(), new File(dir, e.attr(e.hasAttr("src") ? "src" : "href").replaceAll("\\?.*", "")).isFile());
	}

	@Test
	public void readingListSortsOpensOpensOnlineSharesAndDeletes() {
		pref("turbo_boost", false);
		TotalAppDrawer a = start(view("http://en.wikipedia.org/wiki/Rome"));
		saved("Rome", 1000, "rome1", "http://en.m.wikipedia.org/wiki/Rome");
		saved("Moon", 2000, "moon2", "http://en.m.wikipedia.org/wiki/Moon");
		menu(a, R.string.contestual_saved_articles);
		// The same request intent builds the list activity here and later carries the list's
		// result back to the main activity.
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		Activity list = Robolectric.buildActivity(MyReadingListActivity.class, new Intent(asked.intent)).setup().get();
		ListView lv = ((MyReadingListActivity) list).getListView();
		// Moon, saved at 2000, comes before Rome, saved at 1000, in the order the list opens with.
		assertEquals("Moon", title(lv, 0));
		assertTrue(shadowOf(list).clickMenuItem(R.id.menu_sort_aname));
		// Sorting by name puts "Moon" before "Rome".
		assertEquals("Moon", title(lv, 0));
		assertTrue(shadowOf(list).clickMenuItem(R.id.menu_sort_adate));
		// Sorting by date puts Rome (1000) before Moon (2000), so from here position 0 is Rome and
		// position 1 is Moon.
		assertEquals("Rome", title(lv, 0));
		// share, then open online, from the item's context menu
		list.onContextItemSelected(item(R.id.context_share, 0));
		Intent chooser = shadowOf(list).getNextStartedActivity();
		// The chooser wraps the share intent, so the URL is read from the inner intent's
		// EXTRA_TEXT.
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("http://en.m.wikipedia.org/wiki/Rome"));
		list.onContextItemSelected(item(R.id.context_online_open, 1));
		Intent online = shadowOf(list).getNextStartedActivity();
		// The online-open intent is started as a new main activity, whose web view must load
		// Moon's stored online_url.
		assertEquals("http://en.m.wikipedia.org/wiki/Moon", webview(start(online)).getUrl());
		// delete Moon after confirming
		list.onContextItemSelected(item(R.id.context_delete, 1));
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(1000);
		// One row is left after the deletion, and the header count below must agree with it.
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(list.getText(R.string.read_list_label) + " (1)", ((TextView) list.findViewById(R.id.texttitle)).getText().toString());
		// open: the page saved on the card comes back to the online screen
		shadowOf(lv).performItemClick(0);
		// Robolectric does not pass results between activities by itself, so the list's result
		// code and intent are handed to the main activity here.
		shadowOf(a).receiveResult(asked.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		Host.settle(2000);
		// Rome was inserted with locator "rome1", so opening it loads index.html from that folder
		// as a file URL.
		assertEquals("file://" + Environment.getExternalStorageDirectory() + "/wikiencyclopedia/rome1/index.html", webview(a).getUrl());
	}

	/**
	 * Inserts a row through the content provider with the columns the list reads. download_time
	 * and modified both get the time, and the thumbnail is a real 90x80 PNG.
	 */
	static void saved(String title, long time, String locator, String url) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("download_time", time);
		v.put("modified", time);
		v.put("locator", locator);
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(90, 80, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		v.put("thumbnail", png.toByteArray());
		v.put("online_url", url);
		v.put("app", "wiki");
		RuntimeEnvironment.getApplication().getContentResolver().insert(Wikipedia_cp.WikipediaColumns.CONTENT_URI, v);
	}

	static String title(ListView lv, int position) {
		// Each row is inflated through the adapter with no recycled view, and its title TextView
		// is read.
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.title)).getText().toString();
	}

	/** The context menu entry tapped on the row at that position, as the list hands it over. */
	static RoboMenuItem item(int id, int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// The list's context handlers take the row from the menu info, so this supplies
				// the position with a null view and an id of position + 1.
				return new AdapterView.AdapterContextMenuInfo(null, position, position + 1);
			}
		};
	}
}
