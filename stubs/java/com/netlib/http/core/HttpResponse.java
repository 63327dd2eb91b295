// Stand-in for the maker's request-queue library (non-public; in the code under com.netlib.*,
// com.network.http.*, com.netkit.*, com.d.a.a.* and other spellings): a response. The queue
// fills body and code (0 = a reply was received; else the HTTP status, or -1 when none came)
// and message; RequestCallback.parseResponse returns one whose data reaches onSuccess.
package com.netlib.http.core;

public class HttpResponse {

	private int code;
	String message;
	private String body;
	private Object data;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
