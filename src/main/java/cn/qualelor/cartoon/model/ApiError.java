/*
 * Holds an error code and message; getCode and getErrorCode return the same field.
 */
package cn.qualelor.cartoon.model;

/**
 * 接口返回的错误信息
 */
public class ApiError {

	private int code;
	private String msg;

	/**
	 * Leaves code 0 and msg null.
	 */
	public ApiError() {
	}

	public ApiError(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public int getCode() {
		return code;
	}

	public int getErrorCode() {
		return code;
	}

	public String getErrorMsg() {
		return msg;
	}
}
