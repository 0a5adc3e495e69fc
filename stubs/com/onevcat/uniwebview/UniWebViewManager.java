// Stand-in for the UniWebView plug-in's manager (not its code): it knows every web view dialog.
package com.onevcat.uniwebview;

import java.util.ArrayList;

public class UniWebViewManager {
	private static final UniWebViewManager sInstance = new UniWebViewManager();
	private final ArrayList<UniWebViewDialog> mDialogs = new ArrayList<UniWebViewDialog>();

	public static UniWebViewManager Instance() {
		return sInstance;
	}

	/** Every dialog made so far. */
	public ArrayList<UniWebViewDialog> allDialogs() {
		return mDialogs;
	}

	/** The dialogs that the game shows, those sent to the background included. */
	public ArrayList<UniWebViewDialog> getShowingWebViewDialogs() {
		ArrayList<UniWebViewDialog> showing = new ArrayList<UniWebViewDialog>();
		for (UniWebViewDialog dialog : mDialogs) {
			if (dialog.mShownByGame) {
				showing.add(dialog);
			}
		}
		return showing;
	}
}
