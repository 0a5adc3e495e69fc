package jp.co.cyvitec.plugin;

import android.app.AlarmManager;

/**
 * Unity's CalendarUnit numbers, as the game's scripts pass them for a repeat interval.<br>
 * 繰り返し間隔の単位<br>
 */
public class CalendarUnit {
	static final int DAY = 16;
	static final int HOUR = 32;
	static final int MINUTE = 64;
	static final int SECOND = 128;
	static final int WEEK = 256;

	/**
	 * @return the unit's length in milliseconds; 0 for a unit of no fixed length (era, year,
	 *         quarter, month, weekday ...) or an unknown number
	 */
	public static long getRepeatIntervalMillis(int unit) {
		switch (unit) {
		case SECOND:
			return 1000L;
		case MINUTE:
			return 60 * 1000L;
		case HOUR:
			return AlarmManager.INTERVAL_HOUR;
		case DAY:
			return AlarmManager.INTERVAL_DAY;
		case WEEK:
			return 7 * AlarmManager.INTERVAL_DAY;
		default:
			return 0;
		}
	}
}
