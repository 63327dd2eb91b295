// Stand-in for Huawei HMS 2.x sign-in and pay (com.huawei.hms), an outside sign-in and billing
// service that is not on this device: a signed-in Huawei ID. The stand-in signs nobody in, so none is ever made.
package com.huawei.hms.support.api.hwid;

public class SignInHuaweiId {

	private String openId;
	private String displayName;
	private String uid;
	private String accessToken;
	private String photoUrl;

	public String getOpenId() {
		return openId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getUid() {
		return uid;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}
}
