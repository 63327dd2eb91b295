/*
 * Registers an email account. start POSTs the account, the encoded password, the invite code, the
 * email and the device id with a signature, and the reply drives SignupListener. On a reply,
 * onResult fires first with the raw credentials, then handleResponse either toasts the server
 * message or calls onSuccess, and onFinish comes last. A network error shows a toast and calls
 * only onFinish.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.widget.Toast;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.CryptoUtils2;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号（邮箱）注册：邀请码可为空
 */
public class SignupRequest {

	public interface SignupListener {
		void onResult(String account, String password);

		void onSuccess(String account, String password, boolean toMaindit, GetScoreInfo info);

		void onFinish();
	}

	private final Context context;
	private final String account;
	private final String password;
	private final String invite;
	private final String email;
	private final SignupListener listener;

	public SignupRequest(Context context, String account, String password, String invite, String email,
			SignupListener listener) {
		this.context = context;
		this.account = account;
		this.password = password;
		this.invite = invite;
		this.email = email;
		this.listener = listener;
	}

	public void start() {
		// The password is encoded by CryptoUtils2 before sending; the listener still receives the
		// plain value.
		HttpClient.post().url(ApiUrls.registUrl).addParam("account", account)
				.addParam("password", CryptoUtils2.encode(password)).addParam("code", invite)
				.addParam("email", email).addParam("device", AppUtils.getDeviceId(context))
				.sign(true, null).tag(context).build().execute(new ResultCallback2() {
					@Override
					public void onResponse(Object response, int id) {
						// Runs before the reply is checked, so it fires even when registration
						// fails.
						listener.onResult(account, password);
						handleResponse((String) response);
						listener.onFinish();
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						Toast.makeText(context, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
						listener.onFinish();
					}
				});
	}

	private void handleResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			// A missing code defaults to -1, so such a reply counts as failure and toasts its msg,
			// which may be empty.
			if (json.optInt("code", -1) != 0) {
				Toast.makeText(context, json.optString("msg"), Toast.LENGTH_SHORT).show();
				return;
			}
			GetScoreInfo info = null;
			JSONObject data = json.optJSONObject("data");
			if (data != null && data.has("get_score")) {
				info = new GetScoreInfo();
				info.parseJson(data.getJSONObject("get_score"));
			}
			// toMaindit is always true; info stays null unless data carries get_score.
			listener.onSuccess(account, password, true, info);
		} catch (JSONException e) {
			// A parse failure only toasts; onSuccess is skipped, and the caller's onFinish still
			// runs.
			Toast.makeText(context, "数据解析异常", Toast.LENGTH_SHORT).show();
		}
	}
}
