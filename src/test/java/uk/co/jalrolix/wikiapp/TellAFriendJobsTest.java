package uk.co.jalrolix.wikiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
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

import uk.co.jalrolix.stubserver.StubServer;

/** Tell-a-friend, the install referrer and the more-apps campaign. */
@RunWith(RobolectricTestRunner.class)
public class TellAFriendJobsTest {
	static final String NEW_DOWNLOAD = "uk.co.jalrolix.wikiapp.offline.NEW_DOWNLOAD";
	Application app;
	SharedPreferences sp;

	@Before
	public void setUp() {
		Host.up();
		app = RuntimeEnvironment.getApplication();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
	}

	static <T extends Activity> T open(Class<T> c) {
		T a = Robolectric.buildActivity(c).setup().get();
		Host.settle(5000);
		return a;
	}

	/** The spinner's entry with this text is chosen, as a tap would. */
	static void choose(Spinner s, String item) {
		for (int i = 0; i < s.getCount(); i++)
			if (item.equals(s.getItemAtPosition(i))) s.setSelection(i);
		Host.settle(2000);
	}

	static List<Intent> broadcasts(String action) {
		List<Intent> l = new ArrayList<>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(i.getAction())) l.add(i);
		return l;
	}

	/** A friend's device installs through the referrer link (played by the host). */
	static void friendInstallsWith(String userId) throws Exception {
		try (InputStream in = new URL("http://data.example/tellafriend/tellafriend.php?referrer=" + userId).openStream()) {
			in.readAllBytes();
		}
	}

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
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/html", send.getType());
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
				.contains("referrer=utm_source%3Did" + uid + "%26utm_medium%3Demail%26utm_campaign%3Dtellafriend"));
		assertTrue(a.isFinishing());

		friendInstallsWith(uid);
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

		a = open(TellAFriendActivity.class);
		choose((Spinner) a.findViewById(R.id.taf_spinner), "Deutsch");
		a.findViewById(R.id.taf_button).performClick();
		Host.settle(5000);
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
}
