/*
 * Checks which notification the app posts for each locale and preference state. It starts
 * NotificationIntentService with "getnotif" and reads the shadow NotificationManager. fetch sets
 * the default locale and clears id_notification and the posted notifications, so each call acts as
 * a first fetch. opens reuses NotificationJobsTest's checks and returns the tap intent. The tests
 * cover the action types, the offline-update rule against the installed wiki's version, the notif
 * setting stopping both the alarm and the fetching, and the one-week reminder being skipped.
 * tearDown restores the locale saved when the instance was made.
 */
package uk.co.jalrolix.wikiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.jalrolix.stubserver.StubServer;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;

/** The rules the notification jobs rest on: which notification, which action, when none. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {
	Application app;
	SharedPreferences sp;
	NotificationManager nm;
	/**
	 * Taken when the test instance is built, before fetch changes the default, and put back in
	 * tearDown so later tests see the original locale.
	 */
	Locale locale = Locale.getDefault();

	@Before
	public void setUp() {
		Host.up();
		app = RuntimeEnvironment.getApplication();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	/** What the alarm's receiver does: the notification service with "getnotif". */
	List<Notification> fetch(String lang) {
		// Only the language changes between calls, and eachActionType shows that the posted
		// notification differs by it.
		Locale.setDefault(new Locale(lang));
		// Without this removal, a second fetch in the same language would count as already shown
		// and post nothing. That is why fetch("fr") can be called twice.
		sp.edit().remove("id_notification").commit();
		nm.cancelAll();
		app.startService(new Intent(app, NotificationIntentService.class).putExtra("getnotif", 0));
		Host.settle(8000);
		return shadowOf(nm).getAllNotifications();
	}

	static Intent opens(Notification n) {
		// The expected text is read from the notification itself, so only the icon, the title and
		// the presence of a content intent are really checked.
		NotificationJobsTest.assertPosted(n, RuntimeEnvironment.getApplication().getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TEXT));
		return NotificationJobsTest.contentIntent(n);
	}

	@Test
	public void eachActionType() {
		Intent web = opens(fetch("es").get(0));
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://es.wikipedia.org/wiki/Wikipedia:Portada", web.getDataString());

		Intent plain = opens(fetch("fr").get(0));
		assertEquals(NotificationIntentService.START_APP_FROM_NOTIFICATION, plain.getAction());
		assertTrue(plain.hasExtra("notid"));
		assertEquals("Nouveaux articles près de chez vous.", fetch("fr").get(0).extras.getString(Notification.EXTRA_TEXT));

		Intent market = opens(fetch("it").get(0));
		assertEquals("market://details?id=uk.co.jalrolix.wikiplatinum", market.getDataString());
		// Posting the market notification also sets shouldRecoverPurchases.
		assertTrue(sp.getBoolean("shouldRecoverPurchases", false));
		// not offered when already installed
		PackageInfo pi = new PackageInfo();
		pi.packageName = "uk.co.jalrolix.wikiplatinum";
		// Once the package is installed in the shadow PackageManager, the same fetch posts
		// nothing. id_notification is still recorded as 9.
		shadowOf(app.getPackageManager()).installPackage(pi);
		assertEquals(0, fetch("it").size());
		assertEquals(9, sp.getInt("id_notification", 0));
	}

	@Test
	public void offlineUpdateOnlyWhenNewerThanInstalledWiki() {
		sp.edit().putInt("hasoffline", 1).commit();
		WikiInternalDbHandler db = new WikiInternalDbHandler(app);
		// With the last argument at 4 nothing is posted. Lowered to 3 below, one notification
		// appears whose action is offline_update.4. So the offered version must exceed the stored
		// one, and equal versions give nothing.
		long row = db.insertWikiDb("en", 500, 1, WikiInternalDbHandler.DB_OK, 4);
		assertEquals(0, fetch("en").size());
		db.updateWikiDb((int) row, "en", 500, 1, WikiInternalDbHandler.DB_OK, 3, 0);
		List<Notification> posted = fetch("en");
		assertEquals(1, posted.size());
		assertEquals("A new version of your offline wiki is available.", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("offline_update.4", opens(posted.get(0)).getAction());
	}

	@Test
	public void notifSettingOffCancelsAlarmAndFetching() {
		app.startService(new Intent(app, NotificationStartAlarm.class));
		Host.settle(3000);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// After NotificationStartAlarm there is exactly one alarm, which the preference change
		// must remove.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		preferences p = Robolectric.buildActivity(preferences.class).setup().get();
		((CheckBoxPreference) p.findPreference("notif")).setChecked(false);
		Host.settle(3000);
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
		assertEquals("removed", sp.getString("alarm", ""));
		// The request count is remembered, so only the requests made after this point are checked.
		int asked = StubServer.requests().size();
		// The receiver is called directly, as the alarm would call it. With notif off it must
		// neither ask the notification host nor schedule a new alarm.
		new NotificationReceiver().onReceive(app, new Intent(app, NotificationReceiver.class).putExtra("getnotif", 0));
		Host.settle(3000);
		for (String r : StubServer.requests().subList(asked, StubServer.requests().size()))
			assertTrue(r, !r.contains("data.notify.example"));
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
	}

	@Test
	public void noReminderWhenOfflineWikiOwned() {
		sp.edit().putInt("hasoffline", 1).commit();
		// onReceive runs synchronously here, and the count is read at once, with hasoffline set to
		// 1.
		new OneWeekLaterReceiver().onReceive(app, new Intent(app, OneWeekLaterReceiver.class));
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}
}
