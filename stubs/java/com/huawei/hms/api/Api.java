// Stand-in for Huawei HMS 2.x sign-in and pay (com.huawei.hms), an outside sign-in and billing
// service that is not on this device: an API the client is built with.
package com.huawei.hms.api;

public class Api<O> {
}
