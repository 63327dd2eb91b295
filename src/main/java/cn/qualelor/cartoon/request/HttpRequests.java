/*
 * Provides blocking HTTP calls over HttpURLConnection. Every public entry goes through send and
 * exchange, which open the connection, write an optional form or multipart body, check the status
 * and read the UTF-8 text, or through downloadBitmap for images. The cookie is kept in a static
 * field under the class lock. It is loaded lazily from the preference when an AppContext is given
 * and replaced by the first Set-Cookie of a successful response. IOExceptions are converted into
 * network ApiExceptions.
 */
package cn.qualelor.cartoon.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.TimedBitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * 同步的HTTP请求（在后台线程调用）。请求带上保存在偏好 "cookie" 中的 cookie，
 * 应答的 Set-Cookie 存回该偏好。连接失败或HTTP状态不是2xx时抛出网络错误 ApiException。
 */
public class HttpRequests {

	private static final String PREF_COOKIE = "cookie";
	/**
	 * The same limit applies to connecting and to each read.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * 偏好中 cookie 的内存副本；null 表示需要重新读取
	 */
	private static String cookie;

	public static String get(String url) throws ApiException {
		return send(url, null, null, false, null);
	}

	public static String post(String url, Map<String, ?> params, Map<String, File> files,
			AppContext appContext) throws ApiException {
		// Multipart is used only when at least one file is given; a null or empty file map sends a
		// form-encoded body.
		return send(url, params, files, files != null && !files.isEmpty(), appContext);
	}

	public static String request(String url, Map<String, ?> params, Map<String, File> files,
			AppContext appContext) throws ApiException {
		// Behaves exactly like post.
		return post(url, params, files, appContext);
	}

	public static String postMultipart(String url, Map<String, ?> params, Map<String, File> files,
			AppContext appContext) throws ApiException {
		return send(url, params, files, true, appContext);
	}

	/**
	 * 下载图片；应答不是图片时返回 null
	 */
	public static TimedBitmap downloadBitmap(String url) throws ApiException {
		// A non-200 status or a body that does not decode gives null, while connection and read
		// failures become network ApiExceptions. No AppContext is passed, so only an already
		// cached cookie is sent and nothing is stored.
		try {
			HttpURLConnection conn = open(url, null);
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
				return bitmap == null ? null : new TimedBitmap(bitmap, System.currentTimeMillis());
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			throw ApiException.networkError(e);
		}
	}

	/**
	 * 登录后重新读取 cookie
	 */
	public static synchronized void reset() {
		// reset and clearCache both only drop the in-memory copy. The preference stays, so the
		// next call that has an AppContext reloads it.
		cookie = null;
	}

	/**
	 * 注销时丢弃 cookie 副本
	 */
	public static synchronized void clearCache() {
		cookie = null;
	}

	static String fetch(String url, AppContext appContext) throws ApiException {
		// With no params and no files, exchange writes no body.
		return send(url, null, null, false, appContext);
	}

	private static String send(String url, Map<String, ?> params, Map<String, File> files,
			boolean multipart, AppContext appContext) throws ApiException {
		try {
			return exchange(url, params, files, multipart, appContext);
		} catch (IOException e) {
			throw ApiException.networkError(e);
		}
	}

	private static String exchange(String url, Map<String, ?> params, Map<String, File> files,
			boolean multipart, AppContext appContext) throws IOException {
		HttpURLConnection conn = open(url, appContext);
		try {
			// A body is written whenever either map is non-null, so an empty params map still
			// sends an output body, which is empty.
			if (params != null || files != null) {
				conn.setDoOutput(true);
				OutputStream out;
				if (multipart) {
					// The nanoTime suffix makes the boundary differ from one request to the next.
					String boundary = "----HttpRequests" + System.nanoTime();
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					out = conn.getOutputStream();
					writeMultipart(out, boundary, params, files);
				} else {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					out = conn.getOutputStream();
					out.write(encode(params).getBytes("UTF-8"));
				}
				out.close();
			}
			int status = conn.getResponseCode();
			// Non-2xx statuses throw before saveCookie, so cookies from error responses are never
			// stored.
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP " + status + " " + url);
			}
			saveCookie(conn, appContext);
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static HttpURLConnection open(String url, AppContext appContext) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		String value = cookie(appContext);
		// An empty or missing cookie sends no Cookie header.
		if (value != null && value.length() > 0) {
			conn.setRequestProperty("Cookie", value);
		}
		return conn;
	}

	private static synchronized String cookie(AppContext appContext) {
		// Without an AppContext the cached copy is returned as is, which may be null.
		if (cookie == null && appContext != null) {
			cookie = appContext.getPreference(PREF_COOKIE);
		}
		return cookie;
	}

	private static synchronized void saveCookie(HttpURLConnection conn, AppContext appContext) {
		List<String> values = conn.getHeaderFields().get("Set-Cookie");
		// Calls without an AppContext, such as get(), never update the cookie.
		if (values == null || values.isEmpty() || appContext == null) {
			return;
		}
		// Only the first Set-Cookie is kept, cut at its first semicolon: "sid=abc; Path=/" becomes
		// "sid=abc". This value replaces the stored preference.
		String value = values.get(0);
		int end = value.indexOf(';');
		cookie = end >= 0 ? value.substring(0, end) : value;
		appContext.putPreference(PREF_COOKIE, cookie);
	}

	private static String encode(Map<String, ?> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, ?> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Keys and values are UTF-8 form-encoded in the map's iteration order, so {a=1,
				// b=x y} gives a=1&b=x+y; a null value becomes the text null.
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static void writeMultipart(OutputStream out, String boundary, Map<String, ?> params,
			Map<String, File> files) throws IOException {
		if (params != null) {
			for (Map.Entry<String, ?> e : params.entrySet()) {
				// Each value is written through string concatenation, so a null value is sent as
				// the text null.
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
			}
		}
		if (files != null) {
			for (Map.Entry<String, File> e : files.entrySet()) {
				File file = e.getValue();
				// The content type is guessed from the file name, with application/octet-stream as
				// the fallback.
				String type = URLConnection.guessContentTypeFromName(file.getName());
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: "
						+ (type != null ? type : "application/octet-stream") + "\r\n\r\n").getBytes("UTF-8"));
				// The whole file is read into memory before it is written, and readAll closes the
				// file stream.
				out.write(readAll(new FileInputStream(file)));
				out.write("\r\n".getBytes("UTF-8"));
			}
		}
		// The closing boundary has the trailing two dashes that end the multipart body.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buf.write(chunk, 0, n);
			}
			return buf.toByteArray();
		} finally {
			// The stream is closed even when reading fails.
			in.close();
		}
	}
}
