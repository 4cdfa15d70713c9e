/*
 * Robolectric tests of the order-id recovery screen (RecoverDb), run against StubServer, whose
 * recover endpoint refuses every id. The first test follows one path end to end: the purchase
 * screen's promo item starts RecoverDb for a result, the confirmed id goes to the server, and the
 * refusal dialog offers a retry or a support mail. It then takes the "after August 2013" link,
 * which hands RELAUNCH_ACTIVITY back so the purchase screen finishes with it. The second test
 * shows that badly shaped ids only raise a toast and start no service.
 */
package uk.co.jalrolix.wikiapp.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.jalrolix.wikiapp.offline.OfflineHost.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.jalrolix.stubserver.StubServer;
import uk.co.jalrolix.wikiapp.Host;
import uk.co.jalrolix.wikiapp.R;

@RunWith(RobolectricTestRunner.class)
public class RecoverOrderIdTest {

	@Before
	public void up() {
		Host.up();
		freshProcess();
		roomyStorage();
	}

	@Test
	public void orderIdFromPromoFieldIsRefusedAndUserMayRetryOrMailSupport() {
		// Stored with commit(), which writes synchronously, so the value is in place before the
		// purchase screen below is created.
		prefs().edit().putBoolean("shouldRecoverPurchases", false).commit();
		Activity purchase = PurchaseScreenTest.openPurchaseScreen();
		purchase.findViewById(R.id.offline_section_promo2).performClick();
		ShadowActivity.IntentForResult redeem = shadowOf(purchase).getNextStartedActivityForResult();
		assertEquals(RecoverDb.class.getName(), redeem.intent.getComponent().getClassName());
		assertEquals(PurchaseActivity_simple2.REDEEM, redeem.requestCode);

		// Robolectric records the start without running it, so RecoverDb is built by hand from the
		// captured intent.
		Activity recover = Robolectric.buildActivity(RecoverDb.class, redeem.intent).setup().get();
		Host.settle(5000);
		String order = "500_GPA.1234-5678-9012-34567";
		((EditText) recover.findViewById(R.id.order_id)).setText(order);
		recover.findViewById(R.id.confirm).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(recover.getString(R.string.recover_confirm_order) + order, shadowOf(confirm).getMessage().toString());
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		Host.settle(5000); // RecoverDbIntentService asks the server

		// The stub recover endpoint answers every order id with no_recover, so the refusal dialog
		// is the only outcome this test can reach; the id appears unencoded because '_', '.' and
		// '-' need no percent-encoding.
		assertTrue(StubServer.requests().contains(
				"GET http://data.provider.example/recoverdb/WikiTotalRecoverDb.php?orderid=500_GPA.1234-5678-9012-34567 -> 200"));
		AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(recover.getString(R.string.recover_wrong_orderid), shadowOf(wrong).getMessage().toString());
		assertEquals(recover.getString(R.string.recover_try_again), wrong.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// After a refusal nothing is unlocked and no SKU is kept for recovery.
		assertEquals(0, prefs().getInt("unlockapp", 0));
		assertFalse(prefs().contains(RecoverDbIntentService.SKU_TO_RECOVER_00));

		press(wrong, AlertDialog.BUTTON_NEGATIVE); // "Contact us"
		Intent mail = shadowOf(recover).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("ORDERID: " + order));
		// Sending the mail leaves RecoverDb open, so the user can still correct the id and retry.
		assertFalse(recover.isFinishing());

		// "purchased after August 2013": back to the purchase screen, which asks to be reopened (result 7)
		recover.findViewById(R.id.recover_after_august_2013).performClick();
		assertEquals(PurchaseActivity_simple2.RELAUNCH_ACTIVITY, shadowOf(recover).getResultCode());
		// Robolectric does not pass the result back on its own; receiveResult gives the purchase
		// screen the code RecoverDb set, and the screen passes the same code on as it finishes.
		shadowOf(purchase).receiveResult(redeem.intent, PurchaseActivity_simple2.RELAUNCH_ACTIVITY, null);
		assertTrue(purchase.isFinishing());
		assertEquals(PurchaseActivity_simple2.RELAUNCH_ACTIVITY, shadowOf(purchase).getResultCode());
	}

	@Test
	public void orderIdOfNoKnownShapeIsNotSentToTheServer() {
		Activity recover = Robolectric.buildActivity(RecoverDb.class, new Intent(app(), RecoverDb.class)).setup().get();
		Host.settle(5000);
		// Four refused shapes: empty, digits with one dot, a "300_" prefix where the first test
		// used "500_", and no numeric prefix at all; the id is the assertion message, so a failure
		// names its case.
		for (String order : new String[] {"", "12999763169054705758.123", "300_GPA.1234", "GPA.1234-5678"}) {
			((EditText) recover.findViewById(R.id.order_id)).setText(order);
			recover.findViewById(R.id.confirm).performClick();
			assertEquals(order, "Incorrect order-ID", ShadowToast.getTextOfLatestToast());
		}
		// No service start is recorded for any of the four ids, so none of them reached the
		// server.
		assertNull(shadowOf(app()).peekNextStartedService());
	}
}
