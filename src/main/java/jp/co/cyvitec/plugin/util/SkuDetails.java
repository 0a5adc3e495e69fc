package jp.co.cyvitec.plugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, from Play's product-details JSON.
 */
public class SkuDetails {
	String mSku;
	long mPriceAmountMicros;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPriceAmountMicros = o.optLong("price_amount_micros");
	}

	public String getSku() {
		return mSku;
	}

	/** The price in whole currency units (price_amount_micros / 1,000,000). */
	public int getPriceInt() {
		return (int) (mPriceAmountMicros / 1000000);
	}
}
