// Part of the stand-in for the app's backend (see ApiServer): the {code, msg, data} envelope.
// Codes used: 0 ok, 1 failed, 2 not found, 3 refused (wrong password, sign-in service), 6 bad
// parameter, 10 already exists, 12 wrong SMS code, 16 too soon.
package cn.qualelor.cartoon.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class Reply {

	/** Thrown by a handler to answer with a non-zero code. */
	public static final class Refusal extends RuntimeException {
		final int code;

		public Refusal(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private Reply() {
	}

	public static JsonObject ok(JsonElement data) {
		return envelope(0, "成功", data);
	}

	public static JsonObject ok() {
		return ok(new JsonObject());
	}

	public static JsonObject fail(int code, String msg) {
		return envelope(code, msg, new JsonObject());
	}

	private static JsonObject envelope(int code, String msg, JsonElement data) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		o.addProperty("msg", msg);
		o.add("data", data);
		return o;
	}
}
