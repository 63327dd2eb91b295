/*
 * Adds books to a user's collection on the server and mirrors a successful insert in
 * CollectManager's shared collectedBooks list. buildRequest turns the id list into a JSON array
 * string and posts it. The post also carries the user id, the push flag, the auto flag as 0 or 1,
 * and the device id read at construction. onSuccess appends the parsed entry when the server's
 * insert count is positive. dispatchMessage calls onFinish after each dispatched message.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.ui.collect.CollectManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectAddRequest extends RequestTask {
	protected CollectAddCallback listener;
	protected int userId;
	protected List<Integer> chapterIds;
	protected int pushFlag;
	protected boolean autoFlag;
	protected String device;

	public CollectAddRequest(Context context, int userid, List<Integer> cids, int push, boolean auto, CollectAddCallback cb) {
		super(context);
		this.userId = userid;
		this.chapterIds = cids;
		this.pushFlag = push;
		this.autoFlag = auto;
		this.listener = cb;
		device = AppUtils.getDeviceId(context);
	}

	@Override
	protected void onSuccess(Message message) {
		super.onSuccess(message);
		ResponseHolder holder = (ResponseHolder) message.obj;
		try {
			JSONObject json = holder.getJson();
			if (json.has("data")) {
				JSONObject data = json.getJSONObject("data");

				// A null or missing insert counts as 0, so nothing is added locally.
				int insert = data.isNull("insert") ? 0 : data.getInt("insert");
				if (insert > 0) {
					// 收藏成功
					CollectBook code = CollectManager.parseCollect(userId, data);
					// collectedBooks is reached through the class, so this add is visible to all
					// code using CollectManager.
					CollectManager.collectedBooks.add(code);
				}
			}
			// Fires even when insert is 0 or data is absent, as long as no JSONException was
			// thrown.
			if (listener != null) {
				listener.onSuccess(userId, chapterIds, pushFlag, autoFlag);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		holder.reset();
	}

	@Override
	protected String buildRequest() throws ApiException {
		String url = ApiUrls.collectAddUrl;
		Map<String, Object> params = new HashMap<String, Object>();
		int size = chapterIds.size();
		JSONArray array = new JSONArray();
		for (int i = 0; i < size; i++) {
			array.put(chapterIds.get(i));
		}
		// A list of 3 and 8 becomes the string "[3,8]", sent under the list key.
		String bookIds = array.toString();
		params.put("userid", userId);
		params.put("push", pushFlag);
		params.put("auto", autoFlag ? 1 : 0);
		params.put("list", bookIds);
		params.put("device", device);

		return sendMultipart(url, params, null);
	}

	@Override
	protected String handleResponse(String text, Message msg) throws ApiException {
		return parseResponse(text, msg);
	}

	@Override
	protected void dispatchMessage(Message msg) {
		// Runs after the base handling for every dispatched message, so onFinish is not limited to
		// the success path.
		super.dispatchMessage(msg);
		if (listener != null) {
			listener.onFinish();
		}
	}

	public interface CollectAddCallback {
		void onFinish();

		void onSuccess(int userid, List<Integer> cids, int push, boolean auto);
	}

}
