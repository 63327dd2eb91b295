// Stand-in for Huawei HMS 2.x sign-in and pay (com.huawei.hms), an outside sign-in and billing
// service that is not on this device: the result of a sign-out.
package com.huawei.hms.support.api.hwid;

public class SignOutResult {
}
