/*
 * Runs InAppPurchaseManager end to end against the store object, which the shadow package manager
 * and application hand to bindService as the billing service. One RSA key pair, made on the first
 * setup and shared by all later tests, signs purchase JSON as Play would, and its public half is
 * what setup receives, so JSON signed for another order fails verification. IabHelper works on
 * background threads and posts to the main looper, so tests wait with await, which sleeps and
 * drains the main looper until a condition holds.
 */
package jp.co.cyvitec.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.function.BooleanSupplier;

import jp.co.cyvitec.plugin.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
	/**
	 * Static, so the RSA key pair is generated once for the whole run.
	 */
	static KeyPair keys;
	GameActivity activity;
	BillingServiceStandIn store;
	InAppPurchaseManager iap;

	@Before
	public void startGameActivity() throws Exception {
		if (keys == null) {
			keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		iap = activity.getInAppPurchaseManager();
		store = new BillingServiceStandIn(activity);
		// Prices are in micros: 120000000 is 120 JPY, which prices() reads back as 120.
		store.addProduct("gem100", "100 gems", 120000000L, "JPY");
		store.addProduct("gem500", "500 gems", 490000000L, "JPY");
	}

	/** The host's part: Android binds the Play Store app's billing service. */
	void bindStore() {
		// IabHelper.startSetup needs both steps: queryIntentServices must find a service, or setup
		// fails at once, and bindService must connect with the store as the binder.
		Intent bind = new Intent(BillingServiceStandIn.BIND_ACTION).setPackage(BillingServiceStandIn.PACKAGE);
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = BillingServiceStandIn.PACKAGE;
		info.serviceInfo.name = "InAppBillingService";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(BillingServiceStandIn.PACKAGE, "InAppBillingService"), store);
	}

	void setUpBilling() {
		bindStore();
		// setup_InAppPurchaseManager returns true once setup has started; success shows only
		// later, when canMakePurchases turns true after the connection callback has run.
		assertTrue(activity.setup_InAppPurchaseManager(Base64.encode(keys.getPublic().getEncoded())));
		await(() -> iap.canMakePurchases());
		settle();
	}

	/**
	 * Purchase JSON with the three fields Purchase reads; the token is derived from the order id,
	 * so order-1 gives token-order-1, which finishTransaction checks later.
	 */
	static String purchaseJson(String orderId, String sku) {
		return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + orderId + "\"}";
	}

	/**
	 * Signs as IabHelper.verifyPurchase expects: SHA1withRSA over the UTF-8 bytes, then Base64.
	 */
	static String sign(String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes("UTF-8"));
		return Base64.encode(signature.sign());
	}

	/** Runs the main looper until the billing calls' background work has answered. */
	static void await(BooleanSupplier done) {
		// At most 500 rounds of about 10 ms, so roughly 5 seconds; after that, the condition must
		// hold or the test fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			settle();
		}
		assertTrue(done.getAsBoolean());
	}

	static void settle() {
		try {
			// The sleep gives a background thread time to post; idle then runs what was posted on
			// the main looper.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setupReadsOwnedItems() throws Exception {
		String owned = purchaseJson("order-1", "gem100");
		store.recordPurchase(owned, sign(owned));
		// This record has order-forged's JSON with order-1's signature, so verification drops it
		// and only one transaction is listed.
		store.recordPurchase(purchaseJson("order-forged", "gem500"), sign(owned));
		setUpBilling();
		await(() -> iap.getTransactionListSize() == 1);
		assertEquals("order-1", iap.getTransactionListAtIndex_TransactionId(0));
		// Orders for an index are the signature, then the JSON.
		assertArrayEquals(new String[] { sign(owned), owned }, iap.getTransactionListAtIndex_Orders(0));
		iap.dispose();
		assertFalse(iap.canMakePurchases());
	}

	@Test
	public void setupWithoutBillingService() {
		// Without bindStore no service resolves, so setup fails at once;
		// setup_InAppPurchaseManager still returns true, and a purchase request is then refused.
		assertTrue(activity.setup_InAppPurchaseManager(Base64.encode(keys.getPublic().getEncoded())));
		settle();
		assertFalse(iap.canMakePurchases());
		assertFalse(iap.requestProductData("gem100", 1001, ""));
	}

	@Test
	public void buy() throws Exception {
		setUpBilling();
		assertTrue(iap.requestProductData("gem100", 1001, "payload"));
		// While the purchase screen is up, the manager is both processing and paymenting, and the
		// request code reaches startIntentSenderForResult unchanged.
		assertTrue(iap.isProcessing() && iap.isPaymenting());
		assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// The activity must pass its result to the manager: a cancel sets the last-cancel flag and
		// clears both busy flags.
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
		assertTrue(iap.isLastCancel());
		assertFalse(iap.isProcessing() || iap.isPaymenting());

		iap.clearLastCancel();
		assertTrue(iap.requestProductData("gem100", 1001, "payload"));
		String paid = purchaseJson("order-2", "gem100");
		// A paid result with a valid signature adds order-2 as the first transaction and leaves no
		// error and no cancel.
		activity.onActivityResult(1001, Activity.RESULT_OK, store.paidResult(paid, sign(paid)));
		assertFalse(iap.isLastCancel() || iap.isLastError());
		assertEquals("order-2", iap.getTransactionListAtIndex_TransactionId(0));

		// Already owned: the owned items are read again.
		assertTrue(iap.requestProductData("gem100", 1001, "payload"));
		assertFalse(iap.isLastError() || iap.isProcessing());

		assertTrue(iap.requestProductData("gem500", 1001, "payload"));
		String forged = purchaseJson("order-3", "gem500");
		// order-3's JSON with order-2's signature fails verification: it is an error, its order id
		// is listed among the error transactions, and the transaction list keeps only order-2.
		activity.onActivityResult(1001, Activity.RESULT_OK, store.paidResult(forged, sign(paid)));
		assertTrue(iap.isLastError());
		assertEquals("order-3", iap.getLastErrorTransactionListAtIndex(0));
		assertEquals(1, iap.getTransactionListSize());

		// An unknown product id is an error listed as invalid; indexes past the end give null
		// rather than throwing.
		assertTrue(iap.requestProductData("nothing", 1001, "payload"));
		assertTrue(iap.isLastError());
		assertEquals("nothing", iap.getLastInvalidProductListAtIndex(0));
		assertNull(iap.getLastInvalidProductListAtIndex(1));
		assertNull(iap.getTransactionListAtIndex_TransactionId(1));
		assertNull(iap.getTransactionListAtIndex_Orders(1));
		// clearLastError empties both the invalid-product and the error-transaction lists.
		iap.clearLastError();
		assertEquals(0, iap.getLastInvalidProductListSize());
		assertNull(iap.getLastErrorTransactionListAtIndex(0));

		assertTrue(iap.requestProductData("gem500", 1001, "payload"));
		// A null result intent is an error and ends processing.
		activity.onActivityResult(1001, Activity.RESULT_OK, null);
		assertTrue(iap.isLastError());
		assertFalse(iap.isProcessing());
	}

	@Test
	public void finishTransaction() throws Exception {
		String owned = purchaseJson("order-1", "gem100");
		store.recordPurchase(owned, sign(owned));
		setUpBilling();
		await(() -> iap.getTransactionListSize() == 1);
		// An unknown order id is refused. A known one leaves the list at once and is consumed in
		// the background, after which the store no longer owns token-order-1.
		assertFalse(iap.finishTransaction("order-unknown"));
		assertTrue(iap.finishTransaction("order-1"));
		assertEquals(0, iap.getTransactionListSize());
		await(() -> !iap.isProcessing());
		assertFalse(store.owns("token-order-1"));
	}

	@Test
	public void prices() {
		setUpBilling();
		// The ids are collected between startRequestProductDetails and fixRequestProductDetails,
		// which returns true; the query then runs until processing ends.
		iap.startRequestProductDetails();
		iap.addRequestProductDetails("gem100");
		iap.addRequestProductDetails("gem500");
		assertTrue(iap.fixRequestProductDetails());
		await(() -> !iap.isProcessing());
		// Prices come back in whole currency units: 120000000 micros gives 120, and an id with no
		// details gives -1.
		assertEquals(120, iap.getLastProductPrice("gem100"));
		assertEquals(490, iap.getLastProductPrice("gem500"));
		assertEquals(-1, iap.getLastProductPrice("nothing"));

		// In test mode, a purchase request shows no purchase screen and is not paymenting. It
		// queries that one product's details instead, so gem500's price is known again and
		// gem100's earlier price is gone.
		iap.setTestMode(true);
		assertTrue(iap.requestProductData("gem500", 1001, ""));
		assertFalse(iap.isPaymenting());
		await(() -> !iap.isProcessing());
		assertEquals(490, iap.getLastProductPrice("gem500"));
		assertEquals(-1, iap.getLastProductPrice("gem100"));
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
	}
}
