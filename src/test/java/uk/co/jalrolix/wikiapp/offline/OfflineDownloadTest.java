/*
 * Robolectric tests of DownloadObserverService's download cycle against the shadow
 * DownloadManager: enqueuing a bought wiki, completing or failing it, alarm-driven retries, the
 * fallback server, and resuming a failed row. finish plays the system's part by writing the file
 * on success and broadcasting DOWNLOAD_COMPLETE, then settles so the service reacts before
 * anything is checked. The controller kept in service lets a retry deliver a new start command to
 * the service already running. freshProcess in setUp clears the handler's static connection, so no
 * test sees an earlier test's rows.
 */
package uk.co.jalrolix.wikiapp.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.jalrolix.wikiapp.offline.OfflineHost.*;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;

import uk.co.jalrolix.wikiapp.DownloadObserverService;
import uk.co.jalrolix.wikiapp.Host;
import uk.co.jalrolix.wikiapp.PostponedDownloadLauncher;

@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {

	ServiceController<DownloadObserverService> service;

	@Before
	public void up() {
		Host.up();
		freshProcess();
	}

	static DownloadManager dm() {
		return (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
	}

	static ShadowDownloadManager.ShadowRequest request(long id) {
		return shadowOf(shadowOf(dm()).getRequest(id));
	}

	/** The download the app enqueued last (the wiki; the CSS file goes after the first wiki). */
	static long lastWikiDownload() {
		// Scans ids from getRequestCount()-1 down to 0, so it relies on ids being given out in
		// enqueue order from 0; the first .wiki path met is the newest.
		for (long id = shadowOf(dm()).getRequestCount() - 1; id >= 0; id--)
			if (request(id).getUri().getPath().endsWith(".wiki")) return id;
		throw new AssertionError("no wiki enqueued");
	}

	/** As PurchaseActivity_simple2.downloadWikis starts the service for a bought wiki. */
	void startDownloadService(String lang, String dbName, int version) {
		Intent i = new Intent(app(), DownloadObserverService.class).putExtra("language", lang)
				.putExtra("db_size", 500).putExtra("version", version).putExtra("db_name", dbName);
		// Start id 1 here; retries deliver later ids to the same controller.
		service = Robolectric.buildService(DownloadObserverService.class, i).create().startCommand(0, 1);
		Host.settle(5000);
	}

	/** The system's part when a download ends: the file (on success) and DOWNLOAD_COMPLETE with the id. */
	static void finish(long id, boolean ok) throws Exception {
		ShadowDownloadManager.ShadowRequest r = request(id);
		// Only a successful finish writes the file to the request's destination; a failure just
		// sets the status.
		if (ok) fetch(r.getUri().toString(), new File(r.getDestination().getPath()));
		r.setStatus(ok ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
		app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		Host.settle(5000);
	}

	static String titles(String where) {
		// Each title gets a trailing '|', so a single match for London gives "London|".
		Cursor c = app().getContentResolver().query(dBProvider_wikinews.CONTENT_URITITLE, new String[] {"title"}, where, null, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) sb.append(c.getString(0)).append('|');
		c.close();
		return sb.toString();
	}

	@Test
	public void boughtWikiIsDownloadedRegisteredAndOpened() throws Exception {
		startDownloadService("en", "basic", 4);

		// asked the server where the files are, enqueued the wiki there, recorded it
		assertEquals("https://downloads.example/wikidb/", prefs().getString("dbLoc", null));
		long id = lastWikiDownload();
		ShadowDownloadManager.ShadowRequest r = request(id);
		// The url is dbLoc followed by size_lang.wiki, here 500 and en taken from db_size and
		// language.
		assertEquals("https://downloads.example/wikidb/500_en.wiki", r.getUri().toString());
		assertEquals(Uri.fromFile(new File(wikiDir(), "500_en.wiki")), r.getDestination());
		assertEquals("Wiki en", r.getTitle().toString());
		assertEquals(DownloadManager.Request.NETWORK_WIFI, r.getAllowedNetworkTypes());
		// Row format is lang/size/status/version, with version 4 taken from the intent.
		assertEquals("[en/500/downloading/4]", handledRows().toString());

		finish(id, true);
		assertEquals("[en/500/ok/4]", handledRows().toString());
		// the offline provider now reads the downloaded wiki, marked as format version 3
		assertEquals("London|", titles("title MATCH 'London'"));
		Cursor v = app().getContentResolver().query(dBProvider_wikinews.CONTENT_URIDBVERSION, null, null, null, null);
		assertTrue(v.moveToFirst());
		assertEquals(3, v.getInt(v.getColumnIndexOrThrow("version")));
		v.close();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(DownloadObserverService.HELLO_ID);
		assertTrue(shadowOf(n).getContentText().toString().contains("Wiki downloaded!"));
	}

	@Test
	public void failedDownloadIsRetriedByAlarmThenFromFallbackServer() throws Exception {
		startDownloadService("de", "basic", 3);
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// Each of six failures schedules an RTC_WAKEUP alarm for PostponedDownloadLauncher; firing
		// it restarts the service, which enqueues the wiki and CSS again, so after retry n there
		// are 2*(n+1) requests: 4 after the first, 14 after the sixth.
		for (int retry = 1; retry <= 6; retry++) {
			finish(lastWikiDownload(), false);
			ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
			assertEquals(PostponedDownloadLauncher.class.getName(),
					shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
			// the alarm goes off: PostponedDownloadLauncher starts the (running) service again
			shadowOf(am).fireAlarm(alarm);
			// Idling the main looper lets the launcher run before its started-service intent is
			// read.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Intent again = shadowOf(app()).getNextStartedService();
			assertEquals("basic", again.getStringExtra("db_name"));
			service.withIntent(again).startCommand(0, 1 + retry);
			Host.settle(5000);
			assertEquals("https://downloads.example/wikidb/500_de.wiki", request(lastWikiDownload()).getUri().toString());
			assertEquals(2 * (retry + 1), shadowOf(dm()).getRequestCount()); // each time the wiki and the CSS file
		}
		// the last attempt fails too: no alarm, the fallback server instead
		finish(lastWikiDownload(), false);
		assertNull(shadowOf(am).peekNextScheduledAlarm());
		assertEquals("https://downloads.example/500_de.wiki", request(lastWikiDownload()).getUri().toString());
		assertEquals("[de/500/downloading/3]", handledRows().toString());
		// and when that fails, the wiki is marked failed and the user told
		finish(lastWikiDownload(), false);
		assertEquals("[de/500/download_failed/3]", handledRows().toString());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(shadowOf(nm).getNotification(DownloadObserverService.HELLO_ID)).getContentText().toString().contains("Error unknown"));
	}

	@Test
	public void serviceStartedByTheAppResumesAFailedDownloadKeepingItsVersion() {
		WikiInternalDbHandler db = new WikiInternalDbHandler(app());
		db.open();
		// A row left failed with version 4 as its last argument; the service started with no
		// extras re-enqueues it from wikidb/ and keeps version 4 on the row.
		db.insertWikiDb("en", 500, 3, WikiInternalDbHandler.DB_DOWNLOAD_FAILED, 4);
		// as TotalAppDrawer starts it, with no extras
		service = Robolectric.buildService(DownloadObserverService.class, new Intent(app(), DownloadObserverService.class))
				.create().startCommand(0, 1);
		Host.settle(5000);
		assertEquals("https://downloads.example/wikidb/500_en.wiki", request(lastWikiDownload()).getUri().toString());
		assertEquals("[en/500/downloading/4]", handledRows().toString());
	}
}
