// Stand-in for Huawei HMS 2.x sign-in and pay (com.huawei.hms), an outside sign-in and billing
// service that is not on this device: the sign-in options.
package com.huawei.hms.support.api.hwid;

public class HuaweiIdSignInOptions {

	public static final HuaweiIdSignInOptions DEFAULT_SIGN_IN = new HuaweiIdSignInOptions();

	public static class Builder {

		public Builder(HuaweiIdSignInOptions options) {
		}

		public HuaweiIdSignInOptions build() {
			return new HuaweiIdSignInOptions();
		}
	}
}
