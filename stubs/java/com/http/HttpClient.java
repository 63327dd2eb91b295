// Stand-in for the maker's OkHttp wrapper (a non-public fork shaped like okhttputils), which the
// app calls as com.http.HttpClient (and under obfuscated and other spellings before they were
// pointed here): one OkHttpClient, GET/POST builders, cancel by tag, and a signing hook.
package com.http;

import android.os.Handler;
import android.os.Looper;

import com.http.builder.GetRequestBuilder;
import com.http.builder.PostFormBuilder;

import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class HttpClient {

	/** Computes the "sign" parameter of a signed request; the app sets it with its own signing. */
	public interface Signer {
		String sign(Map<String, String> params, String method);
	}

	private static volatile HttpClient instance;
	private static volatile Signer signer;

	private final OkHttpClient okHttpClient;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private HttpClient(OkHttpClient client) {
		okHttpClient = client != null ? client : new OkHttpClient();
	}

	public static HttpClient initClient(OkHttpClient client) {
		synchronized (HttpClient.class) {
			instance = new HttpClient(client);
		}
		return instance;
	}

	public static HttpClient getInstance() {
		if (instance == null) {
			synchronized (HttpClient.class) {
				if (instance == null) {
					instance = new HttpClient(null);
				}
			}
		}
		return instance;
	}

	public static GetRequestBuilder get() {
		return new GetRequestBuilder();
	}

	public static PostFormBuilder post() {
		return new PostFormBuilder();
	}

	public static void setSigner(Signer s) {
		signer = s;
	}

	public static Signer getSigner() {
		return signer;
	}

	/** The User-Agent sent with every request: the device's own HTTP agent. */
	public static String getUserAgent() {
		return System.getProperty("http.agent");
	}

	public OkHttpClient getOkHttpClient() {
		return okHttpClient;
	}

	public Handler getMainHandler() {
		return mainHandler;
	}

	/** Cancels the queued and running requests made with this tag; they call back nothing. */
	public void cancelTag(Object tag) {
		if (tag == null) {
			return;
		}
		for (Call call : okHttpClient.dispatcher().queuedCalls()) {
			if (tag.equals(call.request().tag())) {
				call.cancel();
			}
		}
		for (Call call : okHttpClient.dispatcher().runningCalls()) {
			if (tag.equals(call.request().tag())) {
				call.cancel();
			}
		}
	}
}
