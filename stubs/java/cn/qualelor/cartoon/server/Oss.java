// Part of the stand-in for the app's backend (see ApiServer): the object storage the app uploads
// pictures to with the OSS client. Its endpoints are httpS://127.0.0.1:port: the client refuses
// an "https" endpoint with an IP host (under Robolectric a host name counts as one too), but it
// compares the scheme case-sensitively; the upload is still TLS, checked against the server's
// certificate. For an IP endpoint the client uses path style: PUT /bucket/object. The object
// is kept and served under /img/bucket/object. An upload callback
// (header x-oss-callback: base64 JSON callbackUrl/callbackBody, variables in x-oss-callback-var)
// is run against the handler of the callback URL with the body's fields, and its reply is the
// body the client gets, as the storage service does.
package cn.qualelor.cartoon.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Oss {

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	private Oss() {
	}

	static void put(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath().substring(1);
		byte[] data = readAll(exchange.getRequestBody());
		synchronized (ApiServer.class) {
			ApiServer.store().putUpload(path, data);
		}
		String etag = hex(MessageDigest.getInstance("MD5").digest(data));
		byte[] body = new byte[0];
		String callback = exchange.getRequestHeaders().getFirst("x-oss-callback");
		if (callback != null) {
			Map<String, String> values = new HashMap<String, String>();
			int slash = path.indexOf('/');
			values.put("bucket", slash < 0 ? path : path.substring(0, slash));
			values.put("object", slash < 0 ? "" : path.substring(slash + 1));
			values.put("etag", etag);
			values.put("size", String.valueOf(data.length));
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			values.put("mimeType", type == null ? "" : type);
			values.put("format", type == null ? "" : type.substring(type.indexOf('/') + 1));
			String vars = exchange.getRequestHeaders().getFirst("x-oss-callback-var");
			if (vars != null) {
				for (Entry<String, JsonElement> e : json(vars).entrySet()) {
					values.put(e.getKey(), e.getValue().getAsString());
				}
			}
			JsonObject spec = json(callback);
			Matcher m = VARIABLE.matcher(spec.get("callbackBody").getAsString());
			StringBuffer filled = new StringBuffer();
			while (m.find()) {
				String value = values.containsKey(m.group(1)) ? values.get(m.group(1)) : "";
				m.appendReplacement(filled, Matcher.quoteReplacement(new Gson().toJson(value)));
			}
			m.appendTail(filled);
			Map<String, String> fields = new HashMap<String, String>();
			for (Entry<String, JsonElement> e : new JsonParser().parse(filled.toString()).getAsJsonObject().entrySet()) {
				fields.put(e.getKey(), e.getValue().getAsString());
			}
			URI url = new URI(spec.get("callbackUrl").getAsString());
			JsonObject reply = ApiServer.dispatch(Request.of(url.getRawQuery(), fields), url.getPath());
			body = new Gson().toJson(reply).getBytes("UTF-8");
		}
		exchange.getResponseHeaders().set("ETag", "\"" + etag.toUpperCase() + "\"");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static JsonObject json(String base64) throws Exception {
		return new JsonParser().parse(new String(Base64.getDecoder().decode(base64.trim()), "UTF-8")).getAsJsonObject();
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buf.write(chunk, 0, n);
		}
		return buf.toByteArray();
	}
}
