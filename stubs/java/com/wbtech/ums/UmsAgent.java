// Stand-in for the Cobub Razor analytics agent (com.wbtech.ums.UmsAgent), an outside analytics
// service: every call is accepted and nothing is recorded or sent.
package com.wbtech.ums;

import android.content.Context;

public class UmsAgent {

	public static void onFragmentResume(Context context, String pageName) {
	}

	public static void onPause(Context context) {
	}
}
