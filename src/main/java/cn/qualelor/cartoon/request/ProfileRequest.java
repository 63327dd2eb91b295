/*
 * Base for profile-saving requests: subclasses add fields to params and supply getUrl and
 * parseData, and execute POSTs the params as a signed form through HttpClient. Every outcome first
 * calls finish, which closes the loading dialog and fires onFinished. Then one of three follows:
 * onResult for code 0, onResponse for a non-zero code, or onError for a network or JSON failure.
 * The last two also show a toast.
 */
package cn.qualelor.cartoon.request;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料类请求（地区、标签）：带 ui、ui_id、userid 提交，结果按 RequestTask.ResultCallback2 回调，
 * 先 onFinished，再 onResult / onResponse / onError
 */
abstract class ProfileRequest {

	protected final Context context;
	/**
	 * LinkedHashMap keeps insertion order in the params handed back to callbacks; the form that is
	 * sent is copied from it.
	 */
	protected final Map<String, Object> params = new LinkedHashMap<String, Object>();
	private RequestTask.ResultCallback2 callback;
	private String pageName = "default";
	private boolean showProgress = true;
	private LoadingDialog loadingDialog;

	ProfileRequest(Context context, int userId) {
		this.context = context;
		params.put("userid", userId);
	}

	public void setCallback(RequestTask.ResultCallback2 callback) {
		this.callback = callback;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	protected abstract String getUrl();

	/**
	 * 把成功返回的 data 转成交给 onResult 的结果
	 */
	protected abstract Object parseData(JSONObject json) throws JSONException;

	public void execute() {
		// Written on every execute, so ui carries the latest setPageName value, or "default" if it
		// was never set.
		params.put("ui_id", 0);
		params.put("ui", pageName);
		Map<String, String> form = new HashMap<String, String>();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			// Values become strings through String.valueOf, so a null value would be sent as
			// "null".
			form.put(e.getKey(), String.valueOf(e.getValue()));
		}
		// The dialog only appears for an Activity that is not finishing; a plain Context skips it,
		// and finish then finds loadingDialog null.
		if (showProgress && context instanceof Activity && !((Activity) context).isFinishing()) {
			loadingDialog = new LoadingDialog(context, true);
			loadingDialog.show();
		}
		HttpClient.post().url(getUrl()).params(form).sign(true, null).tag(context).build()
				.execute(new ResultCallback2() {
					@Override
					public void onResponse(Object response, int id) {
						finish();
						// response is cast to String before parsing.
						handleResponse((String) response);
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						finish();
						ApiException error = ApiException.networkError(e);
						error.makeToast(context);
						if (callback != null) {
							callback.onError(error, params, null);
						}
					}
				});
	}

	private void finish() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (callback != null) {
			callback.onFinished();
		}
	}

	private void handleResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			// A reply without "code" counts as -1 and takes the error branch.
			int code = json.optInt("code", -1);
			if (code == 0) {
				Object result = parseData(json);
				if (callback != null) {
					callback.onResult(result, params, null);
				}
			} else {
				RequestError error = new RequestError();
				error.setCode(code);
				error.setMessage(json.optString("msg"));
				Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
				if (callback != null) {
					callback.onResponse(error, params, null);
				}
			}
		} catch (JSONException e) {
			// Covers both an unparsable body and a JSONException thrown from the subclass's
			// parseData.
			ApiException error = ApiException.parseError(e);
			error.makeToast(context);
			if (callback != null) {
				callback.onError(error, params, null);
			}
		}
	}
}
