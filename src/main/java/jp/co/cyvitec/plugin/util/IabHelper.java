/*
 * Binds the Play Store's billing service and wraps its version-3 calls. startSetup binds and
 * learns through the connection callback whether in-app billing is supported. Inventory,
 * product-detail and consume queries each run on a new thread and post their listener to the main
 * looper. A purchase starts on the caller's thread and ends when the host activity passes its
 * result to handleActivityResult. The calls on mService need a finished setup; without a service,
 * their exception is caught and reported as a failure. Signatures are checked against the key
 * given to the constructor.
 */
package jp.co.cyvitec.plugin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (Play billing version 3) helper.<br>
 * 課金サービスとの接続、購入、消費、商品情報取得<br>
 * Calls to the service that may block run off the main thread; listeners are called on the main
 * thread.
 */
public class IabHelper {
	/**
	 * 0 and 3 are Play's codes; the negative ones are this class's own, for local failures such as
	 * an exception, a bad signature, a cancel or missing data.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_NULL_INTENT = -1011;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	/** Product ids that one getSkuDetails call takes at most. */
	static final int SKU_DETAILS_BATCH = 20;

	public interface OnIabSetupFinishedListener {
		boolean onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase, String sku);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface QueryProductDetailsFinishedListener {
		void onQueryProductDetailsFinished(List<SkuDetails> skuDetailsList);
	}

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	/**
	 * mSetupDone turns true only when the bound service reports v3 support; mSetupping is true
	 * from a successful bindService until the connection callback.
	 */
	boolean mSetupDone = false;
	boolean mSetupping = false;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	Handler mMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * State of the one purchase in progress, set by launchPurchaseFlow and read by
	 * handleActivityResult; a second launch overwrites the first's.
	 */
	int mRequestCode;
	String mPurchasingSku;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging() {
		mDebugLog = true;
	}

	public boolean isSetupDone() {
		return mSetupDone;
	}

	public boolean isSetupping() {
		return mSetupping;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Runs on the main thread after bindService connects. Any exception from the
				// support check counts as unsupported and is reported as
				// IABHELPER_REMOTE_EXCEPTION.
				mSetupping = false;
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				mSetupDone = (response == BILLING_RESPONSE_RESULT_OK);
				logDebug("In-app billing version 3 supported: " + mSetupDone);
				listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 not supported."));
			}
		};
		// Fails at once when no service answers the intent or bindService refuses. The listener is
		// then called synchronously with code 3, and mServiceConn is cleared so dispose will not
		// unbind it.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		// Set after the bind; when startSetup runs on the main thread, the callback that clears
		// this flag can only come later.
		mSetupping = true;
	}

	public void dispose() {
		logDebug("Disposing.");
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mSetupDone = false;
		mSetupping = false;
		mService = null;
		mServiceConn = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				try {
					// Owned items come in pages: a non-empty INAPP_CONTINUATION_TOKEN asks for the
					// next page, and null or empty ends the loop. Example: token A after page one
					// and none after page two make two getPurchases calls.
					String continuationToken = null;
					do {
						Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
						int response = owned.getInt(RESPONSE_CODE);
						if (response != BILLING_RESPONSE_RESULT_OK) {
							result = new IabResult(response, "Error refreshing inventory.");
							break;
						}
						ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// The two lists are parallel, with entry i of each belonging together; an
						// item failing its signature check is logged and left out.
						for (int i = 0; i < data.size(); ++i) {
							if (verifyPurchase(data.get(i), signatures.get(i))) {
								inventory.mPurchases.add(new Purchase(data.get(i), signatures.get(i)));
							} else {
								LogMng.logWarn("Purchase signature verification failed: " + data.get(i));
							}
						}
						continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
					} while (continuationToken != null && !continuationToken.isEmpty());
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			// On OK, the flow state is saved before the purchase screen starts, because its answer
			// returns only through the activity's onActivityResult into handleActivityResult with
			// the same request code.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				mRequestCode = requestCode;
				mPurchasingSku = sku;
				mPurchaseListener = listener;
				logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item.");
		} catch (Exception e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to launch the purchase flow: " + e);
		}
		// Reached on a non-OK response or an exception: the listener is called at once with no
		// purchase.
		listener.onIabPurchaseFinished(result, null, sku);
	}

	/**
	 * @return false when the result is not that of the purchase flow (another request code)
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, or no pending flow (before any launch or after dispose), are left
		// to the caller. The listener is not cleared afterwards, so a later result with this code
		// is handled again.
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		Purchase purchase = null;
		IabResult result;
		if (data == null) {
			result = new IabResult(IABHELPER_NULL_INTENT, "Null data in IAB result.");
		} else {
			int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
			// Success needs RESULT_OK and an OK response, with a missing RESPONSE_CODE extra
			// counting as OK. The purchase is built before verification, so a bad signature still
			// hands it over, with IABHELPER_VERIFICATION_FAILED. JSON that does not parse gives
			// IABHELPER_BAD_RESPONSE and no purchase.
			if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
				try {
					purchase = new Purchase(purchaseData, signature);
					result = verifyPurchase(purchaseData, signature) ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
							: new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + mPurchasingSku);
				} catch (Exception e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			} else {
				// Neither OK nor cancelled: Play's error code is kept, or
				// IABHELPER_UNKNOWN_PURCHASE_RESPONSE is used when Play said OK. Example:
				// RESULT_OK with response 1 skips the first branch and reports 1.
				result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Problem purchasing item.");
			}
		}
		mPurchaseListener.onIabPurchaseFinished(result, purchase, mPurchasingSku);
		return true;
	}

	public void queryProductDetailsAsync(final List<String> productIds, final QueryProductDetailsFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<SkuDetails> details = new ArrayList<SkuDetails>();
				try {
					// Ids go in batches of SKU_DETAILS_BATCH. Example: 45 ids give subLists 0–20,
					// 20–40 and 40–45, so three getSkuDetails calls; an empty id list makes no
					// call and passes an empty list on.
					for (int from = 0; from < productIds.size(); from += SKU_DETAILS_BATCH) {
						Bundle query = new Bundle();
						query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(productIds.subList(from, Math.min(from + SKU_DETAILS_BATCH, productIds.size()))));
						Bundle answer = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
						// One failed batch throws, so the listener gets null instead of the
						// batches that did succeed.
						if (answer.getInt(RESPONSE_CODE) != BILLING_RESPONSE_RESULT_OK) {
							throw new IllegalStateException("getSkuDetails response " + answer.getInt(RESPONSE_CODE));
						}
						for (String json : answer.getStringArrayList("DETAILS_LIST")) {
							details.add(new SkuDetails(json));
						}
					}
				} catch (Exception e) {
					LogMng.logWarn("Error querying product details: " + e);
					details = null;
				}
				final List<SkuDetails> finalDetails = details;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryProductDetailsFinished(finalDetails);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// Play's response code is passed through unchanged, so the listener sees any
					// non-zero code as a failure.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, "Consumed " + purchase.getSku());
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming " + purchase.getSku() + ": " + e);
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/**
	 * Play billing v3's signature check: the purchase data signed with SHA1withRSA by the key
	 * whose public half (X.509, base64) was given to the constructor.
	 */
	boolean verifyPurchase(String signedData, String signature) {
		if (signedData == null || signature == null || mSignatureBase64 == null) {
			return false;
		}
		try {
			// The key is decoded on each call; any decoding, key or signature error is logged and
			// counts as not verified. The signature covers the exact UTF-8 bytes of the JSON
			// string as received.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature));
		} catch (Exception e) {
			LogMng.logWarn("Signature check failed: " + e);
			return false;
		}
	}

	void logDebug(String msg) {
		if (mDebugLog) {
			LogMng.logDebug(msg);
		}
	}
}
