/*
 * Fetches the detail entries of one book for one user and hands them to a BookListCallback.
 * buildRequest appends the user and book ids to the base URL and sends it, and handleResponse
 * passes the body to the base parser. onSuccess takes the holder from msg.obj, turns each element
 * of data.data into a CartoonBookDetailInfo, and passes the list with the book id to the listener.
 * The error and raw-response hooks are empty, so a failed request reaches no callback.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailListTask extends RequestTask {

	/**
	 * Optional; when null the list is still parsed but never delivered.
	 */
	BookListCallback listener;
	int userId;
	int bookId;

	public BookDetailListTask(Context context, int userId, int bookId,
			BookListCallback listener) {
		super(context);
		this.userId = userId;
		this.bookId = bookId;
		this.listener = listener;
	}

	@Override
	protected String handleResponse(String body, Message msg)
			throws ApiException {
		return super.parseResponse(body, msg);
	}

	@Override
	protected void onResponse(Message msg) {

	}

	@Override
	protected void onError(Message msg) {

	}

	@Override
	protected String buildRequest() throws ApiException {
		// Parameters are joined with & only, so this relies on ApiUrls.bookDetailListUrl already
		// containing its query separator.
		String url = ApiUrls.bookDetailListUrl + "&userid=" + userId + "&bid=" + bookId + "&ui=0&ui_id=0";
		return sendRequest(url);
	}

	@Override
	protected void onSuccess(Message msg) {
		super.onSuccess(msg);
		ResponseHolder holder = (ResponseHolder) msg.obj;
		try {
			JSONObject json = holder.getJson();
			if (json.has("data")) {
				JSONObject data = json.getJSONObject("data");
				// The array sits two levels deep, under data.data; if either key is absent the
				// listener is not called at all.
				if (data.has("data")) {
					JSONArray array = data.getJSONArray("data");
					int length = array.length();
					List<CartoonBookDetailInfo> items = new ArrayList<CartoonBookDetailInfo>();
					for (int j = 0; j < length; j++) {
						JSONObject object = array.getJSONObject(j);
						CartoonBookDetailInfo cdi = new CartoonBookDetailInfo();
						cdi.parseFromJson(object);
						items.add(cdi);
					}
					// This is reached for an empty array too, so onLoaded can receive an empty
					// list.
					if (listener != null) {
						listener.onLoaded(items,bookId);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The reset comes after the JSONException handler, so it also runs when parsing fails
		// partway.
		holder.reset();
	}

	public interface BookListCallback {
		void onLoaded(List<CartoonBookDetailInfo> items,int bookId);

	}

}
