// Stand-in for Unity's player (not Unity's code): only the member that the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	/** The activity that Unity's player runs in; set when that activity is created. */
	public static Activity currentActivity;
}
