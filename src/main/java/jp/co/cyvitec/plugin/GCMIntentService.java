/*
 * Handles incoming intents on the IntentService worker thread and asks GoogleCloudMessaging for
 * each intent's message type. A non-empty regular message gets a default tag and a random id if it
 * lacks them, and then goes to NotificationReceivedActivity.push. Every handled intent is passed
 * to GCMBroadcastReceiver.completeWakefulIntent, whether or not a notification was made. The
 * static getSenderId looks up the gcm_sender_id string resource by name for GCMRegistrar, and
 * falls back to an empty string with a warning.
 */
package jp.co.cyvitec.plugin;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

import jp.co.cyvitec.plugin.util.LogMng;

/**
 * GCMIntentService class.<br>
 * 「Google Cloud Messaging」メッセージ受信、通知処理クラス<br>
 */
public class GCMIntentService extends IntentService {

	/**
	 * The name passed up becomes the name of the IntentService worker thread.
	 */
	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();

		// GoogleCloudMessagingのインスタンスを取得
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// 受け取ったメッセージのタイプを取得
		String messageType = gcm.getMessageType(intent);

		// メッセージタイプがgcmの場合
		if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			// Other message types, and messages without extras, get no notification, but they
			// still reach the completion call below.
			setNotification(intent);
		}
		// GCM Receiverの完了宣言
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * このメソッド内にタップ時に受信するIntentを設定する<br>
	 *
	 * @param intent
	 *            Google Cloud Messaging Intent
	 */
	 private void setNotification(Intent intent) {
		 // プッシュ通知を区別するtagを設定
		 // A tag or id sent with the message is kept; defaults are filled in only when missing.
		 if (!intent.hasExtra(NotificationReceivedActivity.TAG_KEY)) {
			 intent.putExtra(NotificationReceivedActivity.TAG_KEY, NotificationReceivedActivity.PUSH_NOTIFICATION_INTENT_TAG);
		 }

		 // プッシュ通知を区別するidを設定
		 if (!intent.hasExtra(NotificationReceivedActivity.ID_KEY)) {
			 Random rand = new Random();
			 // nextInt(n) returns 0..n-1, so the id falls in
			 // PUSH_NOTIFICATION_INTENT_ID..Integer.MAX_VALUE-1. For example, a base of 1000 gives
			 // a draw of 0..MAX-1001 plus 1000. The base must stay below Integer.MAX_VALUE, or
			 // nextInt gets a non-positive bound and throws.
			 int pushNotificationId = rand.nextInt(Integer.MAX_VALUE - NotificationReceivedActivity.PUSH_NOTIFICATION_INTENT_ID) + NotificationReceivedActivity.PUSH_NOTIFICATION_INTENT_ID;
			 intent.putExtra(NotificationReceivedActivity.ID_KEY, pushNotificationId);
		 }
		 // By this point the intent carries both the tag key and the id key.
		 NotificationReceivedActivity.push(this, intent);
	 }

	/**
	 * strings.xmlのgcm_sender_id(プロジェクト番号)を取得する。
	 *
	 * @param context
	 *            Context
	 * @return プロジェクト番号
	 */
	public static String getSenderId(Context context) {
		String senderId = null;
		try {
			Resources r = context.getResources();
			// The resource is looked up by name in the running package, so it resolves per app. A
			// missing resource yields 0, and getString(0) throws; the catch below turns that into
			// null.
			int id = r.getIdentifier("gcm_sender_id", "string", context.getPackageName());
			senderId = r.getString(id);
		} catch (Exception e) {
			senderId = null;
		}

		// Both a missing resource and a null string end here, so callers get "" rather than null.
		if (senderId == null) {
			LogMng.logWarn("not found sernder id. Set the strings.xml.[gcm_sender_id]");
			senderId = "";
		}
		return senderId;
	}
}
