// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), an outside billing service: the API the
// app pays through. The stand-in made by WXAPIFactory reports WeChat as not installed and sends
// nothing, so no payment is ever made.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	boolean sendReq(PayReq req);
}
