// Stand-in for Huawei HMS 2.x sign-in and pay (com.huawei.hms), an outside sign-in and billing
// service that is not on this device: the Huawei ID sign-in API.
package com.huawei.hms.support.api.hwid;

import com.huawei.hms.api.Api;

public class HuaweiId {

	public static final Api<HuaweiIdSignInOptions> SIGN_IN_API = new Api<HuaweiIdSignInOptions>();
}
