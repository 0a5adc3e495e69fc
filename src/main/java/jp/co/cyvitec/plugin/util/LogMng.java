package jp.co.cyvitec.plugin.util;

import android.util.Log;

/**
 * Log output class<hr>
 * 
 * 既定ではデバッグログを出力しない。<br>
 * デバッグログ設定を変更することで本機能が有効となる。<br>
 * <p>
 * 本クラスに定義された機能以外は標準出力には使用しない<br>
 * 開発用のデバッグログを出す場合は本クラスを使用する。<br>
 */
public class LogMng
{
	private static boolean mDebug = false;

	public static void debug()
	{
		debug(true);
	}
	
	public static void undebug()
	{
		debug(false);
	}
	
	public static void debug(boolean pFlag)
	{
		mDebug = pFlag;
	}
	
	public static boolean isDebug()
	{
		return mDebug;
	}
	
	/**
	 * Output information log to log standard output for log collection.<br>
	 * 
	 * ログ採取用に情報ログをログ標準出力に出力する。<br>
	 * 
	 * @param pLog : Information to be output to the log<br>
	 */
	public static void logInfo(String pLog)
	{
		String log = safeNullString(pLog);
		Log.i(getTagName(BASE_STACK_NUM), log);
	}
	
	/**
	 * Output information log of specified prefix to log standard output.<br>
	 * ログ採取用に指定プレフィクスの情報ログをログ標準出力に出力する。<br>
	 * 
	 * @param pLog : Information to be output to the log<br>
	 * @param pPrefix : Prefix string to add to log output<br>
	 */
	public static void logInfo(String pLog, String pPrefix)
	{
		String log = safeNullString(pLog);
		Log.i(getTagName(BASE_STACK_NUM, pPrefix), log);
	}
	
	/**
	 * Output the debug log to the log standard output for log collection.<br>
	 * デバッグログを出力する。<br>
	 * 
	 * @param pLog : Information to be output to the log<br>
	 */
	public static void logDebug(String pLog)
	{
		if (mDebug)
		{
			String log = safeNullString(pLog);
			Log.d(getTagName(BASE_STACK_NUM), log);
		}
	}
	
	/**
	 * Output the debug log of the specified prefix to the log standard output for log collection.<br>
	 * ログ採取用に指定プレフィクスのデバッグログをログ標準出力に出力する。<br>
	 * 
	 * @param pLog : Information to be output to the log<br>
	 * @param pPrefix : Prefix string to add to log output<br>
	 */
	public static void logDebug(String pLog, String pPrefix)
	{
		if (mDebug)
		{
			String log = safeNullString(pLog);
			Log.d(getTagName(BASE_STACK_NUM, pPrefix), log);
		}
	}
	
	/**
	 * Output error log to debug standard output for log collection.<br>
	 * ログ採取用にエラーログをログ標準出力に出力する。<br>
	 * 
	 * @param pLog : Information to be output to the log<br>
	 */
	public static void logError(String pLog)
	{
		String log = safeNullString(pLog);
		Log.e(getTagName(BASE_STACK_NUM), log);
	}
	
	/**
	 * Output the error log of the specified prefix to the log standard output for log collection.<br>
	 * ログ採取用に指定プレフィクスのエラーログをログ標準出力に出力する。<br>
	 * 
	 * @param pLog : Information to be output to the log<br>
	 * @param pPrefix : Prefix string to add to log output<br>
	 */
	public static void logError(String pLog, String pPrefix)
	{
		String log = safeNullString(pLog);
		Log.e(getTagName(BASE_STACK_NUM, pPrefix), log);
	}
	
	/**
	 * Output warning log to debug standard output for log collection<br>
	 * ログ採取用に注意ログをログ標準出力に出力する。<br>
	 * 
	 * @param pLog : Information to be output to the log<br>
	 */
	public static void logWarn(String pLog)
	{
		String log = safeNullString(pLog);
		Log.w(getTagName(BASE_STACK_NUM), log);
	}

	/**
	 * Output the warning log of the specified prefix to the log standard output for log collection<br>
	 * ログ採取用に指定プレフィクスの注意ログをログ標準出力に出力する。<br>
	 * 
	 * @param pLog : Information to be output to the log<br>
	 * @param pPrefix : Prefix string to add to log output<br>
	 */
	public static void logWarn(String pLog, String pPrefix)
	{
		String log = safeNullString(pLog);
		Log.w(getTagName(BASE_STACK_NUM, pPrefix), log);
	}

	/**
	 * Log output of information of null can fail, so convert<br>
	 * ロギングなNull情報は失敗することがあるので変換<br>
	 */
	private static String safeNullString(String pString)
	{
		return (pString == null) ? "[null]" : pString;
	}
	
	/**
	 * Stack level 0 is in this class, so increase the margin which is one calculated<br>
	 * スタックレベル0は当クラス内のため1件分マージンを増やす<br>
	 */
	private final static int BASE_STACK_NUM = 1;
	
	/**
	 * Log tag name generation<br>
	 * ログ用タグ名作成<br>
	 * 
	 * @param pLevel : Number of hierarchies to get<br>
	 */
	private static String getTagName(int pLevel)
	{
		return getTagName(pLevel + 1, ""); //スタックレベル +1
	}
	
	private static String getTagName(int pLevel, String pPrefix)
	{
		return pPrefix + getDebugClassName(pLevel + 1); //スタックレベル +1
	}

	/**
	 * Gets the stack information corresponding to debug output<br>
	 * デバッグ出力に応じたスタック情報を取得<br>
	 * 
	 * @param pLevel : Hierarchy to get<br>
	 */
	private static String getDebugClassName(int pLevel)
	{
		String tagname = "";
		if (mDebug)
		{
			tagname = getStackClassName(pLevel + 1); //スタックレベル +1
		}
		return tagname;
	}
	
	/**
	 * Get stack class name<br>
	 * スタックのクラス名を取得<br>
	 * 
	 * @param pLevel : Number of hierarchies to get<br>
	 */
	private static String getStackClassName(int pLevel)
	{
		return getStackClassName(pLevel + 1, false); //スタックレベル +1
	}
	
	/**
	 * Get stack class name<br>
	 * スタックのクラス名を取得<br>
	 * 
	 * @param pLevel : Number of hierarchies to get<br>
	 * @param pFullPath : true：Path name included，false：Path name excluded<br>
	 */
	private static String getStackClassName(int pLevel, boolean pFullPath)
	{
		String name = "";
		try
		{
			Exception e = new Exception();
			StackTraceElement[] trace = e.getStackTrace();
			StackTraceElement element = trace[pLevel + 1]; //スタックレベル +1
			String fullName = element.getClassName();
			
			//フルパス表示の場合はここで終了
			if (pFullPath)
			{
				return fullName;
			}
			
			//フルパス表示以外は最後の.以降の文字列だけ使う
			String[] vars = fullName.split("\\.");
			name = vars[vars.length - 1];
		}
		catch (Exception e2)
		{
			e2.printStackTrace();
		}
		return name;
	}
}
