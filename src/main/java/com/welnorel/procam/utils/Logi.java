/*
 * Wraps android.util.Log behind one threshold: each method writes only when the static TEST
 * exceeds its level constant, so with TEST at its default of 0 nothing is logged.
 */
package com.welnorel.procam.utils;

import android.util.Log;

/**
 * Logs util
 */

public class Logi {
	/**
	 * Set this to 6 or more to enable every method, including x and e, which need TEST above
	 * ERROR; i writes at warn priority through Log.w.
	 */
	public static int TEST = 0;

	// error level
	private static final int ERROR = 5;
	// warn level
	private static final int WARN = 4;
	// info level
	private static final int INFO = 3;
	// debug level
	private static final int DEBUG = 2;
	// verbose level
	private static final int VERBOSE = 1;

	public static void x(String msg) {

		if (TEST > ERROR) {
			Log.e("tag", msg);
		}

	}

	public static void e(String tag, String msg) {
		if (TEST > ERROR) {
			Log.e(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (TEST > DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (TEST > INFO) {
			Log.w(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (TEST > WARN) {
			Log.w(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (TEST > VERBOSE) {
			Log.v(tag, msg);
		}
	}

}
