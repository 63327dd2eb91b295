/*
 * Submits an invite code through RequestTask. The constructor stores the user id and the
 * URL-encoded code, buildRequest sets the URL and runs the request, handleResponse extracts the
 * data field, and onSuccess passes the resulting string to the callback.
 */
package cn.qualelor.cartoon.task;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.RequestTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 提交邀请码: 通过后回调 onVerified(服务器的提示), 不通过时提示服务器的消息
 */
public class InviteCodeTask extends RequestTask {

	public interface Callback {
		void onVerified(String data);
	}

	private final Callback verifyCallback;

	public InviteCodeTask(Context context, int userId, String code, Callback callback) {
		super(context, true);
		setUserId(userId);
		try {
			// Java guarantees UTF-8 support, so the catch below does not run in practice. If it
			// did, the code parameter would be missing.
			putParam("code", URLEncoder.encode(code, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		verifyCallback = callback;
	}

	@Override
	protected String buildRequest() throws ApiException {
		setUrl(ApiUrls.INVITE_CODE_URL);
		return execute();
	}

	@Override
	protected String handleResponse(String text, Message m) throws ApiException {
		// A null body gives null without calling parseDataField.
		return text != null ? parseDataField(text, m) : null;
	}

	@Override
	protected void onSuccess(Message m) {
		verifyCallback.onVerified((String) m.obj);
	}
}
