package jp.co.cyvitec.plugin;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts a text on the system clipboard; run it on the UI thread.<br>
 * クリップボードに文字列を設定する<br>
 */
public class Clipboard implements Runnable {
	private Context mContext;
	private String mLabel;
	private String mText;

	public Clipboard(Context context, String label, String text) {
		mContext = context;
		mLabel = label;
		mText = text;
	}

	@Override
	public void run() {
		ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(mLabel, mText));
	}
}
