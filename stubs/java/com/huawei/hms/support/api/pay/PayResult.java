// Stand-in for Huawei HMS 2.x sign-in and pay (com.huawei.hms), an outside sign-in and billing
// service that is not on this device: the answer to a pay request.
package com.huawei.hms.support.api.pay;

import com.huawei.hms.support.api.client.Status;

public class PayResult {

	private final Status status;

	public PayResult(Status status) {
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}
}
