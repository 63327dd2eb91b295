// Part of the stand-in for the app's backend (see ApiServer): the server's data, loaded from
// stubs/server/data.json into memory at start. Handlers read and change it; later requests see
// the changes. Tables are JSON arrays of objects under the root ("users", "comics", ...).
package cn.qualelor.cartoon.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public final class Store {

	/** An SMS code sent to a number; verified once checked, used up by the step it allows. */
	private static final class Sms {
		final String code;
		final long time;
		boolean verified;

		Sms(String code, long time) {
			this.code = code;
			this.time = time;
		}
	}

	private static final long SMS_VALID_SECONDS = 600;

	private final JsonObject root;
	private final Map<String, Sms> sms = new HashMap<String, Sms>();
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();

	Store(File file) throws IOException {
		Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try {
			root = new JsonParser().parse(in).getAsJsonObject();
		} finally {
			in.close();
		}
	}

	public JsonObject config() {
		return root.getAsJsonObject("config");
	}

	/** A table; created empty when the data file has none. */
	public synchronized JsonArray table(String name) {
		if (!root.has(name)) {
			root.add(name, new JsonArray());
		}
		return root.getAsJsonArray(name);
	}

	/** The first row whose field equals the value, or null. */
	public synchronized JsonObject find(String table, String field, String value) {
		for (JsonElement e : table(table)) {
			JsonObject row = e.getAsJsonObject();
			if (row.has(field) && !row.get(field).isJsonNull() && row.get(field).getAsString().equals(value)) {
				return row;
			}
		}
		return null;
	}

	public JsonObject find(String table, String field, int value) {
		return find(table, field, String.valueOf(value));
	}

	/** Number of rows whose field equals the value. */
	public synchronized int count(String table, String field, int value) {
		int n = 0;
		for (JsonElement e : table(table)) {
			JsonObject row = e.getAsJsonObject();
			if (row.has(field) && row.get(field).getAsInt() == value) {
				n++;
			}
		}
		return n;
	}

	/** One more than the largest id in the table. */
	public synchronized int nextId(String table, String field) {
		int max = 0;
		for (JsonElement e : table(table)) {
			max = Math.max(max, e.getAsJsonObject().get(field).getAsInt());
		}
		return max + 1;
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public static String str(JsonObject row, String field) {
		JsonElement e = row.get(field);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	public static int num(JsonObject row, String field) {
		JsonElement e = row.get(field);
		return e == null || e.isJsonNull() ? 0 : e.getAsInt();
	}

	synchronized void putSms(String mobile, String code) {
		sms.put(mobile, new Sms(code, now()));
	}

	synchronized String smsCode(String mobile) {
		Sms s = sms.get(mobile);
		return s == null ? null : s.code;
	}

	/** Checks the code sent to this number (still valid) and marks the number verified. */
	synchronized boolean checkSms(String mobile, String code) {
		Sms s = sms.get(mobile);
		if (s == null || now() - s.time > SMS_VALID_SECONDS || !s.code.equals(code)) {
			return false;
		}
		s.verified = true;
		return true;
	}

	/** True when the number was verified by checkSms; the code is used up either way. */
	synchronized boolean takeVerified(String mobile) {
		Sms s = sms.remove(mobile);
		return s != null && s.verified;
	}

	synchronized void putUpload(String path, byte[] data) {
		uploads.put(path, data);
	}

	synchronized byte[] upload(String path) {
		return uploads.get(path);
	}
}
