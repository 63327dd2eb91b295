/*
 * Asks the user-info endpoint for the logged-in user's own profile and passes four strings from
 * the reply's data object to ReplyTargetCallback. A body that cannot be read as JSON with a data
 * object, or an HTTP error, goes to onFailed instead.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.http.HttpRequest2;

/**
 * 读取当前用户的资料(用户名、头像、昵称、禁言到期时间), 供评论/回复框使用。
 */
public class AuthorInfoTask {

	public interface ReplyTargetCallback {
		void onLoaded(String userName, String head, String nickName, String forbidTime);

		void onFailed();
	}

	private final Context context;
	private final ReplyTargetCallback callback;

	public AuthorInfoTask(Context context, ReplyTargetCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void execute() {
		int userId = ((AppContext) context.getApplicationContext()).getUserId();
		HttpRequest2 request = new HttpRequest2(context, null, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object data) {
				try {
					// Missing fields come back as empty strings from optString; only a missing
					// data object fails.
					JSONObject d = new JSONObject(String.valueOf(data)).getJSONObject("data");
					callback.onLoaded(d.optString("username"), d.optString("head"), d.optString("nickname"),
							d.optString("endtime"));
				} catch (JSONException e) {
					callback.onFailed();
				}
			}
		});
		request.setUrl(ApiUrls.USER_INFO);
		request.addParam("userid", userId);
		// The same id is sent as requester and target, so the profile read is always the caller's
		// own.
		request.addParam("target_id", userId);
		request.setErrorCallback(new HttpRequest2.ErrorCallback() {
			@Override
			public void onError(com.netlib.http.core.HttpResponse response) {
				callback.onFailed();
			}
		});
		request.execute();
	}

	/**
	 * start and start2 both just run execute.
	 */
	public void start() {
		execute();
	}

	public void start2() {
		execute();
	}
}
