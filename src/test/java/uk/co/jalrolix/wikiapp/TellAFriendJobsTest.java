/*
 * Drives the tell-a-friend screen, the install-referrer broadcast and the more-apps campaign
 * through Robolectric activities, with Host.up run before each test and Host.settle called after
 * steps that start background work. Results are read from the default SharedPreferences, from the
 * broadcasts recorded by the application shadow and from counters kept by StubServer. The prize
 * shows up as a NEW_DOWNLOAD broadcast. Both prize tests check that exactly one is sent across two
 * rounds, so a second grant would raise the count to 2. The helpers open activities, pick spinner
 * entries, filter broadcasts and play a friend's install by fetching the referrer URL.
 */
package uk.co.jalrolix.wikiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URLEncoder;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.jalrolix.stubserver.StubServer;

/** Tell-a-friend, the install referrer and the more-apps campaign. */
@RunWith(RobolectricTestRunner.class)
public class TellAFriendJobsTest {
	/**
	 * Action of the broadcast the tests treat as the prize. Its extras carry language, db_name and
	 * db_size.
	 */
	static final String NEW_DOWNLOAD = "uk.co.jalrolix.wikiapp.offline.NEW_DOWNLOAD";
	Application app;
	SharedPreferences sp;

	@Before
	public void setUp() {
		Host.up();
		app = RuntimeEnvironment.getApplication();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * setup runs create, start and resume, then Host.settle gets 5000 so that work started on
	 * opening can finish before assertions read the screen.
	 */
	static <T extends Activity> T open(Class<T> c) {
		T a = Robolectric.buildActivity(c).setup().get();
		Host.settle(5000);
		return a;
	}

	/** The spinner's entry with this text is chosen, as a tap would. */
	static void choose(Spinner s, String item) {
		// Every position whose item equals the text is selected, so with duplicates the last match
		// wins. With no match the selection is left as it was, and the settle still runs.
		for (int i = 0; i < s.getCount(); i++)
			if (item.equals(s.getItemAtPosition(i))) s.setSelection(i);
		Host.settle(2000);
	}

	/**
	 * Returns every broadcast sent so far in this test's application, in send order, keeping those
	 * whose action matches. The list is cumulative, which is why the second round of a prize test
	 * expects the size to stay at 1.
	 */
	static List<Intent> broadcasts(String action) {
		List<Intent> l = new ArrayList<>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(i.getAction())) l.add(i);
		return l;
	}

	/** A friend's device installs through the referrer link (played by the host). */
	static void friendInstallsWith(String userId) throws Exception {
		// Only the request matters: reading all bytes lets it complete, try-with-resources closes
		// the stream, and the response body is dropped.
		try (InputStream in = new URL("http://data.example/tellafriend/tellafriend.php?referrer=" + userId).openStream()) {
			in.readAllBytes();
		}
	}

	/**
	 * One full round. The first tap creates a numeric user id and shares it, one friend install
	 * wins the prize, and redeeming it for a language starts a new round whose fresh id has no
	 * friends.
	 */
	@Test
	public void tellAFriendGivesPrizeOnce() throws Exception {
		TellAFriendActivity a = open(TellAFriendActivity.class);
		a.findViewById(R.id.taf_ok).performClick();
		Host.settle(5000);
		String uid = sp.getString("userId", "");
		assertTrue(uid, uid.matches("\\d+"));
		// the new id opens the share popup; mail shares the store link with the referrer
		Dialog pop = ShadowDialog.getLatestDialog();
		assertTrue(pop.isShowing());
		pop.findViewById(R.id.sharemail).performClick();
		// The mail button must start a chooser that wraps an ACTION_SEND. The id appears in the
		// text URL-encoded, so '=' becomes %3D and '&' becomes %26.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/html", send.getType());
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
				.contains("referrer=utm_source%3Did" + uid + "%26utm_medium%3Demail%26utm_campaign%3Dtellafriend"));
		// Sharing finishes the screen, so every later check reopens it.
		assertTrue(a.isFinishing());

		friendInstallsWith(uid);
		// The server counts one install for this id. The reopened screen must show progress 1 and
		// the prize text, with the redeem button enabled.
		assertEquals(1, StubServer.tellAFriendCount(uid));
		a = open(TellAFriendActivity.class);
		ProgressBar progress = a.findViewById(R.id.taf_progress);
		assertEquals(1, progress.getProgress());
		assertEquals(a.getString(R.string.tell_a_friend_prize_won), ((TextView) a.findViewById(R.id.taf_explain)).getText().toString());
		assertTrue(a.findViewById(R.id.taf_button).isEnabled());
		// social apps get the share page
		a.findViewById(R.id.taf_ok).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sharesocial).performClick();
		Intent social = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(social.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://share.example/p.php?id=" + uid));

		// a second friend: the screen opened again still shows the prize
		friendInstallsWith(uid);
		// The first instance is discarded; only the second one's text is checked.
		open(TellAFriendActivity.class);
		a = open(TellAFriendActivity.class);
		assertEquals(a.getString(R.string.tell_a_friend_prize_won), ((TextView) a.findViewById(R.id.taf_explain)).getText().toString());
		choose((Spinner) a.findViewById(R.id.taf_spinner), "Deutsch");
		a.findViewById(R.id.taf_button).performClick();
		Host.settle(5000);
		// Exactly one prize broadcast goes out for German, 'de', naming the mini database of size
		// 200, and hasoffline is set to 1.
		List<Intent> prize = broadcasts(NEW_DOWNLOAD);
		assertEquals(1, prize.size());
		assertEquals("de", prize.get(0).getStringExtra("language"));
		assertEquals("mini", prize.get(0).getStringExtra("db_name"));
		assertEquals(200, prize.get(0).getIntExtra("db_size", 0));
		assertEquals(1, sp.getInt("hasoffline", 0));
		// a new round starts with a new id and no friends: no second prize
		assertFalse(uid.equals(sp.getString("userId", "")));
		a = open(TellAFriendActivity.class);
		assertFalse(a.findViewById(R.id.taf_button).isEnabled());
	}

	/**
	 * Sends the install-referrer broadcast with params URL-encoded into its referrer extra, then
	 * settles 5000 so the receiver's work can finish. TellAFriendRulesTest reuses it for its
	 * campaign cases.
	 */
	static void referrer(String params) throws Exception {
		Intent i = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", URLEncoder.encode(params, "UTF-8"));
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		Host.settle(5000);
	}

	/**
	 * utm_source=id4242 credits user 4242 once on the server, stores 4242 as referring_userid and
	 * marks the referral reported. The utm_term value is reported as a gclid, and no gclid key is
	 * left in prefs afterwards.
	 */
	@Test
	public void installReferrerReportsFriendAndGclid() throws Exception {
		int before = StubServer.tellAFriendCount("4242");
		referrer("utm_source=id4242&utm_medium=email&utm_term=Cj0KCQ-test1&utm_campaign=tellafriend");
		assertEquals(before + 1, StubServer.tellAFriendCount("4242"));
		assertEquals("4242", sp.getString("referring_userid", ""));
		assertTrue(sp.getBoolean("referral_reported", false));
		assertTrue(sp.getString("userId", "").matches("\\d+"));
		assertTrue(StubServer.reportedGclids().contains("Cj0KCQ-test1"));
		assertFalse(sp.contains("gclid"));
	}

	/** A partner app as installed on the device: its package and its usage provider. */
	public static class PartnerApp extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Every query returns the same single row, _id 1 and opentimes 3, whatever the uri or
		 * arguments. insert, update and delete change nothing.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {"_id", "opentimes"});
			c.addRow(new Object[] {1, 3});
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Packages installed during moreAppsCampaignGivesPrizeOnce. Each one also gets PartnerApp
	 * registered under the authority package + '.provider'.
	 */
	static final String[] PARTNERS = {"map.travel.guide", "personal.shopper.app", "it.apparcheo.newspaper"};

	/**
	 * Renders row i through the adapter and joins its three texts with '|', giving for example
	 * 'Travel & Hotel Guide|Not installed|Never used'.
	 */
	static String row(Activity a, int i) {
		ListView lv = a.findViewById(R.id.ima_list_of_apps);
		View v = lv.getAdapter().getView(i, null, lv);
		return ((TextView) v.findViewById(R.id.ima_textView1)).getText() + "|" + ((TextView) v.findViewById(R.id.ima_textView2)).getText()
				+ "|" + ((TextView) v.findViewById(R.id.ima_textView3)).getText();
	}

	@Test
	public void moreAppsCampaignGivesPrizeOnce() {
		CampaingInstallMoreApps a = open(CampaingInstallMoreApps.class);
		ListView lv = a.findViewById(R.id.ima_list_of_apps);
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("Travel & Hotel Guide|Not installed|Never used", row(a, 0));
		assertFalse(a.findViewById(R.id.taf_button).isEnabled());
		// Tapping the first row must start the store page for its package as an activity for
		// result.
		lv.performItemClick(null, 0, 0);
		Intent market = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("market://details?id=map.travel.guide", market.getDataString());

		// Every partner is installed and given a provider. The returned result, even
		// RESULT_CANCELED, is followed by the list showing installed and used, and by the redeem
		// button being enabled.
		for (String pkg : PARTNERS) {
			PackageInfo pi = new PackageInfo();
			pi.packageName = pkg;
			shadowOf(app.getPackageManager()).installPackage(pi);
			Robolectric.setupContentProvider(PartnerApp.class, pkg + ".provider");
		}
		shadowOf(a).receiveResult(market, Activity.RESULT_CANCELED, null);
		Host.settle(2000);
		assertEquals("World Newspapers|Installed|Used", row(a, 2));
		assertTrue(a.findViewById(R.id.taf_button).isEnabled());
		choose((Spinner) a.findViewById(R.id.taf_spinner), "Italiano");
		a.findViewById(R.id.taf_button).performClick();
		List<Intent> prize = broadcasts(NEW_DOWNLOAD);
		assertEquals(1, prize.size());
		assertEquals("it", prize.get(0).getStringExtra("language"));
		assertEquals("mini", prize.get(0).getStringExtra("db_name"));
		assertEquals(1, sp.getInt("hasoffline", 0));
		assertTrue(a.isFinishing());

		// On a second screen the tap sends no new prize broadcast and shows the retired toast
		// instead.
		a = open(CampaingInstallMoreApps.class);
		a.findViewById(R.id.taf_button).performClick();
		assertEquals(1, broadcasts(NEW_DOWNLOAD).size());
		assertEquals(a.getString(R.string.campaign_more_apps_prize_retired), ShadowToast.getTextOfLatestToast());
	}
}
