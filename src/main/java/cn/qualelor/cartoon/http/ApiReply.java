/*
 * Wraps a parsed {code, msg, data} body as an HttpResponse whose data is the reply itself. A
 * missing or null code becomes -1, which ApiCall treats as not successful.
 */
package cn.qualelor.cartoon.http;

import com.netlib.http.core.HttpResponse;

import org.json.JSONObject;

/**
 * 服务器的一次应答：{code, msg, data}
 */
class ApiReply extends HttpResponse {

	final JSONObject json;
	private final String msg;
	Object bean;

	ApiReply(String body, JSONObject json) {
		this.json = json;
		this.msg = json.optString("msg", "");
		setBody(body);
		setCode(json.has("code") && !json.isNull("code") ? json.optInt("code", -1) : -1);
		setData(this);
	}

	@Override
	public String getMessage() {
		return msg;
	}

	/**
	 * data 字段原文；没有时为 null
	 */
	String dataText() {
		// A missing key also gives null, because isNull is true for absent keys.
		return json.isNull("data") ? null : json.opt("data").toString();
	}
}
