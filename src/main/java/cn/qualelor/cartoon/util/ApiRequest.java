package cn.qualelor.cartoon.util;

import android.content.Context;

import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.model.ApiError;

import com.netlib.http.core.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A form POST to one API url whose {code, msg, data} reply goes to an ApiCallback: code 0 gives
 * parse(data) to onSuccess, another code goes to onApiError, no reply to onRequestError; onFinish
 * comes last.
 */
public abstract class ApiRequest {

	public interface ApiCallback {
		void onSuccess(Object obj, Map<String, Object> params, Map<String, File> files);

		void onApiError(ApiError error, Map<String, Object> params, Map<String, File> files);

		void onRequestError(RequestError error, Map<String, Object> params, Map<String, File> files);

		void onFinish();
	}

	protected final Context context;
	protected final Map<String, Object> params = new HashMap<String, Object>();
	private final String url;
	private ApiCallback callback;

	protected ApiRequest(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	public void setCallback(ApiCallback callback) {
		this.callback = callback;
	}

	/** The object onSuccess receives; data may be null. */
	protected abstract Object parse(JSONObject data) throws JSONException;

	public void execute() {
		HttpRequest2 request = new HttpRequest2(context, null, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object body) {
				if (callback == null) {
					return;
				}
				try {
					JSONObject json = new JSONObject(String.valueOf(body));
					callback.onSuccess(parse(json.optJSONObject("data")), params, null);
				} catch (JSONException e) {
					callback.onRequestError(RequestError.jsonError(e), params, null);
				}
			}
		});
		request.setUrl(url);
		request.setParams(params);
		request.setPost(true);
		request.setErrorCallback(new HttpRequest2.ErrorCallback() {
			@Override
			public void onError(HttpResponse response) {
				if (callback == null) {
					return;
				}
				// A refused call brings the server's reply; a failed one brings none.
				try {
					JSONObject json = new JSONObject(response.getBody());
					callback.onApiError(new ApiError(json.optInt("code"), json.optString("msg")), params, null);
				} catch (Exception e) {
					RequestError error = new RequestError();
					error.setCode(response == null ? -1 : response.getCode());
					callback.onRequestError(error, params, null);
				}
			}
		});
		request.setOnFinishListener(new HttpRequest2.OnFinishListener() {
			@Override
			public void onFinish() {
				if (callback != null) {
					callback.onFinish();
				}
			}
		});
		request.execute();
	}
}
