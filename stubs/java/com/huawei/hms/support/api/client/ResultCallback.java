// Stand-in for Huawei HMS 2.x sign-in and pay (com.huawei.hms), an outside sign-in and billing
// service that is not on this device: the callback a pending result is delivered to.
package com.huawei.hms.support.api.client;

public interface ResultCallback<R> {

	void onResult(R result);
}
