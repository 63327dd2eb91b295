// Stand-in for the QQ sign-in SDK bundled with Umeng (com.umeng.qq.tencent), an outside sign-in
// service: the error a failed sign-in reports.
package com.umeng.qq.tencent;

public class UiError {

	public int errorCode;
	public String errorMessage;
	public String errorDetail;

	public UiError(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}
}
