/*
 * Sends the image id as cid through RequestTask. After the base class's own success handling, it
 * hands the response's data object to the callback together with params and files.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.RequestTask;

import org.json.JSONException;

/**
 * 一张图的弹幕条数; 成功时把应答的 data(JSONObject) 交给回调的 onResult
 */
public class DanmuCountRequest extends RequestTask {

	public DanmuCountRequest(Context context, int userId, int imageId) {
		super(context);
		setUserId(userId);
		putParam("cid", imageId);
	}

	@Override
	protected void onSuccess(Message message) {
		super.onSuccess(message);
		// A reply without a data object only logs the JSONException, and the callback then gets no
		// result.
		try {
			Object data = ((ResponseHolder) message.obj).getJson().getJSONObject("data");
			if (callback != null) {
				callback.onResult(data, params, files);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String buildRequest() throws ApiException {
		setUrl(ApiUrls.DANMA_COUNT_URL);
		return execute();
	}
}
