/*
 * Syncs a user's read states from the server into local storage and returns them through
 * ReadStateCallback. onSuccess parses the nested data.data array, clears the user's stored read
 * states, and saves each entry both as a read state and as read history. If the request fails or
 * parsing throws, the list is read back from ReadStateHelper instead. onResponse does nothing, and
 * finishLoading sends onFinish.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.ui.ReadStateHelper;
import cn.qualelor.cartoon.ui.ReadStateHelper.ReadStateCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *         读取阅读记录
 */
public class ReadStateRequest extends RequestTask {

	private ReadStateCallback listener;

	private int userId;

	/**
	 * The constructor sets this to -1, and it is only passed to ReadStateHelper.getReadStates when
	 * falling back to local data.
	 */
	private int lastBid;

	public ReadStateRequest(Context context, int userId) {
		super(context);

		this.userId = userId;
		this.lastBid = -1;
	}

	/**
	 * Must be called before the request completes: onSuccess parses and stores the data only when
	 * a listener is set.
	 */
	public void setCallback(ReadStateCallback listener) {

		this.listener = listener;

	}

	/**
	 * Empty override: the base onResponse does not run and the listener gets no call.
	 */
	@Override
	protected void onResponse(Message msg) {

	}

	@Override
	protected void onError(Message msg) {
		super.onError(msg);

		if (listener != null) {

			List<CartoonBookReadStateInfo> cartoonBookReadStates = ReadStateHelper
					.getReadStates(getAppContext(), userId, lastBid);

			listener.onLoaded(cartoonBookReadStates);

		}
	}

	List<CartoonBookReadStateInfo> parseReadStates(ResponseHolder response) {

		JSONObject json = response.getJson();
		List<CartoonBookReadStateInfo> items = null;
		try {
			if (json.has("data")) {
				json = json.getJSONObject("data");

				JSONArray array = json.getJSONArray("data");
				JSONObject jsonobject = null;
				int length = array.length();
				// With an empty array, items stays null; the local states are still cleared and
				// null is returned.
				if (length > 0) {
					items = new ArrayList<CartoonBookReadStateInfo>();
				}

				AppContext context = getAppContext();
				// The times are kept by index in a list parallel to items, because the time is not
				// set on the item itself.
				List<Long> lastTimes = new ArrayList<Long>();

				for (int i = 0; i < length; i++) {

					jsonobject = array.getJSONObject(i);

					CartoonBookReadStateInfo item = new CartoonBookReadStateInfo();

					long id = 0;
					if (!jsonobject.isNull("id")) {

						id = jsonobject.getLong("id");

					}
					item.setUserId(jsonobject.isNull("userid") ? 0 : jsonobject
							.getInt("userid"));
					item.setBid(jsonobject.isNull("bid") ? 0 : jsonobject
							.getInt("bid"));
					long lastTime = jsonobject.isNull("time") ? 0 : jsonobject
							.getLong("time");
					item.setBook_name(jsonobject.isNull("title") ? ""
							: jsonobject.getString("title"));
					item.setThumb(jsonobject.isNull("url") ? "" : jsonobject
							.getString("url"));

					items.add(item);
					lastTimes.add(lastTime);

				}

				// The old states are cleared only after every entry has parsed, so a JSONException
				// leaves local data untouched for the fallback below.
				context.getApiClient().clearReadStates(userId);

				for (int i = 0; i < length; i++) {
					CartoonBookReadStateInfo item = items.get(i);
					long lastTime = lastTimes.get(i);
					context.getApiClient()
							.saveReadState(userId, item.getBid(),
									item.getBook_name(), item.getThumb(),
									lastTime);
					context.getApiClient()
							.saveReadHistory(userId, item.getBid(),
									item.getBook_name(), item.getThumb(),
									lastTime);

				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
			// On failure the locally stored states are returned instead of the partial server
			// list.
			items = ReadStateHelper.getReadStates(getAppContext(), userId,
					lastBid);
		}

		return items;
	}

	@Override
	protected void onSuccess(Message msg) {

		super.onSuccess(msg);

		ResponseHolder holder = (ResponseHolder) msg.obj;

		if (listener != null) {

			List<CartoonBookReadStateInfo> items = parseReadStates(holder);
			// 进行本地存储

			listener.onLoaded(items);
		}

		holder.reset();
	}

	@Override
	protected void finishLoading() {
		super.finishLoading();

		if (listener != null) {

			listener.onFinish();

		}
	}

	@Override
	protected String buildRequest() throws ApiException {

		// This URL starts its query with '?', so READ_STATES_URL must not carry one already.
		String strurl = ApiUrls.READ_STATES_URL + "?userid=" + userId;
		return sendRequest(strurl);
	}

	@Override
	protected String handleResponse(String url, Message msg)
			throws ApiException {

		return super.parseResponse(url, msg);
	}

}
