/*
 * Obtains a GCM registration id on a background task, caches it in private SharedPreferences with
 * the app's versionCode, and broadcasts it under DISPLAY_MESSAGE_ACTION with the key
 * REGISTRATION_KEY. getRegistrationId accepts the cached id only while the stored versionCode
 * equals the current one, so after an app update it returns "". An empty string is the single "no
 * usable id" value: a failed registration also stores and broadcasts "". checkPlayServices checks
 * Google Play services availability against an Activity, showing a recovery dialog or closing the
 * Activity on failure.
 */
package jp.co.cyvitec.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.co.cyvitec.plugin.util.LogMng;

/**
 * GoogleCloudMessage登録クラス.<br>
 * <ul>
 * <li>非同期でのGCM登録処理</li>
 * <li>既存の登録IDの取得、キャッシュ機能</li>
 * <li>登録IDを取得したことを通知する機能</li>
 * </ul>
 */
public class GCMRegistrar {
	/** リクエストコード */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/** プリファレンスキーに添付するID。一意性を保つ */
	private static final String PROPERTY_REG_ID = "registration_id";
	/** プリファレンスキーに添付するバージョン */
	private static final String PROPERTY_APP_VERSION = "appVersion";

	/** 登録IDを送信するブロードキャストアクション名 */
	public static final String DISPLAY_MESSAGE_ACTION = "jp.co.cyvitec.plugin.DISPLAY_MESSAGE";
	/** ブロードキャストのキー名 */
	public static final String REGISTRATION_KEY = "registration_id";

	/**
	 * Google Play ServiceがAPKとして導入されているか確認する
	 * @return true: 導入済み false:なし
	 */
	public static boolean checkPlayServices(Activity a) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(a);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				// The dialog reports back to the Activity with request code 9000.
				GooglePlayServicesUtil.getErrorDialog(resultCode, a, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				LogMng.logDebug("This device is not supported.");
				// An unrecoverable error closes the calling Activity.
				a.finish();
			}
			// Both failure branches return false, whether or not a dialog was shown.
			return false;
		}
		return true;
	}

	/**
	 * 登録IDをSharedPreferenceから取得する。<br>
	 * 以下の場合は空文字を返す
	 * <ul>
	 * <li>登録IDのキャッシュがSharedPreferenceに存在しない場合</li>
	 * <li>キャッシュと現在のアプリバージョンが一致しない場合</li>
	 * </ul>
	 *
	 * @param context
	 *            Context
	 */
	public static String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");

		if (registrationId.isEmpty()) {
			LogMng.logDebug("Registration not found."); //$NON-NLS-1$
			return "";
		}
		// The version defaults to Integer.MIN_VALUE when absent, so an id stored without a version
		// fails the comparison. For example, stored 3 against current 4 returns "".
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			LogMng.logDebug("App version changed."); //$NON-NLS-1$
			return "";
		}
		LogMng.logDebug("Registration ID from SharedPrefs: " + registrationId); //$NON-NLS-1$
		return registrationId;
	}

	/**
	 * キャッシュしたIDを削除する
	 */
	public static void clearCache(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		// Both keys are removed together, so the next getRegistrationId returns "". apply writes
		// asynchronously.
		prefs.edit()
			.remove(PROPERTY_REG_ID)
			.remove(PROPERTY_APP_VERSION)
			.apply();
	}

	/**
	 * バックグラウンドでGCMに登録し、取得した登録IDを保存・通知する
	 */
	public static void registerInBackground(final Context context) {
		// doInBackground runs on a worker thread, and onPostExecute runs afterwards on the main
		// thread, so the blocking register call stays off the UI thread.
		AsyncTask<Void, Void, String> task = new  AsyncTask<Void, Void, String> () {

			@Override
			protected String doInBackground(Void... params) {
				// This stays "" when register throws IOException, so a failure returns an empty id
				// rather than null.
				String regid = "";

				try {
					LogMng.logDebug("Start acquisition of the registration ID in the background"); //$NON-NLS-1$
					String senderId = GCMIntentService.getSenderId(context);
					// Google CloudMessaging登録用オブジェクト
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					// プロジェクト番号を指定して、登録IDを取得する
					regid = gcm.register(senderId);
				} catch (IOException ex) {
					LogMng.logDebug("Registration ID acquisition failure: " + ex.getMessage()); //$NON-NLS-1$
				}
				LogMng.logDebug("Regstration ID : " + regid); //$NON-NLS-1$
				return regid;
			}

			@Override
			protected void onPostExecute(String regid) {
				// This runs even after a failure. The stored "" then reads as "not found" in
				// getRegistrationId, and listeners receive "" in the broadcast.
				storeRegistrationId(context, regid);
				displayMessage(context, regid);
			}
		};
		// The null arguments are ignored, because doInBackground does not read its params.
		task.execute(null, null, null);
	}

	/**
	 * 対応するActivityに、登録ID取得を通知
	 * @param registrationId  登録ID
	 */
	private static void displayMessage(Context context, String registrationId) {
		// An implicit broadcast: any receiver registered for this action gets the id.
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(REGISTRATION_KEY, registrationId);
		context.sendBroadcast(intent);
	}

	/**
	 * 登録IDをSharedPreferenceに記録する
	 * @param regid 登録ID
	 */
	private static void storeRegistrationId(Context context, String regid) {
		final SharedPreferences prefs = getGCMPreferences(context);

		// get current app version
		int appVersion = getAppVersion(context);
		LogMng.logDebug("App version related to the Registration ID: " + appVersion); //$NON-NLS-1$

		SharedPreferences.Editor editor = prefs.edit();
		// The id and the version are written in one editor, so they are stored as a pair.
		editor.putString(PROPERTY_REG_ID, regid);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.apply();
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			// Flags of 0 request only the basic PackageInfo, which is all versionCode needs.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Package name can not be obtained: " + e); //$NON-NLS-1$
		}
	}

	/**
	 * プリファレンスをインスタンス化する
	 * @return SharedPreferences
	 */
	private static SharedPreferences getGCMPreferences(Context context) {
		// The preference file is named after this class's simple name, so renaming the class
		// points to a new file and loses the cached id.
		return context.getSharedPreferences(GCMRegistrar.class.getSimpleName(), Context.MODE_PRIVATE);
	}
}
