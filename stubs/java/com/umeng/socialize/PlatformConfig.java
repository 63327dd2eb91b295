// Stand-in for the Umeng share SDK (com.umeng.socialize), an outside social service: the platform
// keys are accepted and not used, since nothing is shared.
package com.umeng.socialize;

public class PlatformConfig {

	public static void setWeixin(String appId, String appSecret) {
	}

	public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
	}

	public static void setQQZone(String appId, String appKey) {
	}
}
