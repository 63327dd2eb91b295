// Stand-in for the Shuzilm device-ID SDK (cn.shuzilm.core.Main), an outside device-fingerprint
// service: the calls are accepted and nothing is collected or sent.
package cn.shuzilm.core;

import android.content.Context;

public class Main {

	public static void init(Context context, String key) {
	}

	public static void go(Context context, String channel, String message) {
	}
}
