// Stand-in for the QQ sign-in SDK bundled with Umeng (com.umeng.qq.tencent), an outside sign-in
// service: the listener a sign-in reports to. onComplete gets the sign-in answer (a JSONObject
// with openid, access_token and expires_in), which this stand-in never gives.
package com.umeng.qq.tencent;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
