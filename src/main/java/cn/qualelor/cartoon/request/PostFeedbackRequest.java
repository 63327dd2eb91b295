/*
 * Posts a feedback message with contact details and returns the server's record id and user id to
 * the caller. buildRequest sends the content, the contact type and value, target id 0 and device
 * info as multipart. onSuccess turns the data object into a ReportSubmitInfo whose content is the
 * text held locally. Both onResponse and onError end in onFailure.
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
import cn.qualelor.cartoon.api2.ReportSubmitInfo;
import cn.qualelor.cartoon.common.RequestTask;

public class PostFeedbackRequest extends RequestTask {

	private PostFeedbackCallback listener;
	private int userId;
	private String content;
	private String connectType;
	private String connect;

	public PostFeedbackRequest(Context context, int userId, String content,
			String connectType, String connect, PostFeedbackCallback callback) {
		super(context);
		this.userId = userId;
		// new String copies content; a null content throws NullPointerException here.
		this.content = new String(content);
		this.listener = callback;
		this.connectType = connectType;
		this.connect = connect;
	}

	public interface PostFeedbackCallback {
		void onSuccess(ReportSubmitInfo reportSubmitInfo);

		void onFailure();
	}

	@Override
	protected void onSuccess(Message msg) {
		super.onSuccess(msg);
		ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
		ReportSubmitInfo info = null;
		try {
			JSONObject response = holder.getJson();
			// 预期返回一条信息记录的JSON数据
			if (response.has("data")) {
				JSONObject jsonInfo = response.getJSONObject("data");
				info = new ReportSubmitInfo();
				info.setId(jsonInfo.isNull("id") ? 0
						: jsonInfo.getInt("id"));
				info.setUserId(jsonInfo.isNull("userid") ? 0
						: jsonInfo.getInt("userid"));
				// The content comes from this request, not from the reply.
				info.setContent(content);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.reset();
		if (listener != null) {
			// Called even when data is absent or parsing failed, so info can be null or only
			// partly filled.
			listener.onSuccess(info);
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
			// Always 0 here. PostReplyRequest sends the same fields to the same URL with a real
			// target id.
			params.put("targetid", 0);
			params.put("device", AppUtils.getDeviceInfo(context));
			return sendMultipart(url, params, null);
		} catch (Exception e) {
			// An ApiException passes through unchanged; anything else is wrapped by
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
