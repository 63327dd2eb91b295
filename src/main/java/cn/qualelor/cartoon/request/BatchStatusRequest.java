/*
 * Asks the server which of a user's collected books need updating and sets the item status of each
 * returned id to 0. buildRequest sends the book ids from items as a JSON array, with the user id
 * and the device id read at construction. onSuccess reads the ids back from the ResponseHolder in
 * the message, updates each status through the app's API client, and passes those ids to the
 * callback with the original list and user id.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatchStatusRequest extends RequestTask {
	
	String device;
	int userId;
	List<CollectBook> items;

	public BatchStatusRequest(Context context, List<CollectBook> items, int userId,
			BatchCallback callback) {
		super(context, true);
		this.items = items;
		this.userId = userId;
		this.listener = callback;
		AppContext appContext = AppUtils.getAppContext(context);
		// The device id is read once here and reused every time the request is built.
		device = new String(appContext.getAppDeviceId());
	}
	
	BatchCallback listener;
	
	public interface BatchCallback {
		void onSuccess(List<Integer> needUpdates, List<CollectBook> items, int userId);
	}
	
	@Override
	protected void onSuccess(Message msg) {
		super.onSuccess(msg);
		ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
		try {
			AppContext appContext = AppUtils.getAppContext(context);
			JSONObject response = holder.getJson();
			// Ids sit two levels down, under data.data. If either level is missing, nothing is
			// updated and the callback is not called.
			if (response.has("data")) {
				JSONObject jsonData = response.getJSONObject(
						"data");
				if (jsonData.has("data")) {
					List<Integer> needUpdates = new ArrayList<Integer>();
					JSONArray jsonIds = jsonData.getJSONArray("data");
					int size = jsonIds.length();
					for (int i = 0; i < size; i++) {
						int bookId = jsonIds.getInt(i);
						needUpdates.add(bookId);
						
						// Status is set as each id is read. If a later element is not an integer,
						// the earlier ids are already at 0, the JSONException skips the callback,
						// and reset still runs below.
						appContext.getApiClient().setItemStatus(bookId, 0);
					}
					// An empty id array updates nothing and does not call back.
					if (size > 0 && listener != null) {
						listener.onSuccess(needUpdates, items, userId);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		holder.reset();
	}
	
	@Override
	protected String buildRequest() throws ApiException {
		String url = ApiUrls.batchStatusUrl;
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", userId);
		// Example: items with book ids 3 and 7 give lists = "[3,7]". An empty list sends "[]".
		JSONArray arr = new JSONArray();
		int size = items.size();
		for (int i = 0; i < size; i++) {
			CollectBook item = items.get(i);
			arr.put(item.getBookId());
		}
		
		params.put("lists", arr.toString());
		params.put("device", device);
		return sendMultipart(url, params, null);
	}
	
	@Override
	protected String handleResponse(String response, Message msg)
			throws ApiException {
		return parseResponse(response, msg);
	}
	
	@Override
	protected void onResponse(Message msg) {
		super.onResponse(msg);
	}
	
	@Override
	protected void onError(Message msg) {
		super.onError(msg);
	}

}
