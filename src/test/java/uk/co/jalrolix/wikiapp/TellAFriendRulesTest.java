/*
 * Checks the rules behind the referrer and TellAFriendService using the default prefs, the
 * NotificationManager shadow and StubServer. Campaign referrers go through
 * TellAFriendJobsTest.referrer, and friend counts are built by fetching the referrer URL.
 * Notifications are counted after each step to show that a prize notice is posted only once. The
 * gclid test points GclidReportIntentService.url at an endpoint that refuses, and restores it in
 * finally so that later tests use the normal URL.
 */
package uk.co.jalrolix.wikiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.jalrolix.stubserver.StubServer;
import uk.co.jalrolix.wikiapp.offline.TellAFriendService;

/** The rules under tell-a-friend and the referrer: campaigns, the prize notification, gclid retries. */
@RunWith(RobolectricTestRunner.class)
public class TellAFriendRulesTest {
	Application app;
	SharedPreferences sp;
	NotificationManager nm;

	@Before
	public void setUp() {
		Host.up();
		app = RuntimeEnvironment.getApplication();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Exactly one notification must be present. Its title is the app name, its text is the app
	 * name plus the prize-won string, and its content intent's action is START_TELLAFRIEND; the
	 * field checks come from NotificationJobsTest.
	 */
	void assertPrizeNotification() {
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		String title = app.getString(R.string.app_name);
		NotificationJobsTest.assertPosted(n, title, title + " " + app.getString(R.string.tell_a_friend_prize_won));
		assertEquals(TellAFriendService.START_TELLAFRIEND, NotificationJobsTest.contentIntent(n).getAction());
	}

	/**
	 * A jounce referrer sets userId to '0' and numfriends to 1 and posts one prize notice. After
	 * cancelAll, the same referrer again posts nothing.
	 */
	@Test
	public void jounceGivesPrizeNotificationOnce() throws Exception {
		TellAFriendJobsTest.referrer("utm_source=jounce&utm_medium=app&utm_campaign=jounce");
		assertEquals("0", sp.getString("userId", ""));
		assertEquals(1, sp.getInt("numfriends", 0));
		assertPrizeNotification();
		nm.cancelAll();
		TellAFriendJobsTest.referrer("utm_source=jounce&utm_medium=app&utm_campaign=jounce");
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void proCampaignsUnlockFreeOnesDoNot() throws Exception {
		// Only the pro campaigns set unlockapp to 1; free and free_email leave it at 0. The key is
		// removed between the two pro cases, so the second case is shown to set it by itself.
		TellAFriendJobsTest.referrer("utm_source=site&utm_medium=banner&utm_campaign=free");
		TellAFriendJobsTest.referrer("utm_source=site&utm_medium=email&utm_campaign=free_email");
		assertEquals(0, sp.getInt("unlockapp", 0));
		TellAFriendJobsTest.referrer("utm_source=site&utm_medium=email&utm_campaign=pro_email");
		assertEquals(1, sp.getInt("unlockapp", 0));
		sp.edit().remove("unlockapp").commit();
		TellAFriendJobsTest.referrer("utm_source=site&utm_medium=banner&utm_campaign=pro");
		assertEquals(1, sp.getInt("unlockapp", 0));
	}

	@Test
	public void friendCountOfThreeNotifiesUnlessAsked() throws Exception {
		// The getuserid extra makes the service create an id; each of the three fetches below
		// registers one friend for it.
		app.startService(new Intent(app, TellAFriendService.class).putExtra("getuserid", true));
		Host.settle(5000);
		String uid = sp.getString("userId", "");
		for (int i = 0; i < 3; i++) TellAFriendJobsTest.friendInstallsWith(uid);
		// the tell-a-friend screen asks for no notification
		app.startService(new Intent(app, TellAFriendService.class).putExtra("userId", uid).putExtra("do_notification", false));
		Host.settle(5000);
		// The count is stored as 3 even with do_notification false, and no notice is posted.
		assertEquals(3, sp.getInt("numfriends", 0));
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		// the app's start asks with notification, once
		app.startService(new Intent(app, TellAFriendService.class).putExtra("userId", uid));
		Host.settle(5000);
		assertPrizeNotification();
		nm.cancelAll();
		// The same call again, after cancelAll, posts nothing, so the three-friend notice is given
		// only once.
		app.startService(new Intent(app, TellAFriendService.class).putExtra("userId", uid));
		Host.settle(5000);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void gclidKeptUntilReportedThenSentOnLaunch() {
		// The normal URL is kept so that finally can put it back even if starting the service
		// throws.
		String server = GclidReportIntentService.url;
		GclidReportIntentService.url = "http://data.example/gclid/down.php"; // the server does not take it
		try {
			app.startService(new Intent(app, GclidReportIntentService.class).putExtra("gclid", "Cj0-kept"));
			Host.settle(3000);
		} finally {
			GclidReportIntentService.url = server;
		}
		// With the refusing endpoint the gclid stays in prefs and the server never records it.
		// Launching TotalAppDrawer then reports it and removes the key.
		assertEquals("Cj0-kept", sp.getString("gclid", ""));
		assertFalse(StubServer.reportedGclids().contains("Cj0-kept"));
		Robolectric.buildActivity(TotalAppDrawer.class).setup();
		Host.settle(8000);
		assertTrue(StubServer.reportedGclids().contains("Cj0-kept"));
		assertFalse(sp.contains("gclid"));
	}
}
