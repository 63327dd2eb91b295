/*
 * Lazily created singleton that exposes ApiCall's shared queue. getManager and getInstance are the
 * same call, as are getClient and getRequestQueue. Any Context passed after the first call is
 * ignored.
 */
package cn.qualelor.cartoon.http;

import android.content.Context;

import com.netlib.http.core.RequestQueue;

/**
 * 应用共用的请求队列
 */
public class HttpManager {

	private static HttpManager instance;

	private final RequestQueue queue;

	private HttpManager(Context context) {
		queue = ApiCall.sharedQueue(context);
	}

	public static synchronized HttpManager getInstance(Context context) {
		if (instance == null) {
			instance = new HttpManager(context);
		}
		return instance;
	}

	public static HttpManager getManager(Context context) {
		return getInstance(context);
	}

	public RequestQueue getClient() {
		return queue;
	}

	public RequestQueue getRequestQueue() {
		return queue;
	}
}
