// Stand-in for the JSON callback of the maker's OkHttp wrapper (okhttputils-shaped fork). With a
// Class/Type it reads the {code, msg, data} envelope and hands over data parsed by Gson; a
// non-zero code becomes onError, and the server's msg is shown as a toast. Without a type it
// hands over the body as a String.
package com.http.callback;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

public abstract class JsonResponseCallback<T> extends Callback<T> {

	/** A response whose envelope code is not 0. */
	public static class CodeException extends Exception {
		public final int code;

		public CodeException(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private final Context context;
	private final Type type;
	private final boolean reportCode;

	public JsonResponseCallback(Context context) {
		this(context, (Type) null, false);
	}

	public JsonResponseCallback(Context context, Type type) {
		this(context, type, false);
	}

	/** With reportCode set, a non-zero code is also passed to onCode. */
	public JsonResponseCallback(Context context, Type type, boolean reportCode) {
		this.context = context;
		this.type = type;
		this.reportCode = reportCode;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T parseNetworkResponse(Response response, int id) throws Exception {
		String body = response.body().string();
		if (type == null) {
			return (T) body;
		}
		JsonObject envelope = new JsonParser().parse(body).getAsJsonObject();
		JsonElement code = envelope.get("code");
		int c = code == null || code.isJsonNull() ? -1 : code.getAsInt();
		if (c != 0) {
			JsonElement msg = envelope.get("msg");
			throw new CodeException(c, msg == null || msg.isJsonNull() ? "" : msg.getAsString());
		}
		return new Gson().fromJson(envelope.get("data"), type);
	}

	@Override
	public void onError(Call call, Exception e, int id) {
		if (e instanceof CodeException) {
			if (context != null && !TextUtils.isEmpty(e.getMessage())) {
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			if (reportCode) {
				onCode(((CodeException) e).code, id);
			}
		}
	}

	/** A non-zero envelope code, for callbacks made with reportCode. */
	public void onCode(int code, int id) {
	}
}
