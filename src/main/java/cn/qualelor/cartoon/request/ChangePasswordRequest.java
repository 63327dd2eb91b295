/*
 * Changes a user's password by posting the username, the trimmed and encoded old and new
 * passwords, and the user id. The constructor checks the stored third-party platform info. When
 * that info is valid, it keeps the platform name and uid so buildRequest adds them too. onSuccess
 * reports the username and new password to the listener before looking at the response body.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.CryptoUtils2;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordRequest extends RequestTask {
	private ChangePasswordCallback listener;
	private int userId;
	private String username;
	private String password;
	private String newPassword;
	private String platform;
	private String platformUid;
	/**
	 * Set only when the platform info read in the constructor passes
	 * ThirdPartyLoginRequest.isValid. It decides whether platform and uid are sent.
	 */
	protected boolean thirdPartyLogin;

	public ChangePasswordRequest(Context context, String username, String password, String newpassword, int userid, ChangePasswordCallback cb) {
		super(context, true);
		this.username = username;
		this.password = password;
		this.newPassword = newpassword;
		this.listener = cb;
		this.userId = userid;
		Map<String, String> platformInfo = ThirdPartyLoginRequest.getPlatformInfo(context);
		if (ThirdPartyLoginRequest.isValid(platformInfo)) {
			thirdPartyLogin = true;
			// Both values are trimmed, so leading or trailing spaces in the stored info are not
			// sent.
			platform = platformInfo.get("platform_from").trim();
			platformUid = platformInfo.get("platform_uid").trim();
		}
	}

	@Override
	protected void onSuccess(Message message) {
		super.onSuccess(message);
		ResponseHolder holder = (ResponseHolder) message.obj;
		if (listener != null) {
			// Called before the body is parsed, so a malformed data field does not stop the caller
			// from hearing of success.
			listener.onSuccess(username, newPassword);
		}
		JSONObject json;
		try {
			json = holder.getJson();
			// 数据结构
			if (json.has("data")) {
				json.getJSONObject("data");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		holder.reset();
	}

	@Override
	protected String buildRequest() throws ApiException {
		String url = ApiUrls.changePasswordUrl;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		// trim
		password = password.trim();
		// Trimming writes back to the fields, so the newPassword later handed to onSuccess is the
		// trimmed value.
		newPassword = newPassword.trim();
		// 加密
		String encodedPassword = CryptoUtils2.encode(password);
		// Both passwords go through CryptoUtils2.encode after trimming, and only the encoded
		// values are put in params.
		String encodedNewPassowrd = CryptoUtils2.encode(newPassword);

		params.put("pwd", encodedPassword);
		params.put("new_pwd", encodedNewPassowrd);
		// 改密码时把userid发过去
		params.put("userid", userId);
		if (thirdPartyLogin) {
			params.put("platform", platform);
			params.put("uid", platformUid);
		}
		return sendMultipart(url, params, null);
	}

	@Override
	protected String handleResponse(String text, Message msg) throws ApiException {
		return super.parseResponse(text, msg);
	}

	public interface ChangePasswordCallback  {
		void onSuccess(String username, String password);
	}

}
