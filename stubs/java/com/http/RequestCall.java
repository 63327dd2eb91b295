// Stand-in for the call object of the maker's OkHttp wrapper (okhttputils-shaped fork): runs the
// built request off the main thread and delivers the parsed result on the main thread (an HTTP
// error status goes to getErrorCode, then onError).
package com.http;

import com.http.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Replies with an error status post getErrorCode, then throw an IOException so that fail also
 * posts onError and onAfter; every main-thread post rechecks cancellation, so a call cancelled
 * after its result was queued still delivers nothing.
 */
public class RequestCall {

	private final Request request;
	private final int id;

	public RequestCall(Request request, int id) {
		this.request = request;
		this.id = id;
	}

	public <T> void execute(final Callback<T> callback) {
		final HttpClient client = HttpClient.getInstance();
		client.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				fail(client, call, e, callback);
			}

			@Override
			public void onResponse(final Call call, Response response) {
				try {
					if (call.isCanceled()) {
						return;
					}
					if (!response.isSuccessful()) {
						final int code = response.code();
						final String body = response.body().string();
						client.getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								if (!call.isCanceled()) {
									callback.getErrorCode(code, body);
								}
							}
						});
						throw new IOException("HTTP " + code + " " + request.url());
					}
					final T result = callback.parseNetworkResponse(response, id);
					client.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							if (call.isCanceled()) {
								return;
							}
							callback.onResponse(result, id);
							callback.onAfter(id);
						}
					});
				} catch (Exception e) {
					fail(client, call, e, callback);
				} finally {
					response.close();
				}
			}
		});
	}

	private void fail(HttpClient client, final Call call, final Exception e, final Callback<?> callback) {
		if (call.isCanceled()) {
			return;
		}
		client.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				if (call.isCanceled()) {
					return;
				}
				callback.onError(call, e, id);
				callback.onAfter(id);
			}
		});
	}
}
