/*
 * Connects a Unity game to GCM registration and to local notification alarms. The constructor
 * takes the application context from UnityPlayer.currentActivity and registers a receiver that
 * keeps any registration id delivered on GCMRegistrar.DISPLAY_MESSAGE_ACTION. GCMRegister either
 * reads an id that is already stored or starts background registration, whose id later arrives
 * through that receiver. Each alarm is a broadcast PendingIntent to NotificationReceivedActivity,
 * identified by its id used as the request code. Scheduling, checking and cancelling rebuild the
 * same Intent so they all find the same PendingIntent, and the receiver is unregistered when the
 * object is finalized.
 */
package jp.co.cyvitec.plugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;

import jp.co.cyvitec.plugin.util.LogMng;

public class NotificationManager {
		
	private Context mContext = null;
	private String mRegistrationId = null;

	public NotificationManager() {
		Activity activity = UnityPlayer.currentActivity;
		// Uses the application context, so the receiver and the alarms are not tied to the
		// lifetime of the Activity.
		mContext = activity.getApplicationContext();
		mContext.registerReceiver(mHandleMessageReceiver, new IntentFilter(GCMRegistrar.DISPLAY_MESSAGE_ACTION));
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			super.finalize();
		} finally {
			destruction();
		}
	}
	
	private void destruction() {
		try {
			mContext.unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
			LogMng.logWarn(e.getMessage());
		}
	}
	
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the registration key leaves the stored id unchanged.
            String value = intent.getExtras().getString(GCMRegistrar.REGISTRATION_KEY);
            // 取得したものをそのまま保持
            if (null != value) {
                mRegistrationId = value;
            }
        }
    };

	public void GCMRegister() {
		try {
			// デバイスに登録されたかどうかを確認
			GCMIntentService.getSenderId(mContext);
			String regId = GCMRegistrar.getRegistrationId(mContext);
			
			// An empty stored id starts background registration. Until the receiver gets the new
			// id, getRegistrationId returns an empty string.
			if (regId.equals("")) {
				// このアプリを実行しているデバイスが、
				// 登録していない場合は以下を実行
				GCMRegistrar.registerInBackground(mContext);
				LogMng.logDebug("GCMRegister BG");
			} else {
				// 登録済みのIDを保持
				mRegistrationId = regId;
				LogMng.logDebug("GCMRegister Regstration ID:" + regId);
			}
		} catch (Exception e) {
			LogMng.logWarn(e.getMessage());
		}
	}
	
	public void clearRegistrationId() {
		// Clears the registrar cache but leaves mRegistrationId as it is.
		GCMRegistrar.clearCache(mContext);
	}
	
	public void GCMUnregister() {
		// Forgets only the local copy of the id.
		mRegistrationId = null;
	}
	
	public String getRegistrationId() {
		if (mRegistrationId == null) {
			// Never returns null, so callers on the Unity side always get a string.
			return "";
		}
		return mRegistrationId;
	}
	
	public byte[] getRegistrationIdByte() {
		byte[] ret = {};
		if (mRegistrationId != null) {
			try {
				// The id is encoded as UTF-8. An empty array is returned when no id is held.
				ret = mRegistrationId.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public void setNotificationAlarm(String tag, int id, long alarmEpochTime, String title, String message, String data, boolean sound, int badge, int repeatInterval) {
		
		// The id becomes the PendingIntent request code. Scheduling again with the same id updates
		// the extras through FLAG_UPDATE_CURRENT, and the new alarm replaces the earlier one for
		// that PendingIntent.
		Intent intent = new Intent(mContext, NotificationReceivedActivity.class);
        intent.putExtra(NotificationReceivedActivity.TAG_KEY, tag);
        intent.putExtra(NotificationReceivedActivity.ID_KEY, id);
        intent.putExtra(NotificationReceivedActivity.TITLE_KEY, title);
        intent.putExtra(NotificationReceivedActivity.MESSAGE_KEY, message);
        // The receiver checks only whether the sound extra is present; its value is not used.
        if (sound) {
			intent.putExtra(NotificationReceivedActivity.SOUND_KEY, "sound");
		}
        intent.putExtra(NotificationReceivedActivity.BADGE_KEY, Integer.toString(badge));
        intent.putExtra(NotificationReceivedActivity.DATA_KEY, data);

        long repeatIntervalMS = 0;
		// repeatInterval 0 means a single alarm. An interval that CalendarUnit maps to 0 ms also
		// falls back to a single alarm, after it is logged.
		if (repeatInterval != 0) {
			repeatIntervalMS = CalendarUnit.getRepeatIntervalMillis(repeatInterval);
			if (0 == repeatIntervalMS) {
				LogMng.logDebug("setNotificationAlarm undefined repeatInterval:" + repeatInterval);
			}
		}
		
		AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		// A single alarm also carries FLAG_ONE_SHOT, so its PendingIntent can be sent only once.
		if (0 == repeatIntervalMS) {
			pendingIntentFlags |= PendingIntent.FLAG_ONE_SHOT;
		}
		PendingIntent sender = PendingIntent.getBroadcast(mContext, id, intent, pendingIntentFlags);
		if (0 == repeatIntervalMS) {
			alarm.set(AlarmManager.RTC_WAKEUP, alarmEpochTime, sender);
		}
		else {
			// alarmEpochTime is wall-clock milliseconds for the first firing. The later firings
			// are inexact.
			alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmEpochTime, repeatIntervalMS, sender);
		}
	}

	public void setNotificationAlarm(String tag, int id, long alarmEpochTime, String title, String message, String data, boolean sound, int badge) {
		setNotificationAlarm(tag, id, alarmEpochTime, title, message, data, sound, badge, 0);
	}

	public void setNotificationAlarmRepeating(String tag, int id, long alarmEpochTime, String title, String message, String data, boolean sound, int badge, int repeatInterval) {
		setNotificationAlarm(tag, id, alarmEpochTime, title, message, data, sound, badge, repeatInterval);
	}

	public void notificationAlarmCancelIds(int[] ids) {
		
		AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		for (int i : ids) {

			// ONE_SHOTとREPEATで分けて二回
			Intent notificationIntent = new Intent(mContext, NotificationReceivedActivity.class);
			// The Intent carries no extras, because extras take no part in PendingIntent matching.
			// FLAG_NO_CREATE returns null when no match exists, and the two lookups mirror the
			// flag sets that setNotificationAlarm uses.
			PendingIntent notificationSender = PendingIntent.getBroadcast(mContext, i, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE);
			if (null != notificationSender) {
				alarm.cancel(notificationSender);
			}
			notificationIntent = new Intent(mContext, NotificationReceivedActivity.class);
			notificationSender = PendingIntent.getBroadcast(mContext, i, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_NO_CREATE);
			if (null != notificationSender) {
				alarm.cancel(notificationSender);
			}
		}
	}

	public void notificationAlarmCancel(String tag, int id) {
		// Removes a notification that is already shown, by the tag and id that push posted it
		// under; scheduled alarms are not cancelled.
		android.app.NotificationManager manager = (android.app.NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(tag, id);
	}

	public boolean checkNotificationAlarm(String tag, int id) {
		// Only id identifies the alarm here; tag is not used in the lookup.
		Intent notificationIntent = new Intent(mContext, NotificationReceivedActivity.class);
		PendingIntent notificationSender = PendingIntent.getBroadcast(mContext, id, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE);
		if (null != notificationSender) {
			return true;
		}
		
		notificationIntent = new Intent(mContext, NotificationReceivedActivity.class);
		notificationSender = PendingIntent.getBroadcast(mContext, id, notificationIntent, PendingIntent.FLAG_NO_CREATE);
		return (null != notificationSender);
	}

	public boolean checkNotification(String tag, int id) {
		LogMng.logWarn("Unsupported function. func_name: checkNotification");
		return false;
	}

	public String getNotificationAlarmData(String tag, int id) {
		LogMng.logWarn("Unsupported function. func_name: getNotificationAlarmData");
		return "";
	}

	public void notificationCancelAll() {
		android.app.NotificationManager manager = (android.app.NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app is showing; scheduled alarms are left as they are.
		manager.cancelAll();
	}
	
}
