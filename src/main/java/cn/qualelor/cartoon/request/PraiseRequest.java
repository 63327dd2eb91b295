/*
 * Likes a square work by POSTing userid, works_id and an optional source to the works praise URL
 * through HttpRequest2, without RequestTask. execute builds a fresh HttpRequest2 on each call and
 * wires three callbacks. Success wraps the body in an ApiResponse for onResult, error calls
 * onResponse with null, and finish calls onFinished. The same params map is passed back to every
 * callback.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import com.netlib.http.core.HttpResponse;

import java.util.HashMap;
import java.util.Map;

import cn.qualelor.cartoon.api2.ApiResponse;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.http.HttpRequest2;

/**
 * 给广场作品点赞; 成功时把应答原文交给回调。来源/页面名随请求上报。
 */
public class PraiseRequest {

	private final Context context;
	private final Map<String, Object> params = new HashMap<String, Object>();
	private RequestTask.ResultCallback2 callback;

	public PraiseRequest(Context context, int userId, Object workId) {
		this.context = context;
		params.put("userid", userId);
		params.put("works_id", workId);
	}

	public void setCallback(RequestTask.ResultCallback2 callback) {
		this.callback = callback;
	}

	/**
	 * setSource, setFrom, setPageName and setTag all write the single "source" key, so whichever
	 * is called last decides the value sent.
	 */
	public void setSource(String source) {
		params.put("source", source);
	}

	public void setFrom(String from) {
		params.put("source", from);
	}

	public void setPageName(String pageName) {
		params.put("source", pageName);
	}

	public void setTag(String tag) {
		params.put("source", tag);
	}

	public void execute() {
		HttpRequest2 request = new HttpRequest2(context, null, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object data) {
				if (callback != null) {
					callback.onResult(new ApiResponse(String.valueOf(data)), params, null);
				}
			}
		});
		request.setUrl(ApiUrls.WORKS_PRAISE_URL);
		request.setParams(params);
		request.setPost(true);
		request.setErrorCallback(new HttpRequest2.ErrorCallback() {
			@Override
			public void onError(HttpResponse response) {
				if (callback != null) {
					// Failure reaches the caller as onResponse with a null first argument; the
					// callback's onError is not used here.
					callback.onResponse(null, params, null);
				}
			}
		});
		request.setOnFinishListener(new HttpRequest2.OnFinishListener() {
			@Override
			public void onFinish() {
				if (callback != null) {
					callback.onFinished();
				}
			}
		});
		request.execute();
	}

	/**
	 * Same as execute.
	 */
	public void start() {
		execute();
	}
}
