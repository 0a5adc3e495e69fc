// Stand-in for Unity's player activity (not Unity's code): a plain Activity that makes itself
// UnityPlayer.currentActivity, as the player does, so that the plug-in's code can run.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
