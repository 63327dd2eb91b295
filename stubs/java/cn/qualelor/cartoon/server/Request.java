// Part of the stand-in for the app's backend (see ApiServer): one request's parameters, from the
// query string and from a form or multipart body.
package cn.qualelor.cartoon.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public final class Request {

	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final Map<String, String> params = new HashMap<String, String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private com.sun.net.httpserver.Headers headers;

	static Request read(HttpExchange exchange) throws IOException {
		Request r = new Request();
		r.headers = exchange.getRequestHeaders();
		r.parseQuery(exchange.getRequestURI().getRawQuery());
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (body.length > 0) {
			if (type != null && type.startsWith("multipart/form-data")) {
				r.parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
			} else {
				r.parseQuery(new String(body, UTF8));
			}
		}
		return r;
	}

	/** A request made here: the query string's parameters and more (a storage upload callback). */
	static Request of(String query, Map<String, String> more) throws IOException {
		Request r = new Request();
		r.parseQuery(query);
		r.params.putAll(more);
		return r;
	}

	public boolean has(String name) {
		String v = params.get(name);
		return v != null && v.length() > 0;
	}

	/** The first of these parameters that is present, or "" (callers use several names). */
	public String str(String... names) {
		for (String name : names) {
			if (has(name)) {
				return params.get(name);
			}
		}
		return "";
	}

	/** The first of these parameters as an int, or 0 when absent or not a number. */
	public int num(String... names) {
		try {
			return Integer.parseInt(str(names).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A request header, URL-decoded (the app sends long texts such as a report's content this way), or "". */
	public String header(String name) throws IOException {
		String v = headers == null ? null : headers.getFirst(name);
		return v == null ? "" : URLDecoder.decode(v, "UTF-8");
	}

	public byte[] file(String name) {
		return files.get(name);
	}

	private void parseQuery(String query) throws IOException {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			params.put(key, value);
		}
	}

	private void parseMultipart(byte[] body, String boundary) {
		String text = new String(body, LATIN1);
		for (String part : text.split("--" + boundary)) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0) {
				continue;
			}
			String head = part.substring(0, headEnd);
			String content = part.substring(headEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			String name = attribute(head, "name");
			if (name == null) {
				continue;
			}
			if (attribute(head, "filename") != null) {
				files.put(name, content.getBytes(LATIN1));
			} else {
				params.put(name, new String(content.getBytes(LATIN1), UTF8));
			}
		}
	}

	private static String attribute(String head, String key) {
		int i = head.indexOf(" " + key + "=\"");
		if (i < 0) {
			i = head.indexOf(";" + key + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int start = i + key.length() + 3;
		return head.substring(start, head.indexOf('"', start));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buf.write(chunk, 0, n);
		}
		return buf.toByteArray();
	}
}
