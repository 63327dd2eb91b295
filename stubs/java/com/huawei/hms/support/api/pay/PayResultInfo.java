// Stand-in for Huawei HMS 2.x sign-in and pay (com.huawei.hms), an outside sign-in and billing
// service that is not on this device: the details of a finished payment. The stand-in never finishes one, so
// none is ever made.
package com.huawei.hms.support.api.pay;

public class PayResultInfo {

	private int returnCode = -1;
	private String errMsg;
	private String orderID;
	private String amount;
	private String time;
	private String userName;
	private String requestId;
	private String sign;

	public int getReturnCode() {
		return returnCode;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public String getOrderID() {
		return orderID;
	}

	public String getAmount() {
		return amount;
	}

	public String getTime() {
		return time;
	}

	public String getUserName() {
		return userName;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getSign() {
		return sign;
	}
}
