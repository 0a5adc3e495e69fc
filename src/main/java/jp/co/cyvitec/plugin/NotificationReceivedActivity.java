/*
 * Turns an alarm broadcast into a status-bar notification. push reads the extras that
 * NotificationManager.setNotificationAlarm put on the Intent. When the title is missing it uses
 * the app name instead, then posts the notification under the intent's tag and id, and tapping the
 * notification opens GameActivity. push is static, so it can run without a receiver instance.
 */
package jp.co.cyvitec.plugin;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationReceivedActivity extends BroadcastReceiver {
	public static final String PUSH_NOTIFICATION_INTENT_TAG = "push_tag";
	public static final int PUSH_NOTIFICATION_INTENT_ID = 10000;

	public static final String TAG_KEY = "tag";
	public static final String ID_KEY = "id";
	public static final String TITLE_KEY = "title";
	public static final String MESSAGE_KEY = "message";
	public static final String SOUND_KEY = "sound";
	public static final String BADGE_KEY = "badge";
	public static final String DATA_KEY = "data";

	public static final int COMMON_NOTIFICATION_INTENT_ID = 0;
	public static final int BOOT_INTENT_ID = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		push(context, intent);
	}

	protected static void push(Context context, Intent intent) {
		// A missing id reads as 0 and a missing tag as null.
		int id = intent.getIntExtra(ID_KEY, 0);
		String tag = intent.getStringExtra(TAG_KEY);

		String title = intent.getStringExtra(TITLE_KEY);
		String message = intent.getStringExtra(MESSAGE_KEY);
		String sound = intent.getStringExtra(SOUND_KEY);
		String badge = intent.getStringExtra(BADGE_KEY);
		
		
		Resources r = context.getResources();
		// A null or empty title is replaced by the app_name string resource.
		if (title == null || title.compareTo("") == 0) {
			int appNameId = r.getIdentifier("app_name", "string", context.getPackageName());
			title = r.getString(appNameId);
		}
		
		// 通知タップでゲーム画面を起動
		Intent i = new Intent(context, GameActivity.class);

		// Every notification uses request code 0 with FLAG_UPDATE_CURRENT, so all of them share
		// one PendingIntent to GameActivity.
		PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setAutoCancel(true)
			.setSmallIcon(r.getIdentifier("status_icon", "drawable", context.getPackageName()))
			.setTicker(title)
			.setContentTitle(title)
			.setContentText(message)
			.setWhen(System.currentTimeMillis())
			.setContentIntent(pi);
		
		// A large icon is set only on API 14 and later, and only when a large_icon drawable
		// exists, since getIdentifier returns 0 when the resource is not found.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			int largeIconId = r.getIdentifier("large_icon", "drawable", context.getPackageName());
			if (0 < largeIconId) {
				builder.setLargeIcon(BitmapFactory.decodeResource(r, largeIconId));
			}
		}
		
		if (sound != null) {
			builder.setDefaults(Notification.DEFAULT_SOUND);
		}
		
		if (badge != null) {
			// The badge string is parsed to a number. For example, "5" gives 5, while "abc" throws
			// inside the try and leaves 0.
			int badgeNum = 0;
			try {
				badgeNum = Integer.valueOf(badge);
			}
			catch (Exception ex) {
				//error 0
			}

			builder.setNumber(badgeNum);
		}
		// Posting with the same tag and id replaces an earlier notification, and
		// notificationAlarmCancel removes it by that same pair.
		nm.notify(tag, id, builder.build());
	}
 
}
