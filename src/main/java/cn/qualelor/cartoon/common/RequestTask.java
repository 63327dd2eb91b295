/*
 * Runs one API call on BackgroundTask's worker thread and reports the result on the Handler's
 * thread. Callers set url, params, files, mode and callback, then call start(). On the worker,
 * doInBackground passes the string from buildRequest to handleResponse, which, when that string is
 * non-null, parses it with ApiResponse2 into the Message. On delivery, finishLoading dismisses the
 * optional LoadingDialog and calls onFinished. A response or error is then toasted if showError is
 * set and passed to the callback. execute adds the common params and sends the request as a query
 * string or as multipart.
 */
package cn.qualelor.cartoon.common;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.request.HttpRequests;
import cn.qualelor.cartoon.request.NetTextFetcher;
import cn.qualelor.cartoon.widget.LoadingDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求api异步请求任务
 */
public abstract class RequestTask extends BackgroundTask {
	
	/**
	 * execute sends MODE_PLAIN as a query-string request and any other mode as multipart.
	 */
	public static int MODE_PLAIN = 0;
	public static int MODE_MULTIPART = 1;

    /**
     * 请求回调
     * */
    public static interface ResultCallback2 {

        /**
         * Called on the Handler's thread with the task's own params and files maps, which stay
         * null if none were set.
         */
        void onResponse(RequestError error, Map<String, Object> params,
                        Map<String, File> files);

        void onError(ApiException e, Map<String, Object> params,
                     Map<String, File> files);

        void onFinished();

        void onResult(Object response, Map<String, Object> params,
                      Map<String, File> files);
    }
	

	protected Context context;
	protected String url;
	protected Map<String, Object> params;
	protected Map<String, File> files;
	protected ResultCallback2 callback;
	protected int mode = MODE_PLAIN;
	/**
	 * When true, responses and errors are also shown as toasts before the callback runs.
	 */
	protected boolean showError = true;
	protected LoadingDialog loadingDialog;
	protected int uiId = 0;
	protected String uiType = "default";
    /**
     * -1 means no user; putCommonParams adds userid only for other values.
     */
    protected int userId = -1;

	protected NetTextFetcher client;
	
	public RequestTask(Context context) {
		init(context, false);
	}

	public RequestTask(Context context, boolean dlg) {
		init(context, dlg);
	}
	
	/**
	 * With dlg true, the dialog is created and shown at construction, before start().
	 */
	protected void init(Context context, boolean dlg) {
		this.context = context;
		if (dlg) {
			showLoading(context);
		}
	}

	/**
	 * Creates at most one dialog per task; later calls keep the existing one.
	 */
	public void showLoading(Context context) {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(context, true);
			loadingDialog.show();
		}
	}

	public void setMode(boolean isMultpart) {
		if (isMultpart) {
			mode = MODE_MULTIPART;
		} else {
			mode = MODE_PLAIN;
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setCallback(ResultCallback2 cb) {
		this.callback = cb;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public void putParam(String name, Object value) {
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		params.put(name, value);
	}

	public void setFiles(Map<String, File> files) {
		this.files = files;
	}

	public void putFile(String path, File file) {
		if (files == null) {
			files = new HashMap<String, File>();
		}
		files.put(path, file);
	}

	public void setShowError(boolean showError) {
		this.showError = showError;
	}

	
	
	public void setUiId(int uiId) {
		this.uiId = uiId;
	}

    public void setUserId(int userId){
        this.userId = userId;
    }
	
	public int getUserId() {
		return userId;
	}

	public void setUiType(String uiType) {
		this.uiType = uiType;
	}

	@Override
	public void start() {
		super.start();
		// Runs after the worker has been started; with no dialog created, nothing is shown.
		showDialog();
	}
	
	protected void showDialog() {
		if (loadingDialog != null) {
			loadingDialog.show();
		}
	}

	
	protected void finishLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if(callback != null) {
            callback.onFinished();
        }
	}

	@Override
	protected void dispatchMessage(Message m) {
		// Dismissal and onFinished come first, so the callback's onFinished runs before its
		// onResponse or onError.
		finishLoading();
		super.dispatchMessage(m);
	}

	@Override
	protected void onResponse(Message m) {
		// m.obj is expected to be the RequestError that parseResponse or parseDataField stored.
		RequestError rsp = (RequestError) m.obj;
		if (showError) {
			showResponseMessage(rsp);
		}
		notifyResponse(rsp);
	}

	@Override
	protected void onError(Message m) {
		ApiException error = (ApiException) m.obj;
		if (showError) {
			showError(error);
		}
		notifyError(error);
	}

	
	protected void showResponseMessage(RequestError rsp) {
		AppUtils.showToast(context, rsp.getMessage());
	}

	protected void notifyResponse(RequestError rsp) {
		if (callback != null) {
			callback.onResponse(rsp, params, files);
		}
	}

	protected void showError(ApiException error) {
		error.makeToast(context);
	}

	protected void notifyError(ApiException e) {
		if (callback != null) {
			callback.onError(e, params, files);
		}
	}
	

	public Context getContext() {
		return context;
	}

	public Activity getActivity() {
		return context instanceof Activity ? (Activity)context : null;
	}

	public AppContext getAppContext() {
		return AppUtils.getAppContext(getContext());
	}
	
	/**
	 * A success is not reported to the callback here; subclasses that need it override this.
	 */
	@Override
	protected void onSuccess(Message m) {
	}

	@Override
	protected void doInBackground(Message m) throws ApiException {
		super.doInBackground(m);
		String url = buildRequest();
		handleResponse(url, m);
	}
	
	protected String buildRequest() throws ApiException {
		return null;
	}

    
	protected void putCommonParams() {
		// Runs on every execute call, and putParam overwrites existing keys, so repeated calls
		// leave one entry per name.
		putParam("ui_id", uiId);
		putParam("ui", uiType);
        if(userId != -1) {
            putParam("userid",userId);
        }
	}
	
	protected String execute() throws ApiException {
		putCommonParams();
		// The common params are already in params, so they go out in the query string or as
		// multipart fields.
		return mode == MODE_PLAIN ? requestPlain() : requestMultipart();
	}

	protected String handleResponse(String url, Message m) throws ApiException {
		Log.e(RequestTask.class.getSimpleName(), String.valueOf(url));
		return url != null ? parseResponse(url, m) : null;
	}
	
	
	/**
	 * Stores url in ApiCache under uiId, using the app's API client.
	 */
	protected void reportStatus(int uiId, String url) {
		ApiCache.save(getAppContext().getApiClient(), uiId, url);
	}

	/**
	 * A null result becomes a response Message with a fixed failure text; otherwise the string
	 * itself is the success payload.
	 */
	protected String handleStringResponse(String url, Message m) throws ApiException {
		if(url == null) {
			setResponse(m, "上传失败");
			return null;
		}
		setSuccess(m, url);
		return url;
	}


	protected String parseResponse(String url, Message m) throws ApiException {
		if(url == null) {
			setResponse(m, "上传失败");
		}
		// On success the whole ResponseHolder is the payload. On failure the RequestError is the
		// payload and the holder is reset.
		ApiResponse2.ResponseHolder h = ApiResponse2.parse(url);
		ApiResponse2 rs = h.getResponse();
		RequestError error = rs.toResponseBean();
		if (rs.isSuccess()) {
        	setSuccess(m, h);
        } else {
        	setResponse(m, error);
        	h.reset();
        }
		// Returns the error message on both branches.
		return error.getMessage();
	}
	
	protected String parseDataField(String url, Message m) throws ApiException {
		String str = null;
		ApiResponse2.ResponseHolder h = ApiResponse2.parse(url);
		ApiResponse2 rs = h.getResponse();
		if (rs.isSuccess()) {
			JSONObject json;
			try {
				json = h.getJson();
				if(json.has("data")) {
					str = json.getString("data");
				}
			} catch (JSONException e) {
				// A malformed data field becomes an ApiException, which the worker turns into an
				// error Message.
				throw ApiException.parseError(e);
			}
			BackgroundTask.setSuccess(m, str);
        } else {
        	BackgroundTask.setResponse(m, rs.toResponseBean());
        }
		// reset runs on both branches, after the data string has been read.
		h.reset();
		return str;
	}

	
	protected String sendRequest(String url) throws ApiException {
        try {
	        // The fetcher is created on first use and reused for later requests on this task.
	        if(client == null) {
	        	client = new NetTextFetcher();
	        }
	        AppContext ac = getAppContext();
	        return client.fetch(url,ac);
        } catch (Exception e) {
			// ApiExceptions pass through unchanged and any other failure is wrapped as a network
			// error, so callers only ever see ApiException.
			if (e instanceof ApiException) {
				throw (ApiException)e;
			}
			throw ApiException.networkError(e);
        }
	}
	
	protected String sendMultipart(String url, Map<String, Object> params,
		Map<String, File> files) throws ApiException {
        try {
	        return HttpRequests.postMultipart(url, params, files, getAppContext());
        } catch (Exception e) {
			if (e instanceof ApiException) {
				throw (ApiException)e;
			}
			throw ApiException.networkError(e);
        }
	}
	
	protected String requestPlain() throws ApiException {
		return sendRequest(appendParams(url, params));
	}

	protected String requestMultipart() throws ApiException {
		return sendMultipart(url, params, files);
	}
	

	/**
	 * Adds "?" if it is absent, then "&key=value" per entry in the map's iteration order, and
	 * removes the "?&" join. For example, "/a" with {k=1} gives "/a?&k=1" and then "/a?k=1", while
	 * "/a?x=2" gives "/a?x=2&k=1". Values are written with String.valueOf as they are, and params
	 * must not be null.
	 */
	protected static String appendParams(String url, Map<String, Object> params) {
		StringBuilder sb = new StringBuilder(url);
		if (sb.indexOf("?") < 0) {
			sb.append('?');
		}
		for (String key : params.keySet()) {
			sb.append('&')
				.append(key)
				.append('=')
				.append(String.valueOf(params.get(key)));
		}
		return sb.toString().replace("?&", "?");
	}
}
