/*
 * Drives the app's notification scheduling through Robolectric's alarm and notification shadows.
 * NotificationStartAlarm and the boot broadcast schedule the alarms. Firing one with fireAlarm and
 * then calling Host.settle runs the receivers and started services that follow. The test then
 * reads the posted notifications, the request log of StubServer and SharedPreferences. alarmFor
 * finds an alarm by the receiver class its PendingIntent targets. assertPosted and contentIntent
 * are static, so NotificationRulesTest reuses them. Host.up in setUp clears the static billing and
 * wiki-list state it knows about before each test.
 */
package uk.co.jalrolix.wikiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.List;

import uk.co.jalrolix.wikiapp.offline.PurchaseActivity_simple2;
import uk.co.jalrolix.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Daily server notification, boot, and the one-week reminder. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
	/**
	 * app, sp and alarms are set in setUp before each test and shared by the helpers.
	 */
	Application app;
	SharedPreferences sp;
	ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		Host.up();
		app = RuntimeEnvironment.getApplication();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The alarm of the given receiver, or null. */
	ScheduledAlarm alarmFor(Class<?> receiver) {
		// Matches on the class name of the component in each PendingIntent's saved intent and
		// returns the first match. If two alarms target the same receiver, only the first one
		// listed is found.
		for (ScheduledAlarm a : alarms.getScheduledAlarms())
			if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
		return null;
	}

	static Intent contentIntent(Notification n) {
		// The intent saved in the notification's PendingIntent tells what a tap would open.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	static void assertPosted(Notification n, String title, String text) {
		// getSmallIcon().getResId() compares the Icon's resource id, so the icon must be set from
		// the notification drawable resource.
		assertEquals(R.drawable.notification, n.getSmallIcon().getResId());
		assertEquals(title, shadowOf(n).getContentTitle().toString());
		assertEquals(text, shadowOf(n).getContentText().toString());
		assertNotNull(n.contentIntent);
	}

	@Test
	public void dailyNotification() {
		// Read before the request, so the alarm is proved to lie strictly in the future.
		long asked = System.currentTimeMillis();
		app.startService(new Intent(app, NotificationStartAlarm.class));
		Host.settle(5000);
		ScheduledAlarm daily = alarmFor(NotificationReceiver.class);
		assertNotNull(daily);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(daily.triggerAtTime);
		// The alarm must be at 17:30 local time and after asked. For example, a run at 18:00 must
		// schedule the next day's 17:30.
		assertEquals(17, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		assertTrue(daily.triggerAtTime > asked);

		// fireAlarm sends the alarm's saved intent. Settling lets NotificationReceiver, and
		// whatever it starts, fetch from StubServer and post.
		alarms.fireAlarm(daily);
		Host.settle(10000);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertPosted(n, app.getString(R.string.app_name), "Read Wikipedia without a connection: download an offline wiki.");
		Intent open = contentIntent(n);
		assertEquals(TotalAppDrawer.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getAction(), open.getAction().startsWith("offline_update."));
		// The shown notification's id is kept under id_notification, and the final part of this
		// test relies on it to suppress a repeat.
		assertEquals(6, sp.getInt("id_notification", 0));
		// the notification came over https
		assertTrue(StubServer.requests().stream().anyMatch(r -> r.startsWith("GET https://data.notify.example/notifications/n.php")));
		// rescheduled for tomorrow
		assertNotNull(alarmFor(NotificationReceiver.class));

		// the same notification is not shown twice
		nm.cancelAll();
		// cancelAll emptied the shadow's list, so a count of 0 after firing again means nothing
		// new was posted.
		alarms.fireAlarm(alarmFor(NotificationReceiver.class));
		Host.settle(10000);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void bootSetsAlarmsAgain() {
		// One minute in the past: a reminder whose time passed while the device was off.
		long missed = System.currentTimeMillis() - 60000;
		sp.edit().putLong("oneweeklater", missed).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.settle(5000);
		assertNotNull(alarmFor(NotificationReceiver.class));
		ScheduledAlarm week = alarmFor(OneWeekLaterReceiver.class);
		assertNotNull(week);
		// a missed reminder comes back two hours later
		long left = week.triggerAtTime - System.currentTimeMillis();
		// Two hours is 7,200,000 ms. The lower bound of 7,000,000 leaves 200 seconds for the time
		// between scheduling and this read.
		assertTrue(left > 7000000 && left <= 7200000);
	}

	@Test
	public void oneWeekReminderOpensPurchase() {
		// One hour ahead, so at boot the reminder is still pending rather than missed. It is then
		// fired at once without waiting.
		sp.edit().putLong("oneweeklater", System.currentTimeMillis() + 3600000).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.settle(5000);
		alarms.fireAlarm(alarmFor(OneWeekLaterReceiver.class));
		Host.settle(5000);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertPosted(n, app.getString(R.string.app_name), app.getString(R.string.drawer_download_wikioffline));
		Intent open = contentIntent(n);
		assertEquals(TotalAppDrawer.NOTIFICATION_OFFLINE_UPDATE, open.getAction());
		assertTrue(open.getBooleanExtra("oneweeklater", false));

		// Opening the activity with the notification's intent. Other activities may start first,
		// so started activities are taken one by one until PurchaseActivity_simple2 turns up.
		TotalAppDrawer a = Robolectric.buildActivity(TotalAppDrawer.class, open).setup().get();
		Host.settle(5000);
		Intent purchase = shadowOf(a).getNextStartedActivity();
		while (purchase != null && !purchase.getComponent().getClassName().equals(PurchaseActivity_simple2.class.getName()))
			purchase = shadowOf(a).getNextStartedActivity();
		assertNotNull(purchase);
		assertTrue(purchase.getBooleanExtra("oneweeklater", false));
		// Once the reminder has been handled, oneweeklater holds -1.
		assertEquals(-1, sp.getLong("oneweeklater", 0));
	}
}
