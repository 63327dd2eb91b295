/*
 * Exception that keeps an API error code and message in its own fields rather than in Throwable's
 * message. getMessage is overridden to return that field, as are getErrorMessage, getErrorMsg and
 * getDescription. jsonError wraps a JSON parse failure under code ApiResponse2.STATUS_NONE.
 */
package cn.qualelor.cartoon.api2;

import org.json.JSONException;

/**
 * 接口返回的错误：非0的code及其msg
 */
public class RequestError extends Exception {

	private int code;
	private String message;

	public RequestError() {
	}

	public static RequestError jsonError(JSONException e) {
		RequestError error = new RequestError();
		error.setCode(ApiResponse2.STATUS_NONE);
		error.setMessage(e.getMessage());
		return error;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getErrorCode() {
		return code;
	}

	public String getErrorMessage() {
		return message;
	}

	public String getErrorMsg() {
		return message;
	}

	public String getDescription() {
		return message;
	}
}
