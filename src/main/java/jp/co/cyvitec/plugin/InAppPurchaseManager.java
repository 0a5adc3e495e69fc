/*
 * Wraps an IabHelper billing session so a caller can poll for results instead of receiving
 * callbacks. setup creates the helper, resets the shared state and starts setup; when setup
 * succeeds it queries the inventory, and the owned purchases land in _mTransactionList.
 * requestProductData either launches the purchase flow or, in test mode, only fetches product
 * details, while fixRequestProductDetails fetches details for the ids gathered by
 * startRequestProductDetails and addRequestProductDetails. The four listeners write their results
 * back under mLock. _mIsProcessing gates purchase, detail and consume requests: each request sets
 * it and refuses to start while it is set, and the matching listener or a caught exception clears
 * it. The host Activity must pass its activity results to handleActivityResult, which hands them
 * on to the helper.
 */
package jp.co.cyvitec.plugin;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.cyvitec.plugin.util.IabHelper;
import jp.co.cyvitec.plugin.util.IabResult;
import jp.co.cyvitec.plugin.util.Inventory;
import jp.co.cyvitec.plugin.util.LogMng;
import jp.co.cyvitec.plugin.util.Purchase;
import jp.co.cyvitec.plugin.util.SkuDetails;

//課金
public class InAppPurchaseManager {
	//
	//判定・情報取得
	//
	// canMakePurchases - true/false(Setup完了)
	// isProcessing     - true/false(トランザクション終了処理中／課金処理中)
	// isPaymenting     - true/false(課金中)
	// isLastError      - true/false(最終処理でエラー発生)
	// isLastCancel     - true/false(最終処理で購入キャンセル発生)
	// isTestMode       - true/false(テストモード)
	//
	
	//
	//OSトランザクション情報
	//成功したトランザクション情報を確認後finishTransactionで除去処理が必要
	//
	// getTransactionListSize               : トランザクション情報件数取得
	// getTransactionListAtIndex_TransactionId : トランザクション情報取得
	//　[Index] -> [orderId]
	// getTransactionListAtIndex_Orders     : トランザクション情報配列取得
	//　[Index] -> [Signature],[OriginalJson]
	// finishTransaction                    : 指定トランザクション終了
	//　[TransactionId]
	
	//
	//有効課金対象取得
	//
	// queryInventory                             : 有効課金対象取得
	
	//
	//商品の購入
	//テストモード時は商品情報の取得のみ行う
	//
	// requestProductData                        ... 購入／商品情報要求
	//　[ProductId]
	
	//
	//商品情報取得用リスト登録
	//
	// startRequestProductDetails   ... 商品リストをクリア
	// addRequestProductDetails     ... 商品リストに追加登録
	//　[productIds]
	// fixRequestProductDetails     ... 商品リストを固定して処理を実行
	
	//
	//購入エラーの詳細取得
	//
	// getLastInvalidProductListSize             : エラー時の該当　商品IDリスト件数
	// getLastInvalidProductListAtIndex          : 該当 商品IDリスト取得
	// getLastErrorTransactionListSize           : エラー時の該当　トランザクション情報リスト件数
	// getLastErrorTransactionListAtIndex        : 該当 トランザクション情報リスト取得
	
	//
	//主要Listener
	//
	// mGotInventoryListener            : 有効課金対象取得
	// mPurchaseFinishedListener        : 商品購入処理結果(正常/キャンセル/エラー)
	// mConsumeFinishedListener         : OSトランザクション情報終了処理
	// mProductDetailsFinishedListener  : 商品情報取得結果
	
	//
	// 初期設定
	//
	// setup                     ... setup済み返却
	//　[base64EncodedPublicKey]
	//　   base64EncodedPublicKey ... App固有公開鍵をエンコードした文字列
	// queryInventory            ... 有効商品情報取得開始
	// dispose                   ... 終了処理
	//
	List<Purchase> _mTransactionList = new ArrayList<Purchase>();
	/**
	 * Holds the ids of products that were unavailable in the last failed purchase. It is cleared
	 * by requestProductData and clearLastError.
	 */
	List<String> _mLastInvalidProductList = new ArrayList<String>();
	List<Purchase> _mLastErrorTransactionList = new ArrayList<Purchase>();
	/**
	 * Maps each sku to its details. mProductDetailsFinishedListener fills it and
	 * getLastProductPrice reads it.
	 */
	Map<String, SkuDetails> _mLastProductMap = new HashMap<String, SkuDetails>();
	/**
	 * Collects ids between startRequestProductDetails and fixRequestProductDetails; because it is
	 * a set, adding the same id twice queries it only once.
	 */
	Set<String> _mRequestProductDetailsSet = new HashSet<String>();
	boolean _mIsLastCancel = false;
	boolean _mIsLastError = false;
	boolean _mIsFinished = false;
	boolean _mIsProcessing = false;
	/**
	 * Is true only between launchPurchaseFlow and the purchase listener; it is never set in test
	 * mode.
	 */
	boolean _mIsPaymenting = false;
	boolean _mTestMode = false;
	
	// The helper object
	IabHelper mHelper;
	
	Activity mActivity = null;
	/**
	 * Guards every flag and list below, because listener callbacks write them while the polling
	 * getters read them.
	 */
	final Object mLock = new Object();
	
	
	/** 
	 * <pre>
	 * 購入準備
	 * </pre>
	 */
	public boolean setup(Activity act, String base64EncodedPublicKey) {
		
		// Returns early when a helper has finished setup or is still setting up, so a repeated
		// call does not throw away a setup in progress.
		if (null != mHelper) {
			if (mHelper.isSetupDone()) {
				LogMng.logDebug ("InAppPurchaseManager is already set up.");
				return true;
			} else if (mHelper.isSetupping()) {
				LogMng.logDebug ("InAppPurchaseManager now setupping.");
				return true;
			}
		}
		
		// Any other existing helper is disposed and replaced by a fresh one.
		dispose();
		
		mActivity = act;
		
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
		
		// enable debug logging
        mHelper.enableDebugLogging();
		
		// A fresh setup always turns test mode off and empties the cached product details; the
		// last error lists are kept.
		synchronized (mLock) {
			_mIsProcessing = false;
			_mIsPaymenting = false;
			_mIsLastError = false;
			_mIsLastCancel = false;
			_mTestMode = false;
			_mLastProductMap.clear();
			_mRequestProductDetailsSet.clear();
		}

		LogMng.logDebug("Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public boolean onIabSetupFinished(IabResult result) {
				LogMng.logDebug("Setup finished.");

				// A failed setup is only logged: no error flag is set and no inventory query runs.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					LogMng.logDebug("Problem setting up in-app billing: " + result);
					return false;
				} else {
					// Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
					mHelper.queryInventoryAsync(mGotInventoryListener);
					
					return true;
				}
			}
		});
		
		// True means setup was started, not that it finished; callers poll canMakePurchases.
		return true;
	}
	
	/** 
	 * <pre>
	 * 所持商品の情報取得開始
	 * </pre>
	 */
	public void queryInventory() {
		// Does nothing before setup. It does not touch _mIsProcessing, so it can overlap another
		// request.
		if (null != mHelper) {
			mHelper.queryInventoryAsync(mGotInventoryListener);
		}
	}

	/** 
	 * <pre>
	 * 終了処理
	 * </pre>
	 */
	public void dispose() {
		if (null != mHelper) {
			mHelper.dispose();
			mHelper = null;
		}
	}
	
	public boolean canMakePurchases() {
		if (null == mHelper) {
			return false;
		}
		return mHelper.isSetupDone();
	}
	
	public void clearLastError() {
		synchronized (mLock) {
			_mLastInvalidProductList.clear();
			_mLastErrorTransactionList.clear();
			_mIsLastError = false;
		}
	}

	public void clearLastCancel() {
		synchronized (mLock) {
			_mIsLastCancel = false;
		}
	}

	public int getTransactionListSize() {
		synchronized (mLock) {
			return _mTransactionList.size();
		}
	}

	/**
	 * An index out of range returns null instead of throwing.
	 */
	public String getTransactionListAtIndex_TransactionId(int index) {
		String ret = null;
		try {
			synchronized (mLock) {
				Purchase transaction = _mTransactionList.get(index);
				ret = transaction.getOrderId();
			}
		} catch (IndexOutOfBoundsException ex) {
			// null
		}
		return ret;
	}

	
	/**
	 * Returns [0] the signature and [1] the original JSON of the purchase, or null when the index
	 * is out of range.
	 */
	public String[] getTransactionListAtIndex_Orders(int index) {
		String[] ret = null;
		try {
			synchronized (mLock) {
				Purchase transaction = _mTransactionList.get(index);
				ret = new String[2];
				ret[0] = transaction.getSignature();
				ret[1] = transaction.getOriginalJson();
			}
		} catch (IndexOutOfBoundsException ex) {
			// null
		}
		return ret;
	}
	
	public boolean finishTransaction(String transactionId) {
		boolean result = false;
		
		try {
			synchronized (mLock) {
				// Refuses with false while another operation is running.
				if (_mIsProcessing) {
					return result;
				}
			
				int transactionListSize = _mTransactionList.size();
				for (int i = 0; i < transactionListSize; i++) {
					Purchase transaction = _mTransactionList.get(i);
					
					// Matches the first stored order id that contains transactionId, so a partial
					// id also matches.
					if (transaction.getOrderId().contains(transactionId)) {
						// The flag is set before consumeAsync so that mConsumeFinishedListener can
						// clear it. The entry is removed at once, before the consume result
						// arrives.
						_mIsProcessing = true;
						mHelper.consumeAsync(transaction, mConsumeFinishedListener);
						_mTransactionList.remove(i);
						result = true;
						break;
					}
				}
			}
		} catch (Exception ex) {
			LogMng.logDebug("Exception:" + ex.getMessage());
			synchronized (mLock) {
				_mIsProcessing = false;
			}
		}

		return result;
	}
	
	public boolean isProcessing() {
		boolean ret;
		synchronized (mLock) {
			ret = _mIsProcessing;
		}
		return ret;
	}
	
	public boolean isPaymenting() {
		boolean ret;
		synchronized (mLock) {
			ret = _mIsPaymenting;
		}
		return ret;
	}
	
	public boolean isLastError() {
		boolean ret;
		synchronized (mLock) {
			ret = _mIsLastError;
		}
		return ret;
	}

	public boolean isLastCancel() {
		boolean ret;
		synchronized (mLock) {
			ret = _mIsLastCancel;
		}
		return ret;
	}

	public boolean isTestMode() {
		boolean ret;
		synchronized (mLock) {
			ret = _mTestMode;
		}
		return ret;
	}

	public void setTestMode(boolean val) {
		synchronized (mLock) {
			_mTestMode = val;
		}
	}

	/**
	 * Writes each byte as two lowercase hex digits. For example, 0x0A gives "0a" and -1 gives
	 * "ff", because b & 0xFF turns the signed byte into 0..255 and values below 0x10 get a leading
	 * zero.
	 */
	String bytesToHexString(byte[] fromByte) {
		StringBuilder hexStrBuilder = new StringBuilder();
		for (byte b : fromByte) {
			if ((b & 0xFF) < 0x10) {
				hexStrBuilder.append("0");
			}
			hexStrBuilder.append(Integer.toHexString(b & 0xFF));
		}

		return hexStrBuilder.toString();
	}

	public boolean requestProductData(String productId, int requestCode, String payload) {

		if (null == mHelper) {
			return false;
		}
		if (!mHelper.isSetupDone()) {
			return false;
		}
		
		boolean testMode;
		synchronized (mLock) {
			// Starts at most one operation at a time. The previous error and cancel results are
			// wiped only once this request is accepted.
			if (_mIsProcessing) {
				return false;
			}
			_mIsProcessing = true;
			_mIsPaymenting = false;
			_mIsLastError = false;
			_mIsLastCancel = false;
			_mLastInvalidProductList.clear();
			_mLastErrorTransactionList.clear();
			// Test mode is copied under the lock so the branch below cannot change if setTestMode
			// runs at the same time.
			testMode = _mTestMode;
		}
		
		try {
			// In test mode only this one product's details are fetched; no purchase is launched
			// and _mIsPaymenting stays false.
			if (testMode) {
					// テストモード時は商品情報の取得のみ
					synchronized (mLock) {
						_mLastProductMap.clear();
					}
					ArrayList<String> productIdList = new ArrayList<String>();
					productIdList.add(productId);
					mHelper.queryProductDetailsAsync(productIdList, mProductDetailsFinishedListener);
			} else {
				synchronized (mLock) {
					_mIsPaymenting = true;
				}
				// The caller must pass the same requestCode to handleActivityResult; payload is
				// handed to the helper unchanged.
				mHelper.launchPurchaseFlow(mActivity, productId, requestCode, mPurchaseFinishedListener, payload);
			}
		} catch (Exception ex) {
			LogMng.logDebug("Exception:" + ex.getMessage());
			synchronized (mLock) {
				_mIsProcessing = false;
			}
			return false;
		}
		// True means the request started; the outcome is read later through isProcessing,
		// isLastError and isLastCancel.
		return true;
	}
	
	public void startRequestProductDetails() {
		_mRequestProductDetailsSet.clear();
	}

	public void addRequestProductDetails(String productId) {
		_mRequestProductDetailsSet.add(productId);
	}

	public boolean fixRequestProductDetails() {
		boolean ret = false;
		if (null == mHelper) {
			return ret;
		}
		if (!mHelper.isSetupDone()) {
			return ret;
		}
		// Unlike requestProductData, this clears only the error flag: invalid products, error
		// transactions and the cancel flag are left as they were.
		synchronized (mLock) {
			if (_mIsProcessing) {
				return ret;
			}
			_mIsProcessing = true;
			_mIsLastError = false;
		}
		
		try {
					synchronized (mLock) {
						_mLastProductMap.clear();
					}
					ArrayList<String> productIdList = new ArrayList<String>();
					// The set is copied into a list because queryProductDetailsAsync takes a list.
					for (String str : _mRequestProductDetailsSet) {
						productIdList.add(str);
					}
					mHelper.queryProductDetailsAsync(productIdList, mProductDetailsFinishedListener);
			ret = true;
		} catch (Exception ex) {
			LogMng.logDebug("Exception:" + ex.getMessage());
			synchronized (mLock) {
				_mIsProcessing = false;
			}
		}

		return ret;
	}
	
	public int getLastInvalidProductListSize() {
		synchronized (mLock) {
			return _mLastInvalidProductList.size();
		}
	}

	public String getLastInvalidProductListAtIndex(int index) {
		String ret = null;
		try {
			synchronized (mLock) {
				ret = _mLastInvalidProductList.get(index);
			}
		} catch (IndexOutOfBoundsException ex) {
			// null
		}
		return ret;
	}

	public int getLastErrorTransactionListSize() {
		synchronized (mLock) {
			return _mLastErrorTransactionList.size();
		}
	}

	/**
	 * Returns the order id of a purchase recorded by a failed purchase, or null when the index is
	 * out of range.
	 */
	public String getLastErrorTransactionListAtIndex(int index) {
		String ret = null;
		try {
			synchronized (mLock) {
				Purchase transaction = _mLastErrorTransactionList.get(index);
				ret = transaction.getOrderId();
			}
		} catch (IndexOutOfBoundsException ex) {
			// null
		}
		return ret;
	}

	//
	//主要Listener
	//
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			LogMng.logDebug("Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				LogMng.logDebug("Failed to query inventory: " + result);
				synchronized (mLock) {
					_mIsLastError = true;
				}
				return;
			}

			synchronized (mLock) {
				// The list is replaced wholesale with every purchase the inventory reports.
				_mTransactionList.clear();
				List<Purchase> purchases = inventory.getAllPurchases();
				for (int i = 0; i < purchases.size(); ++i) {
					Purchase tmpPurchase = purchases.get(i);
					_mTransactionList.add(tmpPurchase);
					LogMng.logDebug("Add inventory purchase:" + tmpPurchase);
				}
			}

			LogMng.logDebug("Initial inventory query finished.");
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase, String skuId) {
			LogMng.logDebug("Purchase finished: " + result + ", purchase: " + purchase);

			Purchase successPurchase = null;
			String invalidProduct = null;
			Purchase errorPurchase = null;
			boolean isLastCancel = false;
			boolean isLastError = false;
			boolean isReflash = false;
			if (result.isFailure()) {
				// The response codes are handled as the comments describe. A cancel sets only the
				// cancel flag, not the error flag.
				if (-1005 == result.getResponse()) {
					LogMng.logDebug("Purchase Cancel: " + result);
					// 明示的にキャンセル
					isLastCancel = true;
				}
				// 無効商品
				else if (4 == result.getResponse()) {
					LogMng.logDebug("Purchase item unavailable: " + result);
					invalidProduct = skuId;
					errorPurchase = purchase;
					isLastError = true;
				}
				// 既に該当商品を所持中 有効課金対象を再取得
				else if (7 == result.getResponse()) {
					LogMng.logDebug("Purchase item already owned: " + result);
					isReflash = true;
				}
				// Intentがnull
				// アプリ再起動時
				else if (-1011 == result.getResponse()) {
					LogMng.logDebug("Purchase failed intent null(app restart): " + result);
					isReflash = true;
					isLastError = true;
				}
				// 一般エラー
				else {
					LogMng.logDebug("Purchase failed: " + result);
					errorPurchase = purchase;
					isLastError = true;
				}
			} else {
				successPurchase = purchase;
			}
			
			synchronized (mLock) {
				int transactionListSize;
				if (successPurchase != null) {
					// 同じ注文IDのトランザクションを置き換え
					transactionListSize = _mTransactionList.size();
					for (int i = 0; i < transactionListSize; ++i) {
						Purchase tmpPurchase = _mTransactionList.get(i);
						if (tmpPurchase.getOrderId().contains(successPurchase.getOrderId())) {
							_mTransactionList.remove(i);
							break;
						}
					}
						_mTransactionList.add(successPurchase);
				}
				if (invalidProduct != null) {
					_mLastInvalidProductList.add(invalidProduct);
				}
				if (errorPurchase != null) {
					_mLastErrorTransactionList.add(errorPurchase);
				}
				if (isLastCancel) {
					_mIsLastCancel = true;
				}
				if (isLastError) {
					_mIsLastError = true;
				}
				// All three flags are cleared whatever the outcome, which opens the gate for the
				// next request.
				_mIsPaymenting = false;
				_mIsFinished = true;
				_mIsProcessing = false;
			}

			// The refresh is issued after the flags are cleared, so isProcessing already reads
			// false while it runs.
			if (isReflash) {
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		}
	};
	
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			LogMng.logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);

			// Clears the gate whether or not the consume succeeded; a failed consume is not
			// recorded.
			synchronized (mLock) {
				_mIsProcessing = false;
			}
		}
	};

	// Listener that's called when we finish querying the product details
	IabHelper.QueryProductDetailsFinishedListener mProductDetailsFinishedListener = new IabHelper.QueryProductDetailsFinishedListener() {
		@Override
		public void onQueryProductDetailsFinished(List<SkuDetails> skuDetailsList) {
			synchronized (mLock) {
				_mLastProductMap.clear();
				// A null list counts as a failed query: the error flag is set and the map stays
				// empty.
				if (null == skuDetailsList) {
					_mIsLastError = true;
				}
				else {
					for (int i = 0; i < skuDetailsList.size(); ++i) {
						SkuDetails tmpSkuDetails = skuDetailsList.get(i);
						_mLastProductMap.put(tmpSkuDetails.getSku(), tmpSkuDetails);
						LogMng.logDebug("Add SkuDetails sku:" + tmpSkuDetails.getSku() + " price:" + tmpSkuDetails.getPriceInt());
					}
				}
				_mIsFinished = true;
				_mIsProcessing = false;
			}
		}
	};

	/**
	 * Returns -1 for an id that was not fetched. For example, after a test-mode query for "a",
	 * getLastProductPrice("b") gives -1.
	 */
	public int getLastProductPrice(String productId) {
		if (!_mLastProductMap.containsKey(productId)) {
			return -1;
		}
		SkuDetails skuDetails = _mLastProductMap.get(productId);
		if (null == skuDetails) {
			return -1;
		}
		return skuDetails.getPriceInt();
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

		boolean ret = false;
		LogMng.logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Any exception, including a NullPointerException when called before setup, is logged and
		// returned as false.
		try {
			ret = mHelper.handleActivityResult(requestCode, resultCode, data);
		} catch (Exception ex) {
			LogMng.logDebug("Exception:" + ex.getMessage());
		}
		return ret;
	}
}
