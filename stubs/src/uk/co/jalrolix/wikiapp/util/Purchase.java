/*
 * Stand-in for the billing helper's Purchase (see IabHelper): one purchase, read from its JSON
 * (orderId, productId, developerPayload). The item type and signature are ignored.
 */
package uk.co.jalrolix.wikiapp.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String mOriginalJson;
	private final String mOrderId;
	private final String mSku;
	private final String mDeveloperPayload;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
	}

	// The purchase the stand-in helper reports for a SKU a test marked as bought.
	static Purchase of(String sku, String developerPayload) {
		try {
			JSONObject j = new JSONObject();
			j.put("orderId", "test." + sku);
			j.put("purchaseTime", System.currentTimeMillis());
			j.put("purchaseState", 0);
			j.put("developerPayload", developerPayload);
			j.put("purchaseToken", "test." + sku);
			j.put("productId", sku);
			return new Purchase(IabHelper.ITEM_TYPE_INAPP, j.toString(), null);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}
}
