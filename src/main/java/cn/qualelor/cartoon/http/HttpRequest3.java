/*
 * Wraps one queued API request. The constructor copies url, method and params into a private
 * ApiCall subclass, and execute sends it on the given queue or, when that is null, on ApiCall's
 * shared queue. The Call converts each reply with the wrapped type and caches the body when
 * cacheKey is 0 or more. It passes each outcome through ApiCallback's package-private success,
 * refused and failed methods, which call the overridable public hooks in a fixed order. The Call
 * does not override finished, and there is no loading dialog.
 */
package cn.qualelor.cartoon.http;

import android.content.Context;

import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.common.AppUtils;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * 经请求队列的接口请求：method 1为GET，2为POST；应答按 type（如 BaseBean&lt;T&gt;）解析，
 * 成功时把 data 转成 T 交给 ApiCallback.onSuccess，同时给出应答原文和 data 中的 start、end。
 */
public class HttpRequest3 {

	/**
	 * 回调。调用方各自重写其中用到的方法：
	 * onSuccess/onGetBaseBean 成功；onFailure 等（参数为 HttpResponse）服务器返回非0的code或没有应答；
	 * onError 等（参数为 RequestError）没有应答；onStart 请求发出时。
	 */
	public static abstract class ApiCallback {

		public void onSuccess(Object data, String body, int start, int end, int code) {
		}

		public void onGetBaseBean(Object data, String body, int start, int end, int code) {
		}

		public void onStart(RequestError info) {
		}

		public void onError(RequestError info) {
		}

		public void onRequestError(RequestError info) {
		}

		public void onException(RequestError info) {
		}

		public void onFailure(HttpResponse response) {
		}

		public void onResponse(HttpResponse response) {
		}

		public void onError(HttpResponse response) {
		}

		public void onHttpError(HttpResponse response) {
		}

		public void onFail(HttpResponse response) {
		}

		public void onHttpResponse(HttpResponse response) {
		}

		/**
		 * Calls onSuccess and then onGetBaseBean with the same arguments, so a subclass that
		 * overrides both gets the result twice.
		 */
		void success(Object data, String body, int start, int end, int code) {
			onSuccess(data, body, start, end, code);
			onGetBaseBean(data, body, start, end, code);
		}

		/**
		 * Hook order: onFailure, onResponse, onError, onHttpError, onFail, onHttpResponse. It
		 * handles a refused reply and also forms the first half of failed.
		 */
		void refused(HttpResponse response) {
			onFailure(response);
			onResponse(response);
			onError(response);
			onHttpError(response);
			onFail(response);
			onHttpResponse(response);
		}

		/**
		 * Runs all six HttpResponse hooks first, then onError, onRequestError and onException with
		 * the RequestError.
		 */
		void failed(HttpResponse response, RequestError info) {
			refused(response);
			onError(info);
			onRequestError(info);
			onException(info);
		}
	}

	/**
	 * May be null; execute then uses the shared queue.
	 */
	private final RequestQueue queue;
	private final Call call;
	/**
	 * The default -1 turns off caching of the body.
	 */
	private int cacheKey = -1;

	public HttpRequest3(RequestQueue queue, Context context, String url, int method,
			Map<String, Object> params, Type type, boolean paged, ApiCallback callback) {
		this.queue = queue;
		// The outer type goes through ApiCall.dataType first. Call uses callback without a null
		// check, so the callback passed in must not be null.
		this.call = new Call(context, ApiCall.dataType(type), callback);
		call.url = url;
		// Only the value 2 selects POST; any other method value sends GET.
		call.post = method == 2;
		if (params != null) {
			call.params.putAll(params);
		}
	}

	/**
	 * 成功应答的原文存入 ApiCache 的这一项
	 */
	public void setCacheKey(int key) {
		cacheKey = key;
	}

	public void setRequestId(int key) {
		setCacheKey(key);
	}

	/**
	 * 没有收到应答时重发的次数（调用方用了不同的名字）
	 */
	public void setRetryCount(int count) {
		// This setter and every int alias after it change only call.retries.
		call.retries = count;
	}

	public void setMaxRetries(int count) {
		setRetryCount(count);
	}

	public void setMethod(int count) {
		setRetryCount(count);
	}

	public void setRequestMode(int count) {
		setRetryCount(count);
	}

	public void setMode(int count) {
		setRetryCount(count);
	}

	public void setPriority(int count) {
		setRetryCount(count);
	}

	public void setCacheMode(int count) {
		setRetryCount(count);
	}

	public void setRequestFlag(int count) {
		setRetryCount(count);
	}

	public void setRequestType(int count) {
		setRetryCount(count);
	}

	public void setResponseType(int count) {
		setRetryCount(count);
	}

	public void execute() {
		call.send(queue != null ? queue : ApiCall.sharedQueue(call.context));
	}

	public void start() {
		execute();
	}

	public void send() {
		execute();
	}

	private class Call extends ApiCall {

		private final Type type;
		private final ApiCallback callback;

		Call(Context context, Type type, ApiCallback callback) {
			super(context);
			this.type = type;
			this.callback = callback;
		}

		@Override
		Object convert(ApiReply reply) {
			return parse(reply, type);
		}

		@Override
		public void onStart(RequestError info) {
			callback.onStart(info);
		}

		@Override
		void delivered(ApiReply reply) {
			if (cacheKey >= 0) {
				// The raw body is cached before callback.success runs.
				ApiCache.writeCache(AppUtils.getAppContext(context).getApiClient(), cacheKey, reply.getBody());
			}
			callback.success(reply.bean, reply.getBody(), page(reply, "start"), page(reply, "end"), reply.getCode());
		}

		@Override
		void refused(ApiReply reply) {
			// The ApiReply is passed as the HttpResponse that refused expects.
			callback.refused(reply);
		}

		@Override
		void failed(HttpResponse response, RequestError info) {
			callback.failed(response, info);
		}
	}
}
