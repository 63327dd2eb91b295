/*
 * Sends a password of a given type for a user and, on a successful reply, hands back the user id,
 * the password as given, and the type. buildRequest encrypts the password with CryptoUtils2 before
 * posting it as pwd. onSuccess does not read the response body.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.CryptoUtils2;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.api2.ApiResponse2;

public class PasswordRequest extends RequestTask {

	String password;
	int type;
	int userId;
	PasswordCallback listener;

	public PasswordRequest(Context context, int userId, String password,
			int type, PasswordCallback callback) {
		super(context, true);
		this.userId = userId;
		this.password = password;
		this.type = type;
		this.listener = callback;
	}

	public interface PasswordCallback {
		void onStart();

		void onSuccess(int userId, String password, int type);
	}
	
	@Override
	protected void finishLoading() {
		// The listener's onStart is invoked from finishLoading, after the base class has run its
		// own step.
		super.finishLoading();
		if (listener != null) {
			listener.onStart();
		}
	}

	@Override
	protected void onSuccess(Message msg) {
		super.onSuccess(msg);
		ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
		if (listener != null) {
			// The callback gets the unencrypted password kept in the field, not the pwd value that
			// was sent.
			listener.onSuccess(userId, password, type);
		}
		holder.reset();
	}

	@Override
	protected String buildRequest() throws ApiException {
		String url = ApiUrls.passwordUrl;
		String pwd = CryptoUtils2.encrypt(password);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", userId);
		params.put("pwd", pwd);
		params.put("type", type);
		return sendMultipart(url, params, null);
	}
	
	@Override
	protected String handleResponse(String response, Message msg)
			throws ApiException {
		return super.parseResponse(response, msg);
	}

}
