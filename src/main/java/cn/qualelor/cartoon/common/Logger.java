/*
 * Thin static wrappers over android.util.Log at the info, debug, warn and error levels. The
 * one-argument forms use the fixed tag "cartoon", and the others take the caller's tag. Every
 * message goes through String.valueOf, so a null message is logged as the text "null".
 */
package cn.qualelor.cartoon.common;

import android.util.Log;

/**
 * 日志输出, 走 android.util.Log。
 */
public class Logger {

	private static final String TAG = "cartoon";

	public static void log(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void log(String tag, Object msg) {
		Log.i(tag, String.valueOf(msg));
	}

	/**
	 * Same as log(tag, msg); likewise d and debug(tag, msg) are identical, as are e, logError and
	 * error(tag, msg).
	 */
	public static void logWithTag(String tag, Object msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void d(String tag, Object msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void debug(Object msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void debug(String tag, Object msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void warn(String tag, Object msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, Object msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void logError(String tag, Object msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void error(Object msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void error(String tag, Object msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
