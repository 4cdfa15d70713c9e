/*
 * Stand-in for the billing helper's SkuDetails (see IabHelper): a SKU and its price string.
 */
package uk.co.jalrolix.wikiapp.util;

public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	SkuDetails(String sku, String price) {
		mSku = sku;
		mPrice = price;
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
