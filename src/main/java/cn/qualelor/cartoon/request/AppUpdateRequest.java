/*
 * Asks the server whether there is a newer app version than the one passed in. The constructor
 * stores the app id and current version name in info, and buildRequest appends info's version to
 * the update URL. onSuccess reads the first element of the response's data array into a new
 * AppVersionInfo. It reports onUpdate when that element has an id and onNoUpdate when it does not.
 * Both onResponse and onError forward to the callback's onError, and every callback is skipped
 * when listener is null.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.AppVersionInfo;
import cn.qualelor.cartoon.common.RequestTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateRequest extends RequestTask {
	private AppUpdateCallback listener;
	/**
	 * Describes the installed app: created here, filled in the constructor, and passed back
	 * unchanged as the current argument of each callback.
	 */
	private AppVersionInfo info = new AppVersionInfo();

	public AppUpdateRequest(Context context, int appId, String curVer, AppUpdateCallback listener) {
		super(context, true);
		info.setId(appId);
		info.setVersionName(curVer);
		// 不需要回调可设为null
		this.listener = listener;
	}

	@Override
	protected void onResponse(Message message) {
		super.onResponse(message);
		// Server responses that reach onResponse go to the same callback method that onError below
		// uses.
		if (listener != null) {
			listener.onError(message, info);
		}
	}

	@Override
	protected void onError(Message message) {
		super.onError(message);
		if (listener != null) {
			listener.onError(message, info);
		}
	}

	@Override
	protected void onSuccess(Message message) {
		super.onSuccess(message);
		ResponseHolder holder = (ResponseHolder) message.obj;
		JSONObject json;
		try {
			// When the response has no data key, none of the callbacks fire.
			json = holder.getJson();
			// 数据结构
			if (json.has("data")) {
				// Only index 0 of data is read. An empty array makes getJSONObject throw
				// JSONException, which the catch below turns into onNoUpdate.
				JSONObject dataArray = json.getJSONArray("data").getJSONObject(0);
				if (dataArray.has("id")) {

					AppVersionInfo version = new AppVersionInfo();
					version.setId(dataArray.getInt("id"));
					// Missing optional keys fall back to "" for strings and to 0 for time and
					// package size.
					version.setVersionName(dataArray.has("version_name") ? dataArray.getString("version_name") : "");
					version.setUrl(dataArray.has("url") ? dataArray.getString("url") : "");
					version.setTime(dataArray.has("time") ? dataArray.getLong("time") : 0L);
					version.setPackageName(dataArray.has("package_name") ? dataArray.getString("package_name") : "");
					version.setPackageSize(dataArray.has("package_size") ? dataArray.getInt("package_size") : 0);

					if (listener != null) {
						listener.onUpdate(info, version);
					}
				} else {
					if (listener != null) {
						listener.onNoUpdate(info);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onNoUpdate(info);
			}
		}

		// Reset after parsing, whether or not a callback fired or an exception was caught.
		holder.reset();
	}

	@Override
	protected String buildRequest() throws ApiException {
		super.buildRequest();
		// If info.getVersion() returns "1.2", this yields appUpdateUrl + "?version=1.2". The value
		// is appended as-is, with no URL encoding.
		String url = ApiUrls.appUpdateUrl + "?version=" + info.getVersion();
		return sendRequest(url);
	}

	@Override
	protected String handleResponse(String text, Message msg) throws ApiException {
		return super.parseResponse(text, msg);
	}

	/**
	 * Callbacks run from the message handlers above, and current is always the info object built
	 * in the constructor.
	 */
	public interface AppUpdateCallback {
		void onNoUpdate(AppVersionInfo current);
		void onUpdate(AppVersionInfo current, AppVersionInfo last);
		void onError(Message message, AppVersionInfo current);
	}

}
