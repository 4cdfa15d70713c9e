package uk.co.jalrolix.wikiapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import android.content.ContentProviderClient;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import uk.co.jalrolix.wikiapp.offline.PreferenceHandler;
import uk.co.jalrolix.wikiapp.offline.PurchaseActivity_simple2;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;
import uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews;
import uk.co.jalrolix.wikiapp.util.IabHelper;

/** Test-side host code shared by the article tests. */
public class ArticleHost {

	/**
	 * The WebView as on a device: a page load goes into its back list and calls the page callbacks;
	 * a javascript: URL runs in the page and navigates nowhere. Every URL asked is kept in order.
	 */
	@Implements(WebView.class)
	public static class PageLog extends ShadowWebView {
		public final List<String> urls = new ArrayList<>();
		public boolean findDialogShown;

		{
			performSuccessfulPageLoadClientCallbacks();
		}

		@Implementation
		@Override
		protected void loadUrl(String url) {
			urls.add(url);
			if (url.startsWith("javascript:")) return;
			super.loadUrl(url);
			pushEntryToHistory(url);
		}

		/** The rendered page, as a device records it (blank here: nothing is drawn). */
		@Implementation
		protected android.graphics.Picture capturePicture() {
			android.graphics.Picture p = new android.graphics.Picture();
			p.beginRecording(980, 1600);
			p.endRecording();
			return p;
		}

		@Implementation
		protected boolean showFindDialog(String text, boolean showIme) {
			findDialogShown = true;
			return true;
		}
	}

	static void pref(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer) e.putInt(key, (Integer) value);
		else e.putString(key, (String) value);
		e.commit();
	}

	/** Starts TotalAppDrawer with the intent, as the system does, and lets it settle. */
	static TotalAppDrawer start(Intent intent) {
		Host.up();
		// a device lets CookieSyncManager.getInstance() work once a WebView exists; Robolectric wants this first
		android.webkit.CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
		// a device with its shared storage mounted
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TotalAppDrawer a = Robolectric.buildActivity(TotalAppDrawer.class, intent).setup().get();
		Host.settle(5000);
		return a;
	}

	/** Half a second of screen frames: sliding drawers move on as they are drawn. */
	static void frames(Activity a) {
		View root = a.getWindow().getDecorView();
		android.graphics.Canvas c = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth() + 1, root.getHeight() + 1, android.graphics.Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 30; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
			root.draw(c);
		}
	}

	/** Started from the launcher; the welcome's drawer animation (open, closed 6 s later) has run. */
	static TotalAppDrawer launcher() {
		TotalAppDrawer a = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(13));
		Host.settle(1000);
		return a;
	}

	/** The fragment in the content frame. */
	static ProvaWebview page(FragmentActivity a) {
		return (ProvaWebview) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static WebView webview(FragmentActivity a) {
		return (WebView) page(a).getView().findViewById(R.id.webview);
	}

	static PageLog log(FragmentActivity a) {
		return (PageLog) Shadow.extract(webview(a));
	}

	/** The last URL loaded that is a page, not a script. */
	static String lastPage(FragmentActivity a) {
		List<String> u = log(a).urls;
		for (int i = u.size() - 1; i >= 0; i--)
			if (!u.get(i).startsWith("javascript:")) return u.get(i);
		return null;
	}

	static Intent view(String url) {
		return new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
	}

	/**
	 * An offline wiki as the app gets it: the pack bought through the billing stand-in (the first
	 * purchase screen only looks for wikis of the old apps), the file downloaded from
	 * downloads.example to where DownloadObserverService has DownloadManager put it, and registered
	 * as its completed-download receiver does.
	 */
	static File installWiki(String lang, int size) throws Exception {
		Host.up();
		Robolectric.buildActivity(PurchaseActivity_simple2.class).setup();
		Host.settle(3000);
		IabHelper.testPurchase(size == 200 ? "mini" : "basic");
		Robolectric.buildActivity(PurchaseActivity_simple2.class).setup();
		Host.settle(3000);
		File f = installedWiki(lang, size);
		f.getParentFile().mkdirs();
		try (InputStream in = new URL("http://downloads.example/" + f.getName()).openStream()) {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Context app = RuntimeEnvironment.getApplication();
		WikiInternalDbHandler w = new WikiInternalDbHandler(app).open();
		long row = w.insertWikiDb(lang, size, 7, WikiInternalDbHandler.DB_DOWNLOADING, 3);
		w.updateWikiDb((int) row, lang, size, 7, PreferenceHandler.DB_OK, 3, 0);
		ContentProviderClient c = app.getContentResolver().acquireContentProviderClient("uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews");
		dBProvider_wikinews p = (dBProvider_wikinews) c.getLocalContentProvider();
		p.resetDatabase(f.getName());
		if (p.GetDbVersion() < 3) p.setDbVersion(3);
		c.release();
		return f;
	}

	static File installedWiki(String lang, int size) {
		return new File(new File(Environment.getExternalStorageDirectory(), "WikiApp"), size + "_" + lang + ".wiki");
	}

	/** Taps the left drawer entry with that name. */
	static void drawer(TotalAppDrawer a, int name) {
		ListView l = (ListView) a.findViewById(R.id.left_drawer);
		String text = a.getString(name);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (text.equals(l.getAdapter().getItem(i))) {
				l.performItemClick(null, i, i);
				Host.settle(3000);
				return;
			}
		throw new AssertionError("no drawer entry " + text);
	}

	/** Taps the right drawer entry with that name. */
	static void menu(TotalAppDrawer a, int name) {
		ListView l = (ListView) a.findViewById(R.id.right_drawer);
		String text = a.getString(name);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (text.equals(l.getAdapter().getItem(i))) {
				l.performItemClick(null, i, i);
				Host.settle(3000);
				return;
			}
		throw new AssertionError("no menu entry " + text);
	}

	/** Types the query in the search bar and taps the search button. */
	static void search(TotalAppDrawer a, String query) {
		((android.widget.EditText) a.findViewById(R.id.total_app_searchtext)).setText(query);
		a.findViewById(R.id.total_app_searchbutton).performClick();
		Host.settle(5000);
	}

	/** The page the offline screen shows (written by TransformerAsynk and loaded from file). */
	static String shown(TotalAppDrawer a) throws Exception {
		String url = lastPage(a);
		return new String(Files.readAllBytes(new File(android.net.Uri.parse(url).getPath()).toPath()), "UTF-8");
	}

	/** The last script the app ran in the page. */
	static String lastScript(FragmentActivity a) {
		List<String> u = log(a).urls;
		for (int i = u.size() - 1; i >= 0; i--)
			if (u.get(i).startsWith("javascript:")) return u.get(i);
		return null;
	}

	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) return t;
			}
		return null;
	}

	/** The dialog on top, as the user sees it. */
	static android.app.Dialog dialog() {
		return org.robolectric.shadows.ShadowDialog.getLatestDialog();
	}

	/** Back, pressed a little after the last tap: the screen has drawn its frames, so the drawers finished sliding. */
	static Activity back(TotalAppDrawer a) {
		frames(a);
		a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		Host.settle(3000);
		return a;
	}
}
