package jp.co.cyvitec.plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * 「Google Cloud Messaging」メッセージ受信クラス<br>
 * Hands a pushed message to GCMIntentService, holding a wake lock until it is done.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setComponent(new ComponentName(context, GCMIntentService.class));
		startWakefulService(context, intent);
		setResultCode(Activity.RESULT_OK);
	}
}
