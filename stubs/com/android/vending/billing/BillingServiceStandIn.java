// Stand-in for Play's in-app billing service (not Play's code): the Play Store app is not rebuilt.
// It answers from memory and unpaid: it owns nothing, and its buy screen pays for nothing (the host
// hands GameActivity.onActivityResult RESULT_CANCELED). Only a test's own call to recordPurchase
// or paidResult records a paid purchase, signed with a key pair that the test made.
// Binding it is the host's part: under Robolectric, register it for BIND_ACTION (a resolve-info in
// ShadowPackageManager and the binder in ShadowApplication), as the README shows.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";

	private final Context mContext;
	private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();
	/** purchase token → { purchase JSON, signature, product id } */
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

	public BillingServiceStandIn(Context context) {
		mContext = context;
	}

	public void addProduct(String productId, String title, long priceAmountMicros, String currencyCode) throws JSONException {
		mCatalogue.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
				.put("price", (priceAmountMicros / 1000000) + " " + currencyCode)
				.put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode)
				.put("title", title));
	}

	/** A paid purchase that the test made and signed: from now on it is owned. */
	public void recordPurchase(String purchaseJson, String signature) throws JSONException {
		JSONObject purchase = new JSONObject(purchaseJson);
		mOwned.put(purchase.getString("purchaseToken"), new String[] { purchaseJson, signature, purchase.getString("productId") });
	}

	/** The buy screen's data for a paid purchase that the test made and signed (with RESULT_OK). */
	public Intent paidResult(String purchaseJson, String signature) throws JSONException {
		recordPurchase(purchaseJson, signature);
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseJson)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	public boolean owns(String purchaseToken) {
		return mOwned.containsKey(purchaseToken);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return (apiVersion == 3 && "inapp".equals(type)) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mCatalogue.containsKey(sku)) {
				details.add(mCatalogue.get(sku).toString());
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mCatalogue.containsKey(sku)) {
			return response(4);
		}
		for (String[] owned : mOwned.values()) {
			if (owned[2].equals(sku)) {
				return response(7);
			}
		}
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE).putExtra("sku", sku);
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] owned : mOwned.values()) {
			data.add(owned[0]);
			signatures.add(owned[1]);
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return (mOwned.remove(purchaseToken) != null) ? 0 : 8;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
