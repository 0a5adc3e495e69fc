/*
 * Robolectric tests of the notification side: push registration and unregistration, the Play
 * services check, pushed messages turned into status-bar notifications, and local alarms
 * scheduled, checked, fired and cancelled. Each test builds a resumed GameActivity and keeps
 * shadows of the alarm and notification services, which record what was scheduled or posted. A
 * push is replayed as the broadcast the push service sends, after which the started
 * GCMIntentService is run by hand.
 */
package jp.co.cyvitec.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.service.notification.StatusBarNotification;

import com.galnetra.ruroken_kengeki.R;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	GameActivity activity;
	ShadowAlarmManager alarms;
	ShadowNotificationManager shown;

	@Before
	public void startGameActivity() {
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		shown = shadowOf((android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void pushRegistration() {
		// The expected id is the package name, a colon and the sender id; it arrives
		// asynchronously, so the first manager is awaited.
		String expected = activity.getPackageName() + ":" + activity.getString(R.string.gcm_sender_id);
		NotificationManager first = new NotificationManager();
		first.GCMRegister();
		InAppPurchaseTest.await(() -> !first.getRegistrationId().isEmpty());
		assertEquals(expected, first.getRegistrationId());
		assertArrayEquals(expected.getBytes(StandardCharsets.UTF_8), first.getRegistrationIdByte());

		// A second manager sees the id at once, so the id is shared between managers.
		NotificationManager second = new NotificationManager();
		second.GCMRegister();
		assertEquals(expected, second.getRegistrationId());
		// After clearing and unregistering, a new registration starts from an empty id and fills
		// it in only later.
		second.clearRegistrationId();
		second.GCMUnregister();
		second.GCMRegister();
		assertEquals("", second.getRegistrationId());
		InAppPurchaseTest.await(() -> !second.getRegistrationId().isEmpty());
		// Unregistering empties the id and its UTF-8 bytes.
		second.GCMUnregister();
		assertEquals("", second.getRegistrationId());
		assertArrayEquals(new byte[0], second.getRegistrationIdByte());
	}

	@Test
	public void playServicesCheck() {
		// Without the Play services package installed, the check fails and shows a dialog; once
		// the package is installed, it passes.
		assertFalse(GCMRegistrar.checkPlayServices(activity));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(activity.getPackageManager()).installPackage(playServices);
		assertTrue(GCMRegistrar.checkPlayServices(activity));
	}

	/** A pushed message, as the push service broadcasts it; the host then runs the service it starts. */
	void push(Intent message) {
		// Sent ordered with the push RECEIVE action and the app's package as category. Idling the
		// looper delivers it, the receiver's startWakefulService leaves GCMIntentService as the
		// next started service, and onHandleIntent is then called directly with that intent.
		activity.sendOrderedBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(activity.getPackageName()), null);
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.setupService(GCMIntentService.class).onHandleIntent(started);
	}

	@Test
	public void pushedMessageBecomesNotification() {
		// A message with title and text becomes one notification tagged push_tag, with an id of at
		// least 10000.
		push(new Intent().putExtra("title", "News").putExtra("message", "A new stage"));
		StatusBarNotification[] active = shown.getActiveNotifications();
		assertEquals(1, active.length);
		assertEquals("push_tag", active[0].getTag());
		assertTrue(active[0].getId() >= 10000);
		assertEquals("News", active[0].getNotification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A new stage", active[0].getNotification().extras.getString(Notification.EXTRA_TEXT));

		// Without a title, the app name is used; the second push adds a notification rather than
		// replacing the first.
		push(new Intent().putExtra("message", "No title"));
		assertEquals(2, shown.size());
		for (StatusBarNotification n : shown.getActiveNotifications()) {
			if ("No title".equals(n.getNotification().extras.getString(Notification.EXTRA_TEXT))) {
				assertEquals(activity.getString(R.string.app_name), n.getNotification().extras.getString(Notification.EXTRA_TITLE));
			}
		}

		// A deleted_messages push posts nothing, so the count stays at 2.
		push(new Intent().putExtra("message_type", "deleted_messages").putExtra("message", "gone"));
		assertEquals(2, shown.size());
	}

	@Test
	public void scheduleCheckAndCancelAlarms() {
		NotificationManager nm = new NotificationManager();
		long at = System.currentTimeMillis() + 60000;
		// One minute ahead; true and 3 become the notification's sound default and number, as
		// dueAlarmShowsNotification checks.
		nm.setNotificationAlarm("event", 1, at, "Title", "Text", "data", true, 3);
		// A one-shot alarm: RTC_WAKEUP at the given time with no interval; a check with the same
		// tag and id finds it, while another id does not.
		ScheduledAlarm once = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, once.getType());
		assertEquals(at, once.triggerAtTime);
		assertEquals(0, once.interval);
		assertTrue(nm.checkNotificationAlarm("event", 1));
		assertFalse(nm.checkNotificationAlarm("event", 2));

		// The last argument is a CalendarUnit number: 16 is DAY and repeats every INTERVAL_DAY,
		// while 8 is not in CalendarUnit and gives interval 0, as getRepeatIntervalMillis returns
		// for unknown units.
		nm.setNotificationAlarmRepeating("event", 2, at, "Title", "Text", "data", false, 0, 16);
		nm.setNotificationAlarmRepeating("event", 3, at, "Title", "Text", "data", false, 0, 8);
		assertEquals(3, alarms.getScheduledAlarms().size());
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Each alarm's PendingIntent carries its id under NotificationReceivedActivity.ID_KEY,
			// which tells the alarms apart.
			int id = shadowOf(alarm.operation).getSavedIntent().getIntExtra(NotificationReceivedActivity.ID_KEY, -1);
			assertEquals(id == 2 ? AlarmManager.INTERVAL_DAY : 0, alarm.interval);
		}
		assertTrue(nm.checkNotificationAlarm("event", 2));

		// Cancelling ids 1 and 2 without a tag leaves only alarm 3.
		nm.notificationAlarmCancelIds(new int[] { 1, 2 });
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void dueAlarmShowsNotification() {
		NotificationManager nm = new NotificationManager();
		// Both alarms are due now; firing sends their PendingIntents, and idling the looper lets
		// the notifications be posted.
		nm.setNotificationAlarm("event", 5, System.currentTimeMillis(), "Title", "Text", "data", true, 3);
		nm.setNotificationAlarm("event", 6, System.currentTimeMillis(), "", "Untitled", "data", false, 0);
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			alarms.fireAlarm(alarm);
		}
		ShadowLooper.idleMainLooper();
		// Notifications are posted under the alarm's tag and id, with a content intent that opens
		// GameActivity. An empty title falls back to the app name, and false leaves out the
		// default sound.
		Notification n = shown.getNotification("event", 5);
		assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(3, n.number);
		assertEquals(Notification.DEFAULT_SOUND, n.defaults & Notification.DEFAULT_SOUND);
		assertEquals(GameActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf(n.contentIntent).isActivityIntent());
		Notification untitled = shown.getNotification("event", 6);
		assertEquals(activity.getString(R.string.app_name), untitled.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(0, untitled.defaults & Notification.DEFAULT_SOUND);
	}

	@Test
	public void cancelShownNotifications() {
		for (int id = 1; id <= 3; id++) {
			// Three notifications are posted directly under tag event with ids 1 to 3.
			// notificationAlarmCancel also removes a shown notification with that tag and id, and
			// notificationCancelAll removes the rest.
			NotificationReceivedActivity.push(activity, new Intent().putExtra("tag", "event").putExtra("id", id).putExtra("message", "m"));
		}
		NotificationManager nm = new NotificationManager();
		nm.notificationAlarmCancel("event", 2);
		assertNull(shown.getNotification("event", 2));
		assertEquals(2, shown.size());
		nm.notificationCancelAll();
		assertEquals(0, shown.size());
	}
}
