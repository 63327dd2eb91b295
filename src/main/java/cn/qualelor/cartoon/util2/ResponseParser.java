/*
 * Reads API responses shaped as a JSON object with code and msg. parseCode returns the code and
 * can toast msg on failure, each alias below it passes showMsg true, and parseMap copies the
 * top-level fields into a HashMap.
 */
package cn.qualelor.cartoon.util2;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 解析接口返回的 {code, msg, data}: 取出 code, 失败时提示 msg。
 */
public class ResponseParser {

	/** 返回 code(解析失败为 -1); code 不为 0 且 showMsg 时提示 msg */
	public static int parseCode(String response, Context context, boolean showMsg) {
		// -1 stands for a response that can't be parsed or has no code.
		int code = -1;
		String msg = null;
		try {
			JSONObject json = new JSONObject(response);
			// optInt also accepts a numeric string, so "code":"0" yields 0.
			code = json.optInt("code", -1);
			// optString gives "" when msg is absent, and an empty msg shows no toast.
			msg = json.optString("msg");
		} catch (JSONException | NullPointerException e) {
			msg = "数据解析失败";
		}
		// Code 0 never toasts, and with showMsg false or a null context nothing shows either.
		if (code != 0 && showMsg && context != null && !TextUtils.isEmpty(msg)) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
		return code;
	}

	/**
	 * Same as parseCode with showMsg true; the next five methods do the same.
	 */
	public static int parseCode(String response, Context context) {
		return parseCode(response, context, true);
	}

	public static int parseErrorCode(String response, Context context) {
		return parseCode(response, context, true);
	}

	public static int checkResult(String response, Context context) {
		return parseCode(response, context, true);
	}

	public static int getResultCode(String response, Context context) {
		return parseCode(response, context, true);
	}

	public static int parseResultCode(String response, Context context) {
		return parseCode(response, context, true);
	}

	public static int getCode(String response, Context context) {
		return parseCode(response, context, true);
	}

	/** 顶层字段转成 Map(数值保持 Integer/Long/Double, 对象与数组为文本) */
	public static HashMap<String, Object> parseMap(String response) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject json = new JSONObject(response);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = json.get(key);
				// Numbers, strings and booleans keep their JSON type; nested objects, arrays and
				// JSON null become text, so JSON null is stored as the string "null".
				map.put(key, value instanceof JSONObject || value instanceof JSONArray || value == JSONObject.NULL ? String.valueOf(value) : value);
			}
		} catch (JSONException | NullPointerException e) {
			// 返回已取到的部分
		}
		return map;
	}
}
