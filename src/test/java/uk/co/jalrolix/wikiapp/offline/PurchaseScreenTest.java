package uk.co.jalrolix.wikiapp.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.jalrolix.wikiapp.offline.OfflineHost.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.jalrolix.wikiapp.DownloadObserverService;
import uk.co.jalrolix.wikiapp.Host;
import uk.co.jalrolix.wikiapp.R;
import uk.co.jalrolix.wikiapp.util.IabHelper;

@RunWith(RobolectricTestRunner.class)
public class PurchaseScreenTest {

	@Before
	public void up() {
		Host.up();
		freshProcess();
		roomyStorage();
	}

	@After
	public void down() {
		forgetTestPurchases();
	}

	/** As TotalAppDrawer.launchPurchaseActivity starts it. */
	static Activity openPurchaseScreen() {
		Activity a = Robolectric.buildActivity(PurchaseActivity_simple2.class,
				new Intent(app(), PurchaseActivity_simple2.class)).setup().get();
		Host.settle(10000);
		return a;
	}

	/** Buy, then "keep the basic wiki" in the larger-wiki offer. */
	static void buyBasic(Activity a) {
		a.findViewById(R.id.purchase_buy_pro_noads_button).performClick();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(texts(offer.getWindow().getDecorView()).contains("350,000"));
		offer.findViewById(R.id.dialog_negative_button).performClick();
		Host.settle(2000);
	}

	@Test
	public void purchaseScreenShowsCatalogueAndBuysOnlyThroughBilling() {
		prefs().edit().putBoolean("shouldRecoverPurchases", false).commit();
		Activity a = openPurchaseScreen();

		// catalogue from purchase_wrap.txt: rows and prices on screen
		String section = texts(a.findViewById(R.id.offline_section_1));
		assertEquals("English|basic|€ 2.99||480 mb, 100,000 articles|", section);
		assertEquals("€2.99", ((TextView) a.findViewById(R.id.get_pro_price)).getText().toString());
		assertEquals("€2.99", ((TextView) a.findViewById(R.id.bar_price)).getText().toString());
		Button buy = a.findViewById(R.id.purchase_buy_pro_noads_button);
		assertTrue(buy.isEnabled());

		// unpaid: the flow ends, nothing is unlocked or downloaded, the screen stays
		buyBasic(a);
		assertEquals("Purchase Finished", ShadowToast.getTextOfLatestToast());
		assertEquals(0, prefs().getInt("unlockapp", 0));
		assertEquals(0, prefs().getInt("hasoffline", 0));
		assertNull(shadowOf(app()).peekNextStartedService());
		assertFalse(a.isFinishing());

		// paid through the billing stand-in's test hook: unlocked, and the bought wiki is downloaded
		IabHelper.testPurchase("basic");
		buyBasic(a);
		assertEquals(1, prefs().getInt("unlockapp", 0));
		assertEquals(1, prefs().getInt("hasoffline", 0));
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		press(wait, AlertDialog.BUTTON_POSITIVE);
		Intent dl = shadowOf(app()).getNextStartedService();
		assertEquals(DownloadObserverService.class.getName(), dl.getComponent().getClassName());
		assertEquals("en", dl.getStringExtra("language"));
		assertEquals("basic", dl.getStringExtra("db_name"));
		assertEquals(4, dl.getIntExtra("version", 0));
		// "you must close the app": OK closes the screen with RESULT_OK
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void firstRunRegistersWikiFilesFoundOnStorage() throws Exception {
		// none on storage: the normal purchase path (result 7 asks TotalAppDrawer to reopen the screen)
		Activity a = openPurchaseScreen();
		assertTrue(a.isFinishing());
		assertEquals(PurchaseActivity_simple2.RELAUNCH_ACTIVITY, shadowOf(a).getResultCode());
		assertFalse(prefs().getBoolean("shouldRecoverPurchases", true));
		assertTrue(handledRows().isEmpty());

		// a wiki already in /sdcard/WikiApp (first run after a reinstall): found, checked and registered
		prefs().edit().remove("shouldRecoverPurchases").commit();
		placeWiki(500, "en");
		a = openPurchaseScreen();
		assertEquals("[en/500/ok/2]", handledRows().toString());
		assertEquals(1, prefs().getInt("hasoffline", 0));
		assertFalse(prefs().getBoolean("shouldRecoverPurchases", true));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.offline_downloaded_wiki_fixed), shadowOf(done).getMessage().toString());
		press(done, AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertEquals(PurchaseActivity_simple2.RECOVERED, shadowOf(a).getResultCode());
	}

	@Test
	public void olderInstalledWikiIsOfferedAnUpdateThatDownloadsItAgain() {
		WikiInternalDbHandler db = new WikiInternalDbHandler(app());
		db.open();
		db.insertWikiDb("en", 500, 7, WikiInternalDbHandler.DB_OK, 3); // catalogue has en version 4
		db.insertWikiDb("de", 500, 8, WikiInternalDbHandler.DB_OK, 3); // up to date
		prefs().edit().putBoolean("shouldRecoverPurchases", false).putInt("hasoffline", 1).commit();
		Activity a = openPurchaseScreen();

		assertTrue(texts(a.findViewById(R.id.purchase_updatedb_bar)).contains("English basic"));
		assertFalse(texts(a.findViewById(R.id.purchase_updatedb_bar)).contains("German"));
		assertTrue(texts(a.findViewById(R.id.purchase_upgradedb_bar)).contains("expert"));
		// a basic wiki is offered the upgrade first (basic to expert: €4.99 - €2.99); ticking the update card selects it
		Button buy = a.findViewById(R.id.purchase_buy_pro_noads_button);
		assertEquals("Upgrade", buy.getText().toString());
		assertEquals("€2.00", ((TextView) a.findViewById(R.id.bar_price)).getText().toString());
		a.findViewById(R.id.updatedb_cb0).performClick();
		assertEquals("Update", buy.getText().toString());
		assertEquals("€0.99", ((TextView) a.findViewById(R.id.bar_price)).getText().toString());

		IabHelper.testPurchase("update_basic");
		buy.performClick();
		Host.settle(2000);
		// the bought update marks the installed English wiki for download again; the German one is untouched
		assertEquals("[en/500/downloading/4, de/500/ok/3]", handledRows().toString());
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent dl = shadowOf(app()).getNextStartedService();
		assertEquals("basic", dl.getStringExtra("db_name"));
		assertEquals(4, dl.getIntExtra("version", 0));
	}

	@Test
	public void installedMiniWikiIsUpgradedAndTheLargerOneDownloadedInItsPlace() throws Exception {
		WikiInternalDbHandler db = new WikiInternalDbHandler(app());
		db.open();
		// a German mini wiki: the catalogue has no German wiki larger than advanced, so nothing to upgrade it to
		db.insertWikiDb("de", 200, 8, WikiInternalDbHandler.DB_OK, 3);
		placeWiki(200, "de");
		prefs().edit().putBoolean("shouldRecoverPurchases", false).putInt("hasoffline", 1).commit();
		// the second visit, as the tester's: no upgrade card, and the buy button is no upgrade without a source
		openPurchaseScreen().finish();
		Activity a = openPurchaseScreen();
		assertEquals(0, a.findViewById(R.id.purchase_upgradedb_bar).getLayoutParams().height);
		Button buy = a.findViewById(R.id.purchase_buy_pro_noads_button);
		assertNotEquals("Upgrade", buy.getText().toString());
		buy.performClick();
		Host.settle(2000);
		assertEquals("[de/200/ok/3]", handledRows().toString());
		assertNull(shadowOf(app()).peekNextStartedService());
		a.finish();

		// and a French mini wiki, which can become the French expert or Einstein wiki
		db.insertWikiDb("fr", 200, 7, WikiInternalDbHandler.DB_OK, 3);
		File mini = placeWiki(200, "fr");
		a = openPurchaseScreen();
		assertEquals("Upgrade your wiki|Upgrade from|to|Français mini|expert||",
				texts(a.findViewById(R.id.purchase_upgradedb_bar)));
		Spinner to = a.findViewById(R.id.updatedb_sto);
		assertEquals(2, to.getAdapter().getCount());
		assertEquals("Einstein", to.getAdapter().getItem(1));
		buy = a.findViewById(R.id.purchase_buy_pro_noads_button);
		assertEquals("Upgrade", buy.getText().toString());
		assertEquals("€3.00", ((TextView) a.findViewById(R.id.bar_price)).getText().toString()); // €4.99 - €1.99

		// unpaid: nothing changes
		buy.performClick();
		Host.settle(2000);
		assertEquals("[de/200/ok/3, fr/200/ok/3]", handledRows().toString());
		assertTrue(mini.exists());

		IabHelper.testPurchase("upgrade_mini_to_expert");
		buy.performClick();
		Host.settle(2000);
		// the installed French wiki's row becomes the expert one, downloading; the mini file is gone
		assertEquals("[de/200/ok/3, fr/2000/downloading/3]", handledRows().toString());
		assertFalse(mini.exists());
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent dl = shadowOf(app()).peekNextStartedService();
		assertEquals(DownloadObserverService.class.getName(), dl.getComponent().getClassName());
		assertEquals("fr", dl.getStringExtra("language"));
		assertEquals("expert", dl.getStringExtra("db_name"));
		assertEquals(3, dl.getIntExtra("version", 0));

		// the download service fetches the expert wiki into the same row
		Host.settle(5000);
		long id = OfflineDownloadTest.lastWikiDownload();
		assertEquals("https://downloads.example/wikidb/2000_fr.wiki", OfflineDownloadTest.request(id).getUri().toString());
		OfflineDownloadTest.finish(id, true);
		assertEquals("[de/200/ok/3, fr/2000/ok/3]", handledRows().toString());
		assertTrue(new File(wikiDir(), "2000_fr.wiki").exists());
		assertFalse(mini.exists());
	}
}
