// Stand-in for the QQ Wallet pay SDK (com.tencent.mobileqq.openpay), an outside billing service:
// the API the app pays through. The stand-in made by OpenApiFactory reports QQ as not installed
// and starts nothing, so no payment is ever made.
package com.tencent.mobileqq.openpay.api;

import com.tencent.mobileqq.openpay.data.pay.PayApi;

public interface IOpenApi {

	boolean isMobileQQInstalled();

	boolean execApi(PayApi api);
}
