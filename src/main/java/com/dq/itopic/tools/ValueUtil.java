/*
 * Time helpers for parsing timestamps and showing elapsed time.
 */
package com.dq.itopic.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ValueUtil {

	/**
	 * Parses local time in yyyy-MM-dd HH:mm:ss to epoch milliseconds; text that does not match
	 * throws ParseException.
	 */
	public static long getTimeLong(String time) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
	}

	public static String getTimeStringFromNow(long time) {
		long diff = (System.currentTimeMillis() - time) / 1000;
		// Thresholds are in seconds: 3599 gives 59 minutes, 3600 gives 1 hour, 90000 gives 1 day.
		// A time in the future counts as just now.
		if (diff < 60) {
			return "刚刚";
		} else if (diff < 3600) {
			return diff / 60 + "分钟前";
		} else if (diff < 86400) {
			return diff / 3600 + "小时前";
		}
		return diff / 86400 + "天前";
	}
}
