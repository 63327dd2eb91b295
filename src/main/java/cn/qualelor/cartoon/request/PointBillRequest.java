/*
 * Fetches one page of the user's point history from start, maps each entry onto a BookInfo, and
 * hands callback.onResult a map of start, end and list. The constructor stores the user id and
 * start as request parameters. buildRequest points the shared RequestTask at the score bill URL
 * and runs it, and onSuccess parses the reply.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.BookInfo;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分明细的一页(从 start 起)。回调得到 {start, end, list}: list 的每项以 BookInfo 带回,
 * status 为积分变动, author 为来由, updateTime 为时间(秒)。
 */
public class PointBillRequest extends RequestTask {

	public PointBillRequest(Context context, int userId, int start) {
		super(context);
		setUserId(userId);
		putParam("start", start);
	}

	@Override
	protected void onSuccess(Message message) {
		super.onSuccess(message);
		try {
			// getJSONObject throws when "data" is missing, so the catch below skips the callback
			// entirely; a missing "list" instead gives an empty list through the null check in the
			// loop.
			JSONObject data = ((ResponseHolder) message.obj).getJson().getJSONObject("data");
			ArrayList<BookInfo> list = new ArrayList<BookInfo>();
			JSONArray items = data.optJSONArray("list");
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				BookInfo info = new BookInfo();
				// optInt, optString and optLong fall back to 0 or "" when a field is absent, so a
				// partial item still becomes an entry.
				info.setStatus(item.optInt("score"));
				info.setAuthor(item.optString("title"));
				info.setUpdateTime(item.optLong("time"));
				list.add(info);
			}
			Map<String, Object> result = new HashMap<String, Object>();
			// Both start and end default to 0 when the reply omits them.
			result.put("start", data.optInt("start"));
			result.put("end", data.optInt("end"));
			result.put("list", list);
			if (callback != null) {
				callback.onResult(result, params, files);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String buildRequest() throws ApiException {
		setUrl(ApiUrls.SCORE_BILL_URL);
		return execute();
	}
}
