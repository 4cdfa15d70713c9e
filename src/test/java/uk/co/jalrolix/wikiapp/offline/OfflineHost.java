package uk.co.jalrolix.wikiapp.offline;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Test-side device facts for the offline area: storage, files fetched from the stand-in, stored rows. */
final class OfflineHost {
	private OfflineHost() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/**
	 * Each test is a fresh app process: the app database handler keeps its connection in static fields, which
	 * Robolectric does not reset between tests, so a test would see the rows of the one before.
	 */
	static void freshProcess() {
		org.robolectric.util.ReflectionHelpers.setStaticField(WikiInternalDbHandler.class, "mDbHelper", null);
		org.robolectric.util.ReflectionHelpers.setStaticField(WikiInternalDbHandler.class, "mDb", null);
	}

	/** External storage with about 8 GiB free, as on a device (Robolectric's StatFs reports 0 by default). */
	static void roomyStorage() {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2_000_000, 2_000_000, 2_000_000);
	}

	static File wikiDir() {
		File d = new File(Environment.getExternalStorageDirectory(), "WikiApp");
		d.mkdirs();
		return d;
	}

	/** Fetches url from the stand-in server into file (what the download manager does on a device). */
	static void fetch(String url, File file) throws Exception {
		file.getParentFile().mkdirs();
		try (InputStream in = new URL(url).openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** A wiki file as the server ships it, placed in /sdcard/WikiApp. */
	static File placeWiki(int size, String lang) throws Exception {
		File f = new File(wikiDir(), size + "_" + lang + ".wiki");
		fetch("http://downloads.example/wikidb/" + size + "_" + lang + ".wiki", f);
		return f;
	}

	/** Rows of handledbtable as "lang/size/status/version". */
	static List<String> handledRows() {
		WikiInternalDbHandler db = new WikiInternalDbHandler(app());
		db.open();
		List<String> rows = new ArrayList<>();
		Cursor c = db.fetchAllWikidb();
		if (c.moveToFirst()) do {
			rows.add(c.getString(c.getColumnIndexOrThrow("lang")) + "/" + c.getInt(c.getColumnIndexOrThrow("size")) + "/"
					+ c.getString(c.getColumnIndexOrThrow("status")) + "/" + c.getInt(c.getColumnIndexOrThrow("version")));
		} while (c.moveToNext());
		c.close();
		return rows;
	}

	/** Drops what IabHelper.testPurchase left for the next inventory query, so no later test inherits it. */
	static void forgetTestPurchases() {
		new uk.co.jalrolix.wikiapp.util.IabHelper(app(), "").queryInventoryAsync(false, null, (r, inv) -> { });
	}

	/** The user presses a dialog button (its listener runs from the main looper). */
	static void press(android.app.AlertDialog d, int which) {
		d.getButton(which).performClick();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** All texts shown under v, in order. */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
