/*
 * Registers an account by posting the nickname, username and password as a multipart form. The
 * constructor checks the stored third-party platform info, and when it is valid buildRequest also
 * sends the user id. onSuccess reports the username and nickname without reading the response
 * body. finishLoading adds an onFinish callback.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.HashMap;
import java.util.Map;

public class RegisterRequest extends RequestTask {
	protected RegisterCallback listener;
	protected String nickname;
	protected String username;
	protected String password;
	/**
	 * True only when a valid third-party platform record exists at construction. It controls
	 * whether userid is sent.
	 */
	protected boolean loggedIn;
	protected int userId;

	public RegisterRequest(Context context, String nickname, String email,
			String password, int user_id, RegisterCallback listener) {
		super(context);
		this.nickname = nickname;
		// The email argument is stored as the username and sent under the username key.
		this.username = email;
		this.password = password;
		this.listener = listener;
		this.userId=user_id;
		Map<String, String> platformInfo = ThirdPartyLoginRequest
				.getPlatformInfo(context);
		if (ThirdPartyLoginRequest.isValid(platformInfo)) {
			loggedIn = true;
		}
	}

	@Override
	protected void onSuccess(Message message) {
		super.onSuccess(message);
		ResponseHolder holder = (ResponseHolder) message.obj;
		if (listener != null) {
			// The body in holder is not inspected before reset. Reaching onSuccess is enough to
			// report success.
			listener.onSuccess(username, nickname);
		}
		holder.reset();
	}

	@Override
	protected void finishLoading() {
		super.finishLoading();
		if (listener != null) {
			listener.onFinish();
		}
	}

	@Override
	protected String buildRequest() throws ApiException {
		String url = ApiUrls.registerUrl;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("nickname", nickname);
		params.put("username", username);
		
		params.put("pwd", password);
		if (loggedIn) {
			// 绑定账号时把userid发过去
			params.put("userid", userId);
		}
		return sendMultipart(url, params, null);
	}

	@Override
	protected String handleResponse(String text, Message msg)
			throws ApiException {
		return super.parseResponse(text, msg);
	}

	public interface RegisterCallback {
		void onFinish();

		void onSuccess(String username, String nickname);
	}

}
