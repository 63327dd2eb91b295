/*
 * Wraps a failure in one of three categories and turns it into a short toast message.
 * fromThrowable does the classifying: an existing ApiException passes through unchanged, an
 * IOException becomes a network error, a JSONException becomes a parse error, and anything else
 * falls into the generic case. The other factories either delegate to it or build the chosen
 * category directly.
 */
package cn.qualelor.cartoon;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONException;

import java.io.IOException;

/**
 * 接口请求异常：网络错误、数据解析错误或其他错误
 */
public class ApiException extends Exception {

	private static final int TYPE_NETWORK = 1;
	private static final int TYPE_PARSE = 2;
	private static final int TYPE_OTHER = 3;

	private final int type;

	private ApiException(int type, Throwable cause) {
		super(cause);
		this.type = type;
	}

	public static ApiException networkError(Exception e) {
		return new ApiException(TYPE_NETWORK, e);
	}

	public static ApiException parseError(JSONException e) {
		return new ApiException(TYPE_PARSE, e);
	}

	public static ApiException fromJsonException(JSONException e) {
		return parseError(e);
	}

	public static ApiException fromException(Exception e) {
		return fromThrowable(e);
	}

	public static ApiException wrap(Exception e) {
		return fromThrowable(e);
	}

	public static ApiException fromThrowable(Throwable e) {
		// Returning the same instance keeps the category it was first given, instead of nesting it
		// inside a generic one.
		if (e instanceof ApiException) {
			return (ApiException) e;
		}
		if (e instanceof IOException) {
			return new ApiException(TYPE_NETWORK, e);
		}
		if (e instanceof JSONException) {
			return new ApiException(TYPE_PARSE, e);
		}
		return new ApiException(TYPE_OTHER, e);
	}

	private String getTip() {
		switch (type) {
		case TYPE_NETWORK:
			return "网络连接失败，请检查网络设置";
		case TYPE_PARSE:
			return "数据解析异常";
		// TYPE_OTHER and any unexpected value both give the generic request-failed tip.
		default:
			return "请求失败";
		}
	}

	public void makeToast(Context context) {
		Toast.makeText(context, getTip(), Toast.LENGTH_SHORT).show();
	}

	public void show(Context context) {
		makeToast(context);
	}
}
