// Stand-in for RongCloud IM's log helper (io.rong.common.RLog); the IM SDK is not served by any
// registry. Writes to the Android log.
package io.rong.common;

import android.util.Log;

public class RLog {

	public static int e(String tag, String msg) {
		return Log.e(tag, msg);
	}
}
