/*
 * Parses one purchase JSON string into order id, product id and purchase token, keeping the raw
 * JSON and the signature for callers. Fields absent from the JSON read as empty strings, and JSON
 * that does not parse throws JSONException from the constructor.
 */
package jp.co.cyvitec.plugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, from Play's purchase JSON and its signature.
 */
public class Purchase {
	String mOrderId;
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
