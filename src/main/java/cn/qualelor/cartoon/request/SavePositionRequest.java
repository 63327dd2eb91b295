/*
 * Saves a user's reading position in a book chapter by posting the chapter id, book id, page
 * position and user id. Every outcome reports back to the listener with the same six values given
 * to the constructor. These include the label and subtitle, which are never sent, so the caller
 * can tell which save ended. onResponse and onError both call onFailure. onSuccess calls the
 * listener's onSuccess whether or not the body parses.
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

import org.json.JSONException;
import org.json.JSONObject;

public class SavePositionRequest extends RequestTask {

	private String subtitle;
	private String label;
	protected int bookId;
	protected int cid;
	protected int pos;
	protected int userId;
	protected SavePositionCallback listener;

	public SavePositionRequest(Context context, int bookId, int cid,
			int page, int userId, SavePositionCallback callback,
			String label, String subTitle) {
		super(context, true);
		this.bookId = bookId;
		this.cid = cid;
		// The page argument is stored as pos and sent under the pos key.
		this.pos = page;
		this.userId = userId;
		this.listener = callback;
		// new String copies the text, and a null label or subTitle makes the constructor throw
		// NullPointerException.
		this.label = new String(label);
		this.subtitle = new String(subTitle);
	}

	@Override
	protected void onResponse(Message message) {
		// super.onResponse is not called; this only ends loading and reports failure.
		finishLoading();
		if (listener != null) {
			listener.onFailure(bookId, cid, pos, userId, label, subtitle);
		}
	}

	@Override
	protected void onError(Message message) {
		// Unlike onResponse, this keeps the base error handling before reporting failure.
		super.onError(message);
		if (listener != null) {
			listener.onFailure(bookId, cid, pos, userId, label, subtitle);
		}
	}

	@Override
	protected void onSuccess(Message message) {
		super.onSuccess(message);
		ResponseHolder holder = (ResponseHolder) message.obj;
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
		// Reached even after a JSONException, so a parsed body is not required to report success.
		if (listener != null) {
			listener.onSuccess(bookId, cid, pos, userId, label, subtitle);
		}
		holder.reset();
	}

	@Override
	protected String buildRequest() throws ApiException {
		String url = ApiUrls.savePositionUrl;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("cid", cid);
		params.put("bid", bookId);
		params.put("pos", pos);
		// 阅读的时候把userid发过去
		params.put("userid", userId);
		return sendMultipart(url, params, null);
	}

	@Override
	protected String handleResponse(String text, Message msg) throws ApiException {
		return super.parseResponse(text, msg);
	}

	public interface SavePositionCallback {
		void onSuccess(int bookId, int cid, int pos,int userid, String label, String subtitle);

		void onFailure(int bookId, int cid, int pos, int userid, String label, String subtitle);
	}

}
