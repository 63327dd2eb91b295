/*
 * buildRequest sends the user, cursor, thread id and type as a GET query, and handleResponse
 * passes the reply to parseResponse. onSuccess turns data.data into AdviceItem objects and passes
 * them to the callback with data.end, the next cursor. A rejected reply (onResponse) and a failed
 * request (onError) both end in onFailure. Every callback use is skipped when callback is null.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.AdviceItem;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;

/**
 * Fetches one page of the messages of an advice thread (the comment list of the thread's id),
 * starting at cursor.
 */
public class AdviceDetailRequest extends RequestTask {

	private int userId;
	private int adviceId;
	private int cursor;
	private int type;
	private Callback callback;

	public AdviceDetailRequest(Context context, int userId, int adviceId, int cursor, int type,
			Callback callback) {
		super(context);
		this.userId = userId;
		this.adviceId = adviceId;
		this.cursor = cursor;
		this.type = type;
		this.callback = callback;
	}

	public interface Callback {
		/**
		 * @param cursor the start of the next page
		 */
		void onSuccess(int cursor, List<AdviceItem> items);

		void onFailure();
	}

	@Override
	protected String buildRequest() throws ApiException {
		// All four values are ints, so they go into the query without encoding.
		return sendRequest(ApiUrls.commentListUrl + "?&userid=" + userId + "&start=" + cursor
				+ "&targetid=" + adviceId + "&type=" + type);
	}

	@Override
	protected String handleResponse(String response, Message msg) throws ApiException {
		return parseResponse(response, msg);
	}

	@Override
	protected void onSuccess(Message msg) {
		super.onSuccess(msg);
		ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
		List<AdviceItem> items = new ArrayList<AdviceItem>();
		int end = 0;
		// Parsing is best effort: a missing data object or a non-object entry is logged. onSuccess
		// still reports the items built before the failure, with the end read so far, or 0 if none
		// was read.
		try {
			JSONObject data = holder.getJson().getJSONObject("data");
			end = data.optInt("end");
			JSONArray array = data.optJSONArray("data");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				AdviceItem item = new AdviceItem();
				item.setId(json.optInt("id"));
				item.setUserId(json.optInt("userid"));
				// Content is stored after StringUtils.decodeText, not as the raw string.
				item.setContent(StringUtils.decodeText(json.optString("content")));
				item.setOpId(json.optInt("opid"));
				item.setTime(json.optLong("time"));
				item.setType(json.optInt("type"));
				items.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.reset();
		if (callback != null) {
			callback.onSuccess(end, items);
		}
	}

	@Override
	protected void onResponse(Message msg) {
		super.onResponse(msg);
		if (callback != null) {
			callback.onFailure();
		}
	}

	@Override
	protected void onError(Message msg) {
		super.onError(msg);
		if (callback != null) {
			callback.onFailure();
		}
	}
}
