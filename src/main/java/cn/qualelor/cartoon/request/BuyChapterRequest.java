/*
 * Buys one chapter for a user by posting the chapter id and user id as a multipart form. On
 * success, a response containing a data object triggers listener.onSuccess and a success toast.
 * onResponse reads the message object as a RequestError and passes its code to onFailure. onError
 * only runs the base handling, so those errors reach no callback.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyChapterRequest extends RequestTask {
	private BuyChapterCallback listener;
	private int userId;
	private int chapterId;

	public BuyChapterRequest(Context context, int cid, int userid, BuyChapterCallback cb) {
		super(context, true);
		this.chapterId = cid;
		this.userId = userid;
		this.listener = cb;
	}

	@Override
	protected void onSuccess(Message message) {
		super.onSuccess(message);
		ResponseHolder holder = (ResponseHolder) message.obj;
		try {
			JSONObject json = holder.getJson();
			if (json.has("data")) {
				// Fetched so that a data value that is not an object throws JSONException, which
				// skips both the callback and the toast.
				json.getJSONObject("data");

				if (listener != null) {
					listener.onSuccess(userId, chapterId);
				}
				

				// The toast appears even when listener is null.
				AppUtils.showToast(context, "购买成功");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reset whether or not parsing threw.
		holder.reset();
	}

	@Override
	protected void onResponse(Message message) {
		super.onResponse(message);
		if (listener != null) {
			// The cast happens only when a listener is set.
			RequestError error = (RequestError) message.obj;
			listener.onFailure(userId, chapterId, error.getCode());
		}
	}

	@Override
	protected void onError(Message message) {
		super.onError(message);
	}

	@Override
	protected String buildRequest() throws ApiException {
		String url = ApiUrls.buyChapterUrl;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("cid", chapterId);
		params.put("userid", userId);
		return sendMultipart(url, params, null);
	}

	@Override
	protected String handleResponse(String text, Message msg) throws ApiException {
		return super.parseResponse(text, msg);
	}

	public interface BuyChapterCallback {
		void onSuccess(int userid, int chapterId);

		void onFailure(int userid, int chapterId, int error);
	}

}
