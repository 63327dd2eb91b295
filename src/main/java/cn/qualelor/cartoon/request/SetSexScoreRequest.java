/*
 * Posts a user's sex setting and reports any score the server grants for it. buildRequest sends
 * sex and userid as a multipart form, and handleResponse defers to the base parseResponse.
 * onSuccess reads data.get_score into a GetScoreInfo when present. The listener gets that info,
 * possibly null, along with the user id and sex, and finishLoading adds an onFinish call.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SetSexScoreRequest extends RequestTask {
	protected SetSexScoreCallback listener;
	/**
	 * Sent as given, with no range check here.
	 */
	protected int sex;
	protected int userId;

	public SetSexScoreRequest(Context context, int user_id, int sex,
			SetSexScoreCallback listener) {
		super(context, true);
		this.sex = sex;
		this.userId = user_id;
		this.listener = listener;
	}

	@Override
	protected void onSuccess(Message message) {
		super.onSuccess(message);
		ResponseHolder holder = (ResponseHolder) message.obj;
		GetScoreInfo getScoreInfo = null;
		JSONObject json;
		try {
			json = holder.getJson();
			if (json.has("data")) {
				JSONObject data = json.getJSONObject("data");
				
				if (data.has("get_score")) {
					JSONObject getScore = data.getJSONObject("get_score");
					getScoreInfo = new GetScoreInfo();
					getScoreInfo.parseJson(getScore);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Invoked even if the body had no get_score or failed to parse, so callers must allow a
		// null getScoreInfo.
		if (listener != null) {
			listener.onSuccess(getScoreInfo, userId, sex);
		}

		holder.reset();
	}

	@Override
	protected String buildRequest() throws ApiException {
		String url = ApiUrls.setSexUrl;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sex", sex);
		params.put("userid", userId);
		return sendMultipart(url, params, null);
	}

	@Override
	protected String handleResponse(String text, Message msg)
			throws ApiException {
		return super.parseResponse(text, msg);
	}

	@Override
	protected void finishLoading() {
		// onFinish follows the base finishLoading work.
		super.finishLoading();
		if (listener != null) {
			listener.onFinish();
		}
	}

	public interface SetSexScoreCallback {
		void onFinish();

		void onSuccess(GetScoreInfo getScoreInfo, int userid, int sex);
	}

}
