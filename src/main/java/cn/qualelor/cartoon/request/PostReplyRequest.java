/*
 * Posts a reply to a target item and returns the created entry as an AdviceItem. It uses the same
 * URL and field names as the feedback post, but sends the given target id. onSuccess builds the
 * item from the data object, passing its content through StringUtils.decodeText. Both onResponse
 * and onError end in onFailure.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.AdviceItem;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;

public class PostReplyRequest extends RequestTask {

	private PostReplyCallback listener;
	private int userId;
	private int targetId;
	private String content;
	private String connectType;
	private String connect;

	public PostReplyRequest(Context context, int userId, String content, int targetId,
			PostReplyCallback callback) {
		super(context);
		this.userId = userId;
		// The content is copied; a null content throws NullPointerException here.
		this.content = new String(content);
		this.targetId = targetId;
		this.listener = callback;
	}

	public interface PostReplyCallback {
		void onSuccess(AdviceItem advice);
		void onFailure();
	}

	@Override
	protected void onSuccess(Message msg) {
		super.onSuccess(msg);
		ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
		AdviceItem advice = null;
		try {
			JSONObject response = holder.getJson();
			// 预期返回一条信息记录的JSON数据
			if (response.has("data")) {
				JSONObject jsonInfo = response.getJSONObject("data");
				advice = new AdviceItem();
				// Null fields default to 0 or an empty string, and time is read as a long.
				advice.setId(jsonInfo.isNull("id") ? 0 : jsonInfo.getInt("id"));
				advice.setUserId(jsonInfo.isNull("userid") ? 0 : jsonInfo.getInt("userid"));
				advice.setContent(StringUtils.decodeText(jsonInfo.isNull("content") ? "" : jsonInfo.getString("content")));
				advice.setOpId(jsonInfo.isNull("opid") ? 0 : jsonInfo.getInt("opid"));
				advice.setTime(jsonInfo.isNull("time") ? 0 : jsonInfo.getLong("time"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.reset();
		if (listener != null) {
			// The callback runs after reset even when data is missing or parsing threw, so advice
			// may be null or only partly set.
			listener.onSuccess(advice);
		}
	}

	@Override
	protected String buildRequest() throws ApiException {
		String url = ApiUrls.postUrl;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			String content = this.content;
			params.put("userid", userId);
			params.put("content", content);
			params.put("connect_type", connectType);
			params.put("connect", connect);
			// The target id is the one value that differs from a feedback post, where it is 0.
			params.put("targetid", targetId);
			params.put("device", AppUtils.getDeviceInfo(context));
			return sendMultipart(url, params, null);
		} catch (Exception e) {
			// An ApiException passes through; other exceptions are wrapped by
			// ApiException.fromException.
			if (e instanceof ApiException) {
				throw (ApiException) e;
			} else {
				throw ApiException.fromException(e);
			}
		}
	}

	@Override
	protected String handleResponse(String response, Message msg)
			throws ApiException {
		return parseResponse(response, msg);
	}
	
	@Override
	protected void onResponse(Message msg) {
		super.onResponse(msg);
		if (listener != null) {
			// Failure is reported after the base handling in super.onResponse.
			listener.onFailure();
		}
	}
	
	@Override
	protected void onError(Message msg) {
		super.onError(msg);
		if (listener != null) {
			listener.onFailure();
		}
	}

}
