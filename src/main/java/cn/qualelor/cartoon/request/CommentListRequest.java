/*
 * Loads one page of comments for a target and hands them to a callback together with paging
 * values. buildRequest sends a query string built from the user, the start offset, the target id
 * and the type. onSuccess reads end and main_status from the data object and, unless its data
 * value is an empty string, fills a list through parseComments. The refresh flag goes unchanged
 * into both the success and the failure callbacks, so the caller can tell a reload from a later
 * page.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.AdviceBean;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;

public class CommentListRequest extends RequestTask {

	private CommentListCallback listener;
	private int userId;
	private int targetId;
	private int type;
	private int start;
	private boolean refresh;

	public CommentListRequest(Context context, int user, int target, int type, int start, boolean refresh,
			CommentListCallback callback) {
		super(context);
		this.userId = user;
		this.targetId = target;
		this.start = start;
		this.type = type;
		this.listener = callback;
		this.refresh = refresh;
	}

	public interface CommentListCallback {
		void onSuccess(int userId, int start, int end, int main_status, List<AdviceBean> comments, boolean refresh);
		void onFailure(boolean refresh);
		void onStart();
	}

	/**
	 * Reads the array under data of the object it is given, clearing objects first so the list
	 * holds only this page. Null fields become 0 or an empty string, and content is passed through
	 * StringUtils.decodeText. Any JSONException is rethrown as ApiException; otherwise the method
	 * returns true.
	 */
	protected boolean parseComments(JSONObject response,
			List<AdviceBean> objects) throws ApiException {
		try {
			if (response.has("data")) {
				JSONArray jsonAdd = response.getJSONArray("data");
				int size = jsonAdd.length();
				Log.d("parseJsonBegin", "length:" + size);
				objects.clear();
				for (int i = 0; i < size; i++) {
					JSONObject jsonObj = jsonAdd.getJSONObject(i);
					AdviceBean advice = new AdviceBean();
					advice.setUserId(jsonObj.isNull("userid") ? 0 : jsonObj.getInt("userid"));
					advice.setUsername(jsonObj.isNull("username") ? "" : jsonObj.getString("username"));
					advice.setContent(StringUtils.decodeText(jsonObj.isNull("content") ? "" : jsonObj.getString("content")));
					advice.setOpId(jsonObj.isNull("opid") ? 0 : jsonObj.getInt("opid"));
					advice.setOpName(jsonObj.isNull("opname") ? "" : jsonObj.getString("opname"));
					advice.setTime(jsonObj.isNull("time") ? 0 : jsonObj.getLong("time"));
					advice.setTargetId(jsonObj.isNull("targetid") ? 0 : jsonObj.getInt("targetid"));
					advice.setId(jsonObj.isNull("id") ? 0 : jsonObj.getInt("id"));
					advice.setStatus(jsonObj.isNull("status") ? 0 : jsonObj.getInt("status"));
					objects.add(advice);
				}
			}
		} catch (JSONException e) {
			throw ApiException.fromJsonException(e);
		}
		return true;
	}

	@Override
	protected void onSuccess(Message msg) {
		super.onSuccess(msg);
		ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
		try {
			JSONObject response = holder.getJson();
			if (response.has("data")) {
				JSONObject jsonData = response.getJSONObject("data");
				// A missing or null end or main_status defaults to 0.
				int end = jsonData.isNull("end") ? 0 : jsonData.getInt("end");
				int main_status = jsonData.isNull("main_status") ? 0 : jsonData.getInt("main_status");
				ArrayList<AdviceBean> comments = new ArrayList<AdviceBean>();
				String data = jsonData.getString("data");
				if (!data.equals("")) {
					// parseComments is given jsonData, the inner object, so the comments come from
					// data.data. When data is an empty string, the callback gets an empty list.
					parseComments(jsonData, comments);
				}
				if (listener != null) {
					listener.onSuccess(userId, start, end, main_status, comments, refresh);
				}
			}
		} catch (Exception e) {
			// This catches both JSONException and the ApiException from parseComments, so a bad
			// payload skips the callback while holder.reset still runs.
			e.printStackTrace();
		}
		holder.reset();
	}

	@Override
	protected String buildRequest() throws ApiException {
		String url = ApiUrls.commentListUrl;
		// Example: userId 2, start 0, targetId 9 and type 1 give url +
		// "?&userid=2&start=0&targetid=9&type=1".
		return sendRequest(url + "?&userid=" + userId + "&start=" + start
				+ "&targetid=" + targetId + "&type=" + type);
	}
	
	@Override
	protected String handleResponse(String response, Message msg)
			throws ApiException {
		return parseResponse(response, msg);
	}
	
	@Override
	protected void finishLoading() {
		super.finishLoading();
		if (listener != null) {
			// The listener's onStart is fired from finishLoading, after the base class step.
			listener.onStart();
		}
	}
	
	@Override
	protected void onResponse(Message msg) {
		super.onResponse(msg);
		// The failure callback receives the same refresh flag the request was created with.
		listener.onFailure(refresh);
	}
	
}
