/*
 * Reads a server JSON reply in a code/msg envelope into an ApiResponse2 carrying a status code and
 * message. parse has a ResponseHolder create a fresh response and turn the string into a
 * JSONObject. It then copies "code" and "msg" into the response and returns the holder, which
 * exposes the JSONObject (for "data") and the response. A missing or null code becomes -1
 * (STATUS_NONE), so isSuccess holds only when the server sent 0. JSON that cannot be parsed, or a
 * code that is not an int, surfaces as ApiException.parseError.
 */
package cn.qualelor.cartoon.api2;

import android.util.Log;

import cn.qualelor.cartoon.ApiException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * server api json
 */
public class ApiResponse2 {
	public static final int STATUS_NONE = -1;
	public static final int CODE_OK = 0;
	public static final int CODE_ERROR = 1;
	public static final int CODE_NOT_FOUND = 2;
	public static final int CODE_FORBIDDEN = 3;
	public static final int CODE_TIMEOUT = 4;
	public static final int CODE_SERVER_ERROR = 5;
	public static final int CODE_PARAM_ERROR = 6;
	public static final int CODE_OFFLINE = 7;
	public static final String KEY_MSG = "msg";
	public static final String KEY_CODE = "code";
	public static final String KEY_DATA = "data";
	/**
	 * Defaults to 0 (CODE_OK) on a new instance, but parse always overwrites it.
	 */
	int code;
	/**
	 * Stays "unknown" when the reply has no msg or a null msg.
	 */
	private String message = "unknown";

	public String getMessage() {
		return message;
	}

	public void setMessage(String errorMessage) {
		this.message = errorMessage;
	}

	public boolean isSuccess() {
		return code == CODE_OK;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public RequestError toResponseBean() {
		RequestError error = new RequestError();
		error.setCode(code);
		error.setMessage(message);
		return error;
	}

	/**
	 * A null string gives a holder with a null JSONObject, code -1 and message "unknown", and no
	 * exception is thrown.
	 */
	public static ResponseHolder parse(String json) throws ApiException {

		ResponseHolder holder = new ResponseHolder();
		holder.parse(json);
		ApiResponse2 response = holder.getResponse();
		try {
			JSONObject jsonObj = holder.getJson();
			int code = -1;
			if (jsonObj != null && !jsonObj.isNull(KEY_CODE)) {

				code = jsonObj.getInt(KEY_CODE);
			}
			response.setCode(code);
			Log.d("json", "code:" + code);
			if (jsonObj != null && !jsonObj.isNull(KEY_MSG)) {
				String message = jsonObj.getString(KEY_MSG);
				response.setMessage(message);
				Log.d("json", "msg:" + message);
			}

			return holder;
		} catch (JSONException e) {
			Log.e("json", json);
			e.printStackTrace();
			throw ApiException.parseError(e);
		}
	}

	/**
	 * getResponse and getJson return null until parse has run, and again after reset.
	 */
	public static class ResponseHolder {
		private JSONObject json;

		private ApiResponse2 response;

		/**
		 * Each call installs a new response object. A null string leaves any JSONObject from an
		 * earlier parse in place, and only reset clears it.
		 */
		public void parse(String jsonString) throws ApiException {
			createResponse();
			parseJson(jsonString);

		}

		public void reset() {
			response = null;
			json = null;
		}

		private ApiResponse2 createResponse() {

			response = new ApiResponse2();
			return getResponse();
		}

		public ApiResponse2 getResponse() {
			return response;
		}

		private JSONObject parseJson(String jsonString) throws ApiException {

			try {
				if (jsonString != null) {
					json = new JSONObject(jsonString);
				}

			} catch (JSONException e) {
				throw ApiException.parseError(e);
			}

			return getJson();
		}

		public JSONObject getJson() {
			return json;
		}

	}

}
