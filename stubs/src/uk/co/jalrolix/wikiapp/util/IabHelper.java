/*
 * Stand-in for the Google Play in-app billing helper (IabHelper); no billing library or service
 * is reachable here. It answers as for a user who has paid for nothing:
 * - startSetup succeeds at once;
 * - queryInventoryAsync owns nothing and gives a SkuDetails with a computed price for every SKU asked;
 * - launchPurchaseFlow ends at once in failure: IABHELPER_USER_CANCELLED and a null Purchase;
 * - consumeAsync succeeds; handleActivityResult claims only the request code of its last flow.
 * The public key is ignored; no key is made and no signature is checked.
 *
 * TEST HOOK: testPurchase(String sku) is called only by tests, never by the app. It makes the next
 * inventory query report that SKU owned and the next purchase flow for that SKU succeed (each once).
 */
package uk.co.jalrolix.wikiapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final String ITEM_TYPE_INAPP = "inapp";

	// Prices of the tiers in cents; a numbered repeat (mini1, basic2...) costs what its tier costs.
	private static final String[] TIERS = {"mini", "basic", "advanced", "expert", "einstein", "xl", "xxl"};
	private static final int[] TIER_CENTS = {199, 299, 399, 499, 699, 999, 1499};

	private static final Set<String> sOwnedAtNextQuery = new HashSet<String>();
	private static final Set<String> sPaidAtNextFlow = new HashSet<String>();

	private int mRequestCode = -1;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** Test hook, only tests call it: the next query owns sku, the next flow for sku succeeds. */
	public static synchronized void testPurchase(String sku) {
		sOwnedAtNextQuery.add(sku);
		sPaidAtNextFlow.add(sku);
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus)
				inv.addSkuDetails(new SkuDetails(sku, priceOf(sku)));
		}
		synchronized (IabHelper.class) {
			for (String sku : sOwnedAtNextQuery)
				inv.addPurchase(Purchase.of(sku, ""));
			sOwnedAtNextQuery.clear();
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		mRequestCode = requestCode;
		boolean paid;
		synchronized (IabHelper.class) {
			paid = sPaidAtNextFlow.remove(sku);
		}
		if (paid)
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), Purchase.of(sku, extraData));
		else
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return requestCode == mRequestCode;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
	}

	public void dispose() {
	}

	// "€" and a dot-separated amount, e.g. "€2.99": platinum 2.99, an update 0.99, an upgrade the
	// difference of its two tiers, a tier (or its numbered repeat) its tier price, anything else 0.99.
	private static String priceOf(String sku) {
		int cents = 99;
		if (sku.equals("platinum")) {
			cents = 299;
		} else if (sku.startsWith("upgrade_")) {
			String[] fromTo = sku.substring("upgrade_".length()).split("_to_");
			if (fromTo.length == 2 && tierCents(fromTo[0]) > 0 && tierCents(fromTo[1]) > 0)
				cents = tierCents(fromTo[1]) - tierCents(fromTo[0]);
		} else if (!sku.startsWith("update_") && tierCents(sku) > 0) {
			cents = tierCents(sku);
		}
		return String.format(Locale.US, "\u20ac%d.%02d", cents / 100, cents % 100);
	}

	private static int tierCents(String name) {
		String tier = name.replaceAll("[0-9]+$", "");
		for (int i = 0; i < TIERS.length; i++)
			if (TIERS[i].equals(tier))
				return TIER_CENTS[i];
		return -1;
	}
}
