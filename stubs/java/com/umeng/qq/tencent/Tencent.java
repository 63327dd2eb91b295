// Stand-in for the QQ sign-in SDK bundled with Umeng (com.umeng.qq.tencent), an outside sign-in
// service: it signs nobody in; login reports to the listener that the sign-in was cancelled.
package com.umeng.qq.tencent;

import android.app.Activity;
import android.content.Context;

public class Tencent {

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		if (listener != null) {
			listener.onCancel();
		}
	}
}
