// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), an outside billing service: it
// answers unpaid. pay() returns a result string with resultStatus 6001 (the user cancelled), which
// the app reads as not paid. Only a test may make it answer otherwise, through setResultForTest,
// which nothing in the app calls.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static final String UNPAID = "resultStatus={6001};memo={用户中途取消};result={}";
	private static String testResult;

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo, boolean showLoading) {
		String result = testResult;
		return result != null ? result : UNPAID;
	}

	/** For tests only: the result string that the following pay() calls return; null restores unpaid. */
	public static void setResultForTest(String result) {
		testResult = result;
	}
}
