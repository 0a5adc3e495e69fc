// Stand-in for the UniWebView plug-in's dialog (not its code): a Dialog holding a WebView.
package com.onevcat.uniwebview;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

public class UniWebViewDialog extends Dialog {
	/** From show() to dismiss(), also while sent to the background (isShowing() is false then). */
	boolean mShownByGame = false;

	public UniWebViewDialog(Context context) {
		super(context);
		setContentView(new WebView(context));
		UniWebViewManager.Instance().allDialogs().add(this);
	}

	@Override
	public void show() {
		super.show();
		mShownByGame = true;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		mShownByGame = false;
	}

	/** Hides the window; the dialog still counts as shown and can come back. */
	public void goBackGround() {
		hide();
	}

	public void goForeGround() {
		show();
	}

	public void HideSystemUI() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/** Sizes the window to the screen as it is now. */
	public void updateContentSize() {
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		getWindow().setLayout(metrics.widthPixels, metrics.heightPixels);
	}
}
