/*
 * Builds one API request around a private ApiCall subclass. The setters write the url, params,
 * post, sign, signMethod and retries into that Call, and execute sends it on the queue given to
 * the constructor or, if there is none, on ApiCall's shared queue. The Call passes each outcome
 * back to whichever listeners are set. delivered may cache the body and then notifies the data
 * listener, SuccessCallback and HttpCallback in that order. refused and failed both go through
 * error, and finished closes the loading dialog before the finish listeners run.
 */
package cn.qualelor.cartoon.http;

import android.content.Context;

import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * 接口请求：setUrl、addParam 后 execute。成功时先把 data 原文交给 OnDataListener，
 * 再把 data 按 type 解析后交给 SuccessCallback（type 为 null 时交给它整个应答原文）；
 * 服务器返回非0的code或没有应答时调用 ErrorCallback；最后调用 OnFinishListener。
 * 另一种构造（带请求队列、方法和外层类型）与 HttpRequest3 相同，回调为 HttpCallback。
 */
public class HttpRequest2 {

	/**
	 * Receives reply.bean, the object produced by Call.convert with this request's type.
	 */
	public interface SuccessCallback {
		void onSuccess(Object data);
	}

	/**
	 * 服务器返回非0的code（response.getCode()），或没有收到应答
	 */
	public static abstract class ErrorCallback {

		/**
		 * Called from error before onFailure, with the same response, for both refused and failed
		 * replies.
		 */
		public void onError(HttpResponse response) {
		}

		public void onFailure(HttpResponse response) {
		}
	}

	/**
	 * Receives reply.dataText(), before SuccessCallback receives the parsed bean.
	 */
	public interface OnDataListener {
		void onData(String data);
	}

	/**
	 * Called from finished after the loading dialog, if any, has been dismissed.
	 */
	public interface OnFinishListener {
		void onFinish();
	}

	/**
	 * 带请求队列的构造所用的回调，与 HttpRequest3.ApiCallback 相同；
	 * 参数为 RequestError 的 onStart、onPrepare、onRequestInfo 在请求发出时调用，onFinish 在最后调用。
	 */
	public static abstract class HttpCallback {

		/**
		 * Receives the bean, the raw body, the start and end values read by page(), and the
		 * reply's code. It runs after SuccessCallback.
		 */
		public void onSuccess(Object data, String body, int start, int end, int code) {
		}

		/**
		 * Call.onStart calls onStart, onPrepare and onRequestInfo in that order, with the same
		 * info object.
		 */
		public void onStart(RequestError info) {
		}

		public void onPrepare(RequestError info) {
		}

		public void onRequestInfo(RequestError info) {
		}

		/**
		 * Runs last in finished, after the loading dialog is dismissed and OnFinishListener has
		 * run.
		 */
		public void onFinish(RequestError info) {
		}

		/**
		 * onError and onRequestError with a RequestError are called only from failed, after all
		 * the HttpResponse hooks.
		 */
		public void onError(RequestError info) {
		}

		public void onRequestError(RequestError info) {
		}

		/**
		 * error calls the six HttpResponse hooks in this order: onFailure, onError, onFail,
		 * onHttpResponse, onHttpError, onResponseError.
		 */
		public void onFailure(HttpResponse response) {
		}

		public void onError(HttpResponse response) {
		}

		public void onFail(HttpResponse response) {
		}

		public void onHttpResponse(HttpResponse response) {
		}

		public void onHttpError(HttpResponse response) {
		}

		public void onResponseError(HttpResponse response) {
		}
	}

	/**
	 * Holds every request setting; the setters of this class write into it.
	 */
	private final Call call;
	/**
	 * Null unless the queue constructor was used. In that case execute uses ApiCall.sharedQueue.
	 */
	private RequestQueue queue;
	private SuccessCallback successCallback;
	private HttpCallback httpCallback;
	private ErrorCallback errorCallback;
	private OnDataListener dataListener;
	private OnFinishListener finishListener;
	private boolean showLoading;
	/**
	 * Non-null from execute until finished. The null check in execute stops a second execute from
	 * opening another dialog while one is still showing.
	 */
	private LoadingDialog loadingDialog;
	/**
	 * A negative value turns caching off; delivered writes the body only when the value is 0 or
	 * more.
	 */
	private int cacheId = -1;

	/**
	 * Leaves queue null, so execute falls back to the shared queue.
	 */
	public HttpRequest2(Context context, Type type, SuccessCallback callback) {
		this.call = new Call(context, type);
		this.successCallback = callback;
	}

	/**
	 * retries：没有收到应答时重发的次数
	 */
	public HttpRequest2(Context context, Type type, int retries, SuccessCallback callback) {
		this(context, type, callback);
		// Set after the delegating constructor has run, so call already exists.
		call.retries = retries;
	}

	/**
	 * method 1为GET，2为POST；type 为外层类型（如 BaseBean&lt;T&gt;），回调得到 T
	 */
	public HttpRequest2(RequestQueue queue, Context context, String url, int method,
			Map<String, Object> params, Type type, boolean paged, HttpCallback callback) {
		// Only this constructor passes the outer type through ApiCall.dataType before parse uses
		// it.
		this.call = new Call(context, ApiCall.dataType(type));
		this.queue = queue;
		this.httpCallback = callback;
		call.url = url;
		// Only the value 2 selects POST. 1, 0 or any other value leaves post false.
		call.post = method == 2;
		if (params != null) {
			// A null map is skipped; otherwise its entries are copied, so later changes to the
			// caller's map are not seen.
			call.params.putAll(params);
		}
	}

	public void setUrl(String url) {
		call.url = url;
	}

	public void setApi(String url) {
		setUrl(url);
	}

	public void addParam(String name, Object value) {
		call.params.put(name, value);
	}

	public void putParam(String name, Object value) {
		addParam(name, value);
	}

	public void put(String name, Object value) {
		addParam(name, value);
	}

	/**
	 * Merges into the current params rather than replacing them.
	 */
	public void setParams(Map<String, ?> params) {
		call.params.putAll(params);
	}

	/**
	 * true 时用POST提交（调用方用了不同的名字）
	 */
	public void setPost(boolean post) {
		call.post = post;
	}

	public void setPostMethod(boolean post) {
		setPost(post);
	}

	public void setPostRequest(boolean post) {
		setPost(post);
	}

	/**
	 * Same effect as setPost: it only sets call.post.
	 */
	public void setNeedToken(boolean post) {
		setPost(post);
	}

	/**
	 * true 时给参数加上签名 sign（调用方用了不同的名字）
	 */
	public void setSign(boolean sign) {
		// Changes only call.sign. signMethod stays whatever setApi(boolean, String) last set.
		call.sign = sign;
	}

	public void setSigned(boolean sign) {
		setSign(sign);
	}

	public void setNeedSign(boolean sign) {
		setSign(sign);
	}

	/**
	 * This alias and the ones below it only set call.sign.
	 */
	public void setSecure(boolean sign) {
		setSign(sign);
	}

	public void setSilent(boolean sign) {
		setSign(sign);
	}

	public void setRawResult(boolean sign) {
		setSign(sign);
	}

	public void setShowError(boolean sign) {
		setSign(sign);
	}

	public void setAsync(boolean sign) {
		setSign(sign);
	}

	public void setOption(boolean sign) {
		setSign(sign);
	}

	/**
	 * 签名，method 为签名用的接口方法名（调用方用了不同的名字）
	 */
	public void setApi(boolean sign, String method) {
		// Sets the sign flag and the method name used for signing in one call.
		call.sign = sign;
		call.signMethod = method;
	}

	public void setCache(boolean sign, String method) {
		setApi(sign, method);
	}

	public void setMethod(boolean sign, String method) {
		setApi(sign, method);
	}

	public void setRequestParams(boolean sign, String method) {
		setApi(sign, method);
	}

	public void sendRequest(boolean sign, String method) {
		setApi(sign, method);
	}

	/**
	 * 没有收到应答时重发的次数（调用方用了不同的名字）
	 */
	public void setRetryCount(int count) {
		call.retries = count;
	}

	public void setMode(int count) {
		setRetryCount(count);
	}

	public void setLoadType(int count) {
		setRetryCount(count);
	}

	/**
	 * The int overload of setMethod sets call.retries. setMethod(boolean, String) is the signing
	 * overload.
	 */
	public void setMethod(int count) {
		setRetryCount(count);
	}

	public void setPriority(int count) {
		setRetryCount(count);
	}

	public void setRequestMode(int count) {
		setRetryCount(count);
	}

	public void setRequestType(int count) {
		setRetryCount(count);
	}

	public void setRequestMethod(int count) {
		setRetryCount(count);
	}

	public void setType(int count) {
		setRetryCount(count);
	}

	/**
	 * The int overload sets retries. setShowProgress(boolean) controls the loading dialog.
	 */
	public void setShowProgress(int count) {
		setRetryCount(count);
	}

	/**
	 * 成功应答的原文存入 ApiCache 的这一项
	 */
	public void setCacheId(int id) {
		cacheId = id;
	}

	public void setRequestId(int id) {
		setCacheId(id);
	}

	/**
	 * 请求期间显示加载框
	 */
	public void setShowLoading(boolean show) {
		// Read only in execute, so setting it after execute has no effect on that run.
		showLoading = show;
	}

	public void setShowProgress(boolean show) {
		setShowLoading(show);
	}

	public void setErrorCallback(ErrorCallback callback) {
		errorCallback = callback;
	}

	public void setErrorListener(ErrorCallback callback) {
		setErrorCallback(callback);
	}

	/**
	 * Registers the callback; it does not report an error.
	 */
	public void onError(ErrorCallback callback) {
		setErrorCallback(callback);
	}

	public void setOnDataListener(OnDataListener listener) {
		dataListener = listener;
	}

	public void setDataListener(OnDataListener listener) {
		setOnDataListener(listener);
	}

	public void setOnFinishListener(OnFinishListener listener) {
		finishListener = listener;
	}

	public void setFinishListener(OnFinishListener listener) {
		setOnFinishListener(listener);
	}

	public void execute() {
		// The dialog is built from call.context.
		if (showLoading && loadingDialog == null) {
			loadingDialog = new LoadingDialog(call.context, true);
			loadingDialog.show();
		}
		// A queue from the queue constructor takes precedence over the shared queue.
		call.send(queue != null ? queue : ApiCall.sharedQueue(call.context));
	}

	public void send() {
		execute();
	}

	public void start() {
		execute();
	}

	/**
	 * Inner class, so each hook reads the outer listener fields at the time it runs.
	 */
	private class Call extends ApiCall {

		private final Type type;

		Call(Context context, Type type) {
			super(context);
			this.type = type;
		}

		@Override
		Object convert(ApiReply reply) {
			// Delegates parsing to ApiCall.parse with the type fixed at construction.
			return parse(reply, type);
		}

		@Override
		public void onStart(RequestError info) {
			// Only HttpCallback has a start hook. The other listener types are not told.
			if (httpCallback != null) {
				httpCallback.onStart(info);
				httpCallback.onPrepare(info);
				httpCallback.onRequestInfo(info);
			}
		}

		@Override
		void delivered(ApiReply reply) {
			// Caches the raw body, not the parsed bean, before any listener runs.
			if (cacheId >= 0) {
				ApiCache.writeCache(AppUtils.getAppContext(context).getApiClient(), cacheId, reply.getBody());
			}
			if (dataListener != null) {
				dataListener.onData(reply.dataText());
			}
			if (successCallback != null) {
				successCallback.onSuccess(reply.bean);
			}
			if (httpCallback != null) {
				// start and end are read from the reply by page(); code is the reply's own code.
				httpCallback.onSuccess(reply.bean, reply.getBody(), page(reply, "start"), page(reply, "end"), reply.getCode());
			}
		}

		@Override
		void refused(ApiReply reply) {
			// ApiReply is an HttpResponse, so a refused reply goes straight to error.
			error(reply);
		}

		@Override
		void failed(HttpResponse response, RequestError info) {
			// The HttpResponse hooks run first and the RequestError hooks after them, so a failure
			// reaches both onError overloads.
			error(response);
			if (httpCallback != null) {
				httpCallback.onError(info);
				httpCallback.onRequestError(info);
			}
		}

		/**
		 * ErrorCallback and HttpCallback may both be set; ErrorCallback is notified first.
		 */
		private void error(HttpResponse response) {
			if (errorCallback != null) {
				errorCallback.onError(response);
				errorCallback.onFailure(response);
			}
			if (httpCallback != null) {
				httpCallback.onFailure(response);
				httpCallback.onError(response);
				httpCallback.onFail(response);
				httpCallback.onHttpResponse(response);
				httpCallback.onHttpError(response);
				httpCallback.onResponseError(response);
			}
		}

		@Override
		void finished(RequestError info) {
			// Clearing the field lets a later execute open a new dialog.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			if (finishListener != null) {
				finishListener.onFinish();
			}
			if (httpCallback != null) {
				httpCallback.onFinish(info);
			}
		}
	}
}
