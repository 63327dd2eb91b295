// Stand-in for the maker's request-queue library (non-public; in the code under com.netlib.*,
// com.network.http.*, com.netkit.*, com.d.a.a.* and other spellings): the queue. A new queue
// runs: add() sends the request over HttpURLConnection on a worker thread and calls back on the
// main thread (see RequestCallback). stop() holds later requests back until start();
// cancelAll() drops the waiting ones and silences those under way.
package com.netlib.http.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RequestQueue {

	private static final ExecutorService WORKERS = Executors.newFixedThreadPool(4, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "RequestQueue");
			t.setDaemon(true);
			return t;
		}
	});

	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<Request> waiting = new ArrayList<Request>();
	private final List<Request> running = new ArrayList<Request>();
	private boolean stopped;

	public RequestQueue(Context context) {
	}

	public synchronized void add(RequestBuilder builder, RequestCallback callback) {
		Request request = new Request(builder, callback);
		if (stopped) {
			waiting.add(request);
		} else {
			dispatch(request);
		}
	}

	public synchronized void start() {
		stopped = false;
		for (Request request : waiting) {
			dispatch(request);
		}
		waiting.clear();
	}

	public synchronized void cancelAll() {
		for (Request request : running) {
			request.cancelled = true;
		}
		running.clear();
		waiting.clear();
	}

	public synchronized void stop() {
		stopped = true;
	}

	private void dispatch(final Request request) {
		running.add(request);
		main.post(new Runnable() {
			@Override
			public void run() {
				if (request.cancelled) {
					return;
				}
				request.callback.onStart(request.info);
				WORKERS.execute(request);
			}
		});
	}

	private synchronized void done(Request request) {
		running.remove(request);
	}

	private final class Request implements Runnable {

		final RequestBuilder builder;
		final RequestCallback callback;
		final RequestError info = new RequestError();
		volatile boolean cancelled;

		Request(RequestBuilder builder, RequestCallback callback) {
			this.builder = builder;
			this.callback = callback;
		}

		@Override
		public void run() {
			final HttpResponse response = new HttpResponse();
			try {
				fetch(response);
			} catch (IOException e) {
				response.setCode(-1);
				response.message = String.valueOf(e);
			}
			main.post(new Runnable() {
				@Override
				public void run() {
					done(Request.this);
					if (!cancelled) {
						deliver(response);
					}
				}
			});
		}

		private void fetch(HttpResponse response) throws IOException {
			String query = encode(builder.params);
			boolean post = builder.post;
			String url = builder.url;
			if (!post && query.length() > 0) {
				url += (url.indexOf('?') < 0 ? "?" : "&") + query;
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				if (post) {
					conn.setDoOutput(true);
					if (builder.multipart) {
						String boundary = "----RequestQueue" + System.nanoTime();
						conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
						writeMultipart(conn.getOutputStream(), boundary, builder.params);
					} else {
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream out = conn.getOutputStream();
						out.write(query.getBytes("UTF-8"));
						out.close();
					}
				}
				int status = conn.getResponseCode();
				boolean ok = status >= 200 && status < 300;
				InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
				response.setBody(in == null ? "" : new String(readAll(in), "UTF-8"));
				response.setCode(ok ? 0 : status);
				response.message = ok ? "" : status + " " + conn.getResponseMessage();
			} finally {
				conn.disconnect();
			}
		}

		private void deliver(HttpResponse response) {
			boolean success = false;
			if (response.getCode() != 0) {
				info.errorMsg = response.getMessage();
				callback.onFailure(response, info);
			} else {
				HttpResponse result = null;
				boolean parsed = false;
				try {
					result = callback.parseResponse(response.getBody(), response);
					parsed = true;
				} catch (Exception e) {
					response.message = String.valueOf(e);
					info.errorMsg = response.getMessage();
					callback.onError(response, info);
				}
				if (parsed && result != null) {
					if (result.getCode() == 0) {
						success = true;
						callback.onSuccess(result.getData(), info);
					} else {
						info.errorMsg = result.getMessage();
						callback.onFailure(result, info);
					}
				} else if (parsed) {
					success = true;
				}
			}
			callback.onFinish(success, info);
		}
	}

	private static String encode(Map<String, Object> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
		}
		return sb.toString();
	}

	private static void writeMultipart(OutputStream out, String boundary, Map<String, Object> params)
			throws IOException {
		for (Map.Entry<String, Object> e : params.entrySet()) {
			StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append(e.getKey()).append('"');
			Object value = e.getValue();
			if (value instanceof File) {
				File file = (File) value;
				String type = URLConnection.guessContentTypeFromName(file.getName());
				head.append("; filename=\"").append(file.getName()).append("\"\r\n")
						.append("Content-Type: ").append(type != null ? type : "application/octet-stream");
				out.write((head + "\r\n\r\n").getBytes("UTF-8"));
				InputStream in = new FileInputStream(file);
				try {
					out.write(readAll(in));
				} finally {
					in.close();
				}
			} else {
				out.write((head + "\r\n\r\n" + value).getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buf.write(chunk, 0, n);
		}
		in.close();
		return buf.toByteArray();
	}
}
