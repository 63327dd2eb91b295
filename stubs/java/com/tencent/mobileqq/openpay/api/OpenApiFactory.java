// Stand-in for the QQ Wallet pay SDK (com.tencent.mobileqq.openpay), an outside billing service:
// makes the API object, which finds no QQ installed and starts no payment.
package com.tencent.mobileqq.openpay.api;

import android.content.Context;

import com.tencent.mobileqq.openpay.data.pay.PayApi;

public class OpenApiFactory {

	public static IOpenApi getInstance(Context context, String appId) {
		return new IOpenApi() {
			@Override
			public boolean isMobileQQInstalled() {
				return false;
			}

			@Override
			public boolean execApi(PayApi api) {
				return false;
			}
		};
	}
}
