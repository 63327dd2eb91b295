// Stand-in for the Umeng share SDK's log helper (com.umeng.socialize.utils.Log), an outside social
// service: writes to the Android log.
package com.umeng.socialize.utils;

public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
