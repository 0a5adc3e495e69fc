/*
 * Robolectric tests of GameActivity's device-facing behavior: immersive mode, web-view dialogs
 * across pause, resume and rotation, network state, storage, window flags, clipboard, Wi-Fi,
 * battery and logging. Each test gets a fresh activity from startGameActivity, which brings it to
 * resumed with window focus and then advances the main looper's clock by a second. Tests act
 * through the controller, the activity's own methods and shadows of system services, then compare
 * what the activity reports with what the shadows recorded.
 */
package jp.co.cyvitec.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import com.onevcat.uniwebview.UniWebViewDialog;
import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;
import java.time.Duration;

import jp.co.cyvitec.plugin.util.LogMng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	ActivityController<GameActivity> controller;
	GameActivity activity;

	@Before
	public void startGameActivity() {
		// setup() runs the activity through create, start and resume; the focus gain that follows
		// is what start() checks against the decor view's flags.
		controller = Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true);
		activity = controller.get();
		// Runs posts delayed up to one second after startup, so each test begins from a settled
		// activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void start() {
		assertSame(activity, UnityPlayer.currentActivity);
		View decor = activity.getWindow().getDecorView();
		assertEquals(activity.getSystemUiVisibilityFlags(), decor.getSystemUiVisibility());

		// The flags are cleared by hand to watch them come back. After a focus loss and regain
		// they are still 0, and only after DEFAULT_SLEEP_IMMERSIVE ms of looper time do they
		// return, so the restore is posted with that delay.
		decor.setSystemUiVisibility(0);
		controller.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals(0, decor.getSystemUiVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GameActivity.DEFAULT_SLEEP_IMMERSIVE));
		assertEquals(activity.getSystemUiVisibilityFlags(), decor.getSystemUiVisibility());
	}

	@Test
	public void webViewDialogsFollowPauseResumeAndConfiguration() {
		// Only one of the two dialogs is shown, to check that pause, resume and configuration
		// changes do not show a dialog that never was.
		UniWebViewDialog shown = new UniWebViewDialog(activity);
		UniWebViewDialog neverShown = new UniWebViewDialog(activity);
		shown.show();
		View decor = shown.getWindow().getDecorView();
		// Pause hides the shown dialog's decor view. After resume it is still hidden at 199 ms and
		// visible at 200 ms, so it is made visible by a post delayed 200 ms that also reapplies
		// the immersive flags.
		controller.pause();
		assertEquals(View.GONE, decor.getVisibility());
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
		assertEquals(View.GONE, decor.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(View.VISIBLE, decor.getVisibility());
		assertEquals(activity.getSystemUiVisibilityFlags(), decor.getSystemUiVisibility());

		// A 640x360 dp landscape configuration; the shown dialog must then be sized to the new
		// display's full width and height in pixels.
		RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, shown.getWindow().getAttributes().width);
		assertEquals(activity.getResources().getDisplayMetrics().heightPixels, shown.getWindow().getAttributes().height);
		assertTrue(shown.isShowing());
		assertFalse(neverShown.isShowing());
	}

	@Test
	public void networkReachability() {
		// Each connected type in turn becomes the active network. Only TYPE_WIFI counts as Wi-Fi,
		// and both mobile types count as mobile; with no active network, all three checks are
		// false.
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		int[] types = { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE_DUN };
		for (int type : types) {
			shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
			assertTrue(activity.isNetworkReachable());
			assertEquals(type != ConnectivityManager.TYPE_WIFI, activity.isNetworkReachableMobile());
			assertEquals(type == ConnectivityManager.TYPE_WIFI, activity.isNetworkReachableWiFi());
		}
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(activity.isNetworkReachable() || activity.isNetworkReachableMobile() || activity.isNetworkReachableWiFi());
	}

	@Test
	public void appAndDeviceInfo() {
		// Values come from the test build's manifest and Robolectric's file system; a null path
		// gives -1 free space.
		assertEquals("1.0", activity.getVersionName());
		assertEquals("com.galnetra.ruroken_kengeki", activity.getPackageName());
		assertEquals(activity.getFilesDir().getPath(), activity.getFilesDirPath());
		assertTrue(activity.getStorageFreeSpace(activity.getFilesDirPath()) > 0);
		assertEquals(-1, activity.getStorageFreeSpace(null));
		assertTrue(activity.getMemoryUsage() >= 0);
	}

	@Test
	public void windowFlagsAndHome() {
		// The flag is tested through a mask, since other window flags may be set too.
		activity.setKeepScreen(true);
		assertNotEquals(0, activity.getWindow().getAttributes().flags & LayoutParams.FLAG_KEEP_SCREEN_ON);
		activity.setKeepScreen(false);
		assertEquals(0, activity.getWindow().getAttributes().flags & LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Both lock-screen flags are set first, so clearShowWhenLockedFlags is seen to remove each
		// of them.
		int showWhenLocked = LayoutParams.FLAG_DISMISS_KEYGUARD | LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		activity.getWindow().addFlags(showWhenLocked);
		activity.clearShowWhenLockedFlags();
		assertEquals(0, activity.getWindow().getAttributes().flags & showWhenLocked);

		// gotoHome must start the home screen as a new task with no other flags;
		// getNextStartedActivity returns the intent that startActivity recorded.
		activity.gotoHome();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
	}

	@Test
	public void copyToClipboard() {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Two calls in a row check that each one replaces the primary clip's label and text rather
		// than adding to them.
		activity.setClipboardString("code", "AB12");
		ClipData clip = clipboard.getPrimaryClip();
		assertEquals("code", clip.getDescription().getLabel().toString());
		assertEquals("AB12", clip.getItemAt(0).getText().toString());
		activity.setClipboardString("url", "https://example.com/");
		assertEquals("url", clipboard.getPrimaryClip().getDescription().getLabel().toString());
		assertEquals("https://example.com/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void wifiAddressAndSignal() throws Exception {
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// A private IPv4 address given as four bytes. Both sides are masked to unsigned 32 bits
		// before comparing, so the int's sign does not matter.
		shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] { (byte) 192, (byte) 168, 1, 23 }));
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(true);
		assertEquals(info.getIpAddress() & 0xFFFFFFFFL, activity.getWifiAddress() & 0xFFFFFFFFL);
		assertNotEquals(0, activity.getWifiAddress());
		// Robolectric's WifiManager gives the signal level as a share of the levels asked for.
		ShadowWifiManager.setSignalLevelInPercent(1f);
		// Example: 0.3 of 4 levels is 1.2, which is read back as 1.
		assertEquals(4, activity.getWifiSignalStrength(4));
		ShadowWifiManager.setSignalLevelInPercent(0.3f);
		assertEquals(1, activity.getWifiSignalStrength(4));
		// With Wi-Fi off, the address reads 0 even though connection info is still set.
		wifi.setWifiEnabled(false);
		assertEquals(0, activity.getWifiAddress());
	}

	@Test
	public void batteryLevel() {
		// Sticky broadcasts play the system's battery state: level 50 of scale 100 gives 0.5, and
		// a scale of 0 gives 0.
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
		assertEquals(0.5f, activity.getBatteryLevel(), 0.0001f);
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 0));
		assertEquals(0f, activity.getBatteryLevel(), 0f);
	}

	@Test
	public void logging() {
		// debug() turns LogMng's debug output on and undebug() turns it off; warnings are written
		// either way. The shown debug line must carry the tag GameActivityTest, the calling
		// class's simple name.
		LogMng.debug();
		LogMng.logDebug("shown");
		LogMng.undebug();
		LogMng.logDebug("hidden");
		LogMng.logWarn("warned");
		assertTrue(logged(Log.DEBUG, "GameActivityTest", "shown"));
		assertFalse(logged(Log.DEBUG, null, "hidden"));
		assertTrue(logged(Log.WARN, null, "warned"));
	}

	/**
	 * True when any captured log line has the given level and message; a null tag matches any tag.
	 */
	static boolean logged(int type, String tag, String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.type == type && item.msg.equals(msg) && (tag == null || tag.equals(item.tag))) {
				return true;
			}
		}
		return false;
	}
}
