/*
 * Subclasses HttpRequest2 for older callers. Adapter classes turn the parent's success, error and
 * data events into differently named hooks, and alias setters forward to the parent's setters.
 */
package cn.qualelor.cartoon.http;

import android.content.Context;

import com.netlib.http.core.HttpResponse;

import java.lang.reflect.Type;

/**
 * 旧版页面用的接口请求，做法同 HttpRequest2，回调名称不同：
 * AdLoadCallback 成功，CompleteCallback 收到 data 原文，AdFailCallback 失败，OnFinishListener 结束。
 */
public class JsonRequest extends HttpRequest2 {

	/**
	 * 成功：data 按 type 解析后的对象（type 为 null 时为整个应答原文）
	 */
	public static abstract class AdLoadCallback implements SuccessCallback {

		@Override
		public void onSuccess(Object data) {
			// Calls onLoaded, onLoad and onResult in that order with the same object.
			onLoaded(data);
			onLoad(data);
			onResult(data);
		}

		public void onLoaded(Object data) {
		}

		public void onLoad(Object data) {
		}

		public void onResult(Object data) {
		}
	}

	/**
	 * 服务器返回非0的code，或没有收到应答
	 */
	public static abstract class AdFailCallback extends ErrorCallback {

		@Override
		public void onError(HttpResponse response) {
			// HttpRequest2 calls onError and then onFailure. Only onError is overridden here, so
			// onFail and onFailed each run once per error while onFailure stays a no-op.
			onFail(response);
			onFailed(response);
		}

		public void onFail(HttpResponse response) {
		}

		public void onFailed(HttpResponse response) {
		}
	}

	/**
	 * 收到 data 原文（在 AdLoadCallback 之前）
	 */
	public static abstract class CompleteCallback implements OnDataListener {

		@Override
		public void onData(String data) {
			onComplete(data);
		}

		/**
		 * Abstract, unlike the other hooks, so every CompleteCallback must implement it.
		 */
		public abstract void onComplete(String data);
	}

	public JsonRequest(Context context, Type type, AdLoadCallback callback) {
		// Uses the context-and-type constructor, so the request goes out on the shared queue.
		super(context, type, callback);
	}

	public void setFailCallback(AdFailCallback callback) {
		setErrorCallback(callback);
	}

	public void setOnFailCallback(AdFailCallback callback) {
		setErrorCallback(callback);
	}

	public void setCompleteCallback(CompleteCallback callback) {
		setOnDataListener(callback);
	}

	public void setOnCompleteCallback(CompleteCallback callback) {
		setOnDataListener(callback);
	}

	public void setEncrypt(boolean sign) {
		setSign(sign);
	}

	public void setApiName(boolean sign, String method) {
		setApi(sign, method);
	}

	public void setGlobal(boolean show) {
		setShowLoading(show);
	}

	/**
	 * Forwards to setCacheId with the same int.
	 */
	public void setCacheKey(int id) {
		setCacheId(id);
	}
}
