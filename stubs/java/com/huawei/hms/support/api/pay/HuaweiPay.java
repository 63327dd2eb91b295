// Stand-in for Huawei HMS 2.x sign-in and pay (com.huawei.hms), an outside sign-in and billing
// service that is not on this device: pay answers unpaid: every pay request comes back with status
// SERVICE_UNAVAILABLE, and no pay result is ever found in an Intent.
package com.huawei.hms.support.api.pay;

import android.content.Intent;

import com.huawei.hms.api.Api;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.pay.PayReq;

public class HuaweiPay {

	public static final Api<Void> PAY_API = new Api<Void>();

	public static class HuaweiPayApi {

		public static PendingResult<PayResult> pay(HuaweiApiClient client, PayReq req) {
			return new PendingResult<PayResult>(new PayResult(new Status(Status.SERVICE_UNAVAILABLE)));
		}

		public static PayResultInfo getPayResultInfoFromIntent(Intent data) {
			return null;
		}
	}
}
