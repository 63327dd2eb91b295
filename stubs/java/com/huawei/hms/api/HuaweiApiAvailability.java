// Stand-in for Huawei HMS 2.x sign-in and pay (com.huawei.hms), an outside sign-in and billing
// service that is not on this device: no connection error can be resolved by the user, since there is no HMS to install or update.
package com.huawei.hms.api;

import android.app.Activity;

public class HuaweiApiAvailability {

	private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

	public static HuaweiApiAvailability getInstance() {
		return INSTANCE;
	}

	public boolean isUserResolvableError(int errorCode) {
		return false;
	}

	public boolean resolveError(Activity activity, int errorCode, int requestCode) {
		return false;
	}
}
