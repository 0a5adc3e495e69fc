/*
 * Extends the Unity native activity with lifecycle hooks and public device helpers. Pause, resume
 * and rotation events are forwarded to every UniWebView dialog the manager tracks, so web views go
 * to the background with the game and come back a moment after it. Purchase results go to the
 * owned InAppPurchaseManager before the base activity sees them. Gaining window focus reapplies
 * sticky immersive mode after a short delay. The remaining methods read network, Wi-Fi, storage,
 * battery and package state, or change window flags on the UI thread, and return fixed fallbacks
 * (empty string, -1, 0, false) when a system service or context is missing.
 */
package jp.co.cyvitec.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.onevcat.uniwebview.UniWebViewDialog;
import com.onevcat.uniwebview.UniWebViewManager;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.File;
import java.util.ArrayList;

public class GameActivity extends UnityPlayerNativeActivity
{
	protected static final String LOG_TAG = "UniWebView";
	/**
	 * Delay in milliseconds used when focus returns before the immersive flags are reapplied.
	 */
	public static final int DEFAULT_SLEEP_IMMERSIVE = 300;
	
	/**
	 * Created with the activity but not usable for purchases until setup_InAppPurchaseManager has
	 * passed it the public key.
	 */
	private InAppPurchaseManager mInAppPurchaseManager = new InAppPurchaseManager();
	
	private boolean mStartedMobileSignalStrength = false;
	private int mMobileSignalStrength = -1;
	private TelephonyManager mTelephonyManager = null;
	
	public InAppPurchaseManager getInAppPurchaseManager(){
		return mInAppPurchaseManager;
	}
	
    @Override 
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	// AsyncTask が使用できない場合には早めに例外発生させる
    	try
		{
			// A missing class only prints a stack trace here, so onCreate still completes.
			Class.forName( "android.os.AsyncTask" );
		}
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
		}
    }
	@Override public void onPause()
	{
		super.onPause(); 
		// Sends every showing dialog to the background so it pauses along with the game.
		ShowAllWebViewDialogs(false);
	}
	@Override public void onResume()
	{
		super.onResume();
		// Dialogs are first kept in the background, then brought forward 200 ms later on the main
		// thread, after the resumed Unity view.
		ShowAllWebViewDialogs(false);
		new Handler().postDelayed(new Runnable() {public void run() {
			ShowAllWebViewDialogs(true);
		}}, 200);
	}
    
    @Override public void onConfigurationChanged(Configuration config) {
    	super.onConfigurationChanged(config);
    	
    	Log.d(LOG_TAG, "Rotation: " + config.orientation);
    	
    	// Every tracked dialog is resized for the new orientation, not only those showing, and the
    	// system bars are hidden again.
    	for (UniWebViewDialog dialog : UniWebViewManager.Instance().allDialogs()) {
    		dialog.updateContentSize();
			dialog.HideSystemUI();
		}
	}
    
    /**
     * Acts only on dialogs the manager reports as showing; HideSystemUI is called in both
     * branches, so the bars stay hidden either way.
     */
    protected void ShowAllWebViewDialogs(boolean show){
    	ArrayList<UniWebViewDialog> webViewDialogs = UniWebViewManager.Instance().getShowingWebViewDialogs();
    	for (UniWebViewDialog dialog : webViewDialogs) {
    		if ( show )
    		{
    			Log.d(LOG_TAG , dialog + "goForeGround");
    			dialog.goForeGround();
    			dialog.HideSystemUI();
    		} else {
    			Log.d(LOG_TAG , dialog + "goBackGround");
    			dialog.goBackGround();
    			dialog.HideSystemUI();
    		}
    	}
    }
    
	public boolean setup_InAppPurchaseManager( final String base64EncodedPublicKey )
	{
		return mInAppPurchaseManager.setup( this , base64EncodedPublicKey );
	}
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The purchase manager gets the first look at each result; only results it reports as
		// unhandled reach the base activity.
		if ( !mInAppPurchaseManager.handleActivityResult( requestCode , resultCode , data ) ){
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override public void onWindowFocusChanged( boolean hasFocus )
	{
		// 親Activity
		super.onWindowFocusChanged( hasFocus );
		if ( hasFocus ){
			// Focus comes back after dialogs, the notification shade and similar, and the system
			// may have shown the bars again, so the flags are reapplied 300 ms later.
			setImmersiveStickyEx( DEFAULT_SLEEP_IMMERSIVE );
		}
	}
	
	// ネットワーク（モバイル回線もしくはWi-Fi）が到達可能かチェックします
	// @param なし
	// @return boolean 到達可能な状態であれば true が返ります
	// @warning 必ず接続が保証されるわけではありません。<br>
	public boolean isNetworkReachable()
	{
    	boolean bRet = false;
    	Context context = getApplicationContext();
    	if ( null != context ) {
	    	ConnectivityManager connectivity = ( ConnectivityManager )context.getSystemService( Context.CONNECTIVITY_SERVICE );
	    	if ( null != connectivity )
	    	{
	    		NetworkInfo info = connectivity.getActiveNetworkInfo();
	    		// Only availability is checked, not isConnected, so a network that is available
	    		// but still connecting also counts.
	    		if ( ( null != info ) && ( info.isAvailable() ) ) {
	    			bRet = true;
	    		}
			}
		}
		return bRet;
	}
	// ネットワーク（モバイル回線）が到達可能かチェックします
	// @param なし
	// @return boolean 到達可能な状態であれば true が返ります
	// @warning 必ず接続が保証されるわけではありません。<br>
	public boolean isNetworkReachableMobile()
	{
    	boolean bRet = false;
    	Context context = getApplicationContext();
    	if ( null != context ) {
	    	ConnectivityManager connectivity = ( ConnectivityManager )context.getSystemService( Context.CONNECTIVITY_SERVICE );
	    	if ( null != connectivity )
	    	{
	    		NetworkInfo info = connectivity.getActiveNetworkInfo();
	    		if ( ( null != info ) && ( info.isAvailable() ) )
	    		{
	    			// Only the plain and DUN mobile types return true; other mobile types such as
	    			// MMS or SUPL give false.
	    			switch ( info.getType() )
	    			{
		    		case ConnectivityManager.TYPE_MOBILE:
		    			bRet = true;
	    				break;
	    			case ConnectivityManager.TYPE_MOBILE_DUN:
	                   bRet = true;
		    			break;
	    			}
				}
			}
		}
		return bRet;
	}
	// ネットワーク（Wi-Fi）が到達可能かチェックします
	// @param なし
	// @return boolean 到達可能な状態であれば true が返ります
	// @warning 必ず接続が保証されるわけではありません。<br>
	public boolean isNetworkReachableWiFi()
	{
    	boolean bRet = false;
    	Context context = getApplicationContext();
    	if ( null != context ) {
	    	ConnectivityManager connectivity = ( ConnectivityManager )context.getSystemService( Context.CONNECTIVITY_SERVICE );
	    	if ( null != connectivity )
	    	{
	    		NetworkInfo info = connectivity.getActiveNetworkInfo();
	    		if ( ( null != info ) && ( info.isAvailable() ) )
	    		{
	    			switch ( info.getType() )
	    			{
		    		case ConnectivityManager.TYPE_WIFI:	// Wi-Fi 
		    			bRet = true;
	    				break;
	    			}
				}
			}
		}
		return bRet;
	}
	
	public void setKeepScreen( final boolean keep )
	{
		// The window is captured on the calling thread, but its flags are changed inside the
		// Runnable on the UI thread.
		final Window window = getWindow();
		
		runOnUiThread( new Runnable()
		{
			@Override public void run() 
			{
				if ( keep )
				{
					window.addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
				}
				else
				{
					window.clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
				}
			}
		});
	}

	public String getVersionName( )
	{
		// Stays empty when the context is missing or the package lookup fails.
		String versionname = "";
		Context context = getApplicationContext();
		if ( null == context )
		{
			return versionname;
		}
		
		PackageManager pm = context.getPackageManager();
		try {
			// Looks up this app's own package through the overridden getPackageName.
			PackageInfo packageInfo = pm.getPackageInfo( context.getPackageName(), 0 );
			versionname = packageInfo.versionName;
		} catch ( PackageManager.NameNotFoundException e ) {
			e.printStackTrace();
		}
		return versionname;
	}
	
	public String getFilesDirPath()
	{
		String s = "";
		Context context = getApplicationContext();
		if ( null == context ) {
			return s;
		}
		
		// instance を取得する 
		File file = context.getFilesDir();
		// Guards against getFilesDir returning null, which it can do when the directory cannot be
		// created.
		if ( null == file )
		{
			return s;
		}
		s = file.getPath();
		return s;
	}

	public long getStorageFreeSpace( String path )
	{
		// -1 flags a failure, such as a null path making the File constructor throw; a path that
		// does not exist gives 0 from getFreeSpace.
		long l = -1;
		try {
			// 第一引数にはファイルパスを用いる
			File file = new File( path );
			l = file.getFreeSpace();
		} catch ( Exception e ) {
			
		}
		return l;
	}

	public long getMemoryUsage()
	{
		// Counts bytes allocated on the native heap only; the Java heap is not included.
		return android.os.Debug.getNativeHeapAllocatedSize();
	}
	
	public void clearShowWhenLockedFlags( )
	{
		final Window window = getWindow();
		runOnUiThread( new Runnable()
		{
			@Override public void run() 
			{
				// Both flags are cleared on the UI thread, so the activity is no longer shown over
				// the lock screen and no longer dismisses it.
				window.clearFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );
				window.clearFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED );
			}
		});
	}
	
	protected int getSystemUiVisibilityFlags()
	{
		// The LAYOUT flags keep content laid out full screen, so it does not resize when the user
		// swipes the bars back in; sticky mode lets them hide again on their own.
		return View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				   View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				   View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				   View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |        // HIDE NAVIGATION
				   View.SYSTEM_UI_FLAG_FULLSCREEN |             // HIDE STATUS BAR
				   View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	}
	
	public void setImmersiveSticky()
	{
		// Applies the flags with no delay, for callers outside the focus handler.
		setImmersiveStickyEx( 0 );
	}
	
	protected void setImmersiveStickyEx( final int sleepTime )
	{
		// SDKのバージョンがKitKat(4.4)以降かどうかを判定する
		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT )
		{
			final Window window = getWindow();
			// Posted to the UI thread sleepTime ms later, without blocking it; 0 or less applies the
			// flags without waiting.
			new Handler( getMainLooper() ).postDelayed( new Runnable()
			{
				@Override public void run() 
				{
					window.getDecorView().setSystemUiVisibility( getSystemUiVisibilityFlags() );
				}
			}, sleepTime );
		}
	}
	
	@Override public String getPackageName()
	{
		String ans = "";

		ApplicationInfo appliInfo = null;
		try { 
			PackageManager pm = getPackageManager();
			String pn = super.getPackageName();
			// Any lookup failure returns the empty string instead of throwing.
			appliInfo= pm.getApplicationInfo( pn , PackageManager.GET_ACTIVITIES );
		} catch ( Exception e ) {
			return ans;
		}
		ans = appliInfo.packageName;
		return ans;
	}
	
	// ホーム画面に戻します
	public void gotoHome()
	{
		Intent intent = new Intent( Intent.ACTION_MAIN );
		intent.addCategory( Intent.CATEGORY_HOME );
		// Needed because the home intent starts another task; this activity is not finished and
		// stays in the background.
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		startActivity( intent );
	}
	
	public void setClipboardString( final String label , final String s )
	{
		final Context context = getApplicationContext();
		if ( null != context )
		{
			// Clipboard is a Runnable run on the UI thread; nothing is copied when the application
			// context is null.
			Clipboard clipboard = new Clipboard( context , label , s ); 
			runOnUiThread( clipboard );
		}
		
	}
	
	public long getWifiAddress()
	{
		long l = 0;
		Context context = getApplicationContext();
		if ( null != context )
		{
			// Wifimanager
			WifiManager wifiManager = ( WifiManager )context.getSystemService( Context.WIFI_SERVICE );
			// Returns 0 when Wi-Fi is off or the service is missing; otherwise the int address
			// from WifiInfo is returned widened to long.
			if ( wifiManager != null && wifiManager.isWifiEnabled() ) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				l = wifiInfo.getIpAddress();
			} 
		}
		return l;
	}
	
	public int getWifiSignalStrength( int inmax )
	{
		// Only stays inmax in the pre-ICS branch, when rssi is at or above MAX_RSSI.
		int ans = inmax;	// default inmax
		Context context = getApplicationContext();
		if ( null == context )
		{
			return -1;
		}

		// Wifimanager
		WifiManager wifiManager = ( WifiManager )context.getSystemService( Context.WIFI_SERVICE );
		if ( null == wifiManager )
		{
			return -1;
		}
		
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int rssi = wifiInfo.getRssi();
		
		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH )
		{
			// Asks for inmax + 1 levels so the result runs from 0 to inmax; with inmax 4 there are
			// five levels, 0 to 4.
			ans = WifiManager.calculateSignalLevel( rssi, inmax + 1 );
		}
		else
		{
			final int MIN_RSSI	=	-100;
			final int MAX_RSSI	=	-55;
			if ( rssi <= MIN_RSSI ) {
				ans = 0;
			}
			else if ( rssi < MAX_RSSI )
			{
				// (MAX_RSSI - MIN_RSSI → 45)
				ans = ( int )( (float)( rssi - MIN_RSSI) * inmax / ( MAX_RSSI - MIN_RSSI ) );
			}
		}
		return ans;
	}
	
	public float getBatteryLevel()
	{
		IntentFilter intentFilter = new IntentFilter( Intent.ACTION_BATTERY_CHANGED );
		// A null receiver just returns the sticky battery intent without registering anything; if
		// it is null, the NullPointerException is caught and -1 is returned.
		Intent batteryStatus = registerReceiver( null , intentFilter );
		float batteryLevel = -1;
		try
		{
			int maxLevel = batteryStatus.getIntExtra( BatteryManager.EXTRA_SCALE, -1 );
			if ( maxLevel <= 0 ) {
				batteryLevel = 0;
			}
			else
			{
				int currentLevel = batteryStatus.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 );
				// Gives a fraction from 0 to 1, e.g. level 57 of scale 100 gives 0.57; a missing
				// level gives a negative value.
				batteryLevel = currentLevel / ( float )maxLevel;
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return batteryLevel;
	}
}
