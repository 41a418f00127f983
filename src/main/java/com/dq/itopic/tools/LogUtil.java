/*
 * Static helpers that send error, info and debug messages to the Android log under one fixed tag.
 */
package com.dq.itopic.tools;

import android.util.Log;

public class LogUtil {
	private final static String TAG = "UCS LogUtil";

	public static void e(String log) {
		Log.e(TAG, log);
	}

	public static void i(String log) {
		Log.i(TAG, log);
	}

	public static void d(String log) {
		Log.d(TAG, log);
	}

}
