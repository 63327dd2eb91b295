/*
 * Fetches one page of a user's book-detail list for a given type and start offset, and reports it
 * through BookDetailCallback. buildRequest builds the query URL and sends it, and handleResponse
 * hands the reply to the base parser. The base class then routes the message to onSuccess, onError
 * or onResponse. onSuccess reads a thumb URL, a description and an item array from the nested data
 * object and passes them on with the page range. onError and onResponse both report onError to the
 * listener.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailRequest extends RequestTask {
	
	public static interface BookDetailCallback {
		
		void onStart();
		
		void onError();
		
		void onDetailLoaded(String path, String description, List<CartoonBookDetailInfo> bookList, int start, int end);
		
	}

	int userId;
	
	int type;
	
	int start;
	
	BookDetailCallback listener;
	
	public BookDetailRequest(Context context, int userId, int type, int start, BookDetailCallback listener) {
		// The second argument, true, goes to the RequestTask constructor, which defines its
		// meaning.
		super(context, true);
		this.userId = userId;
		this.type = type;
		this.start = start;
		this.listener = listener;
		
	}
	
	@Override
	protected void onResponse(Message msg) {
		if (listener != null) {

			listener.onError();

		}
		
	}

	@Override
	protected void onError(Message msg) {
		if (listener != null) {

			listener.onError();

		}
	}

	@Override
	protected void onSuccess(Message msg) {
		
		super.onSuccess(msg);

		ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
		try {
			JSONObject json = holder.getJson();
			// The payload is nested, as data.thumb, data.description and data.data, so the outer
			// data object is swapped in first.
			if (json.has("data")) {
				
				json = json.getJSONObject("data");

				String thumb_url = "";
				if (json.has("thumb")) {

					thumb_url = json.isNull("thumb") ? "" : json.getString("thumb");

				}
				
				String description = "";
				if (json.has("description")) {
					
					description = json.isNull("description") ? "" : json.getString("description");
					
				}
				
				List<CartoonBookDetailInfo> list = null;
				CartoonBookDetailInfo info = null;
				int length = 0;
				// Without an inner data array the list stays null and length stays 0, so the
				// listener gets a null list and end equal to start.
				if (json.has("data")) {
					
					JSONArray array = json.getJSONArray("data");
					
					list = new ArrayList<CartoonBookDetailInfo>();
					length = array.length();
					
					for (int i = 0; i < length; i++) {
						
						JSONObject jsonobject = array.getJSONObject(i);
						info = new CartoonBookDetailInfo();
						CartoonBookDetailInfo.parseJson(info, jsonobject);
						
						list.add(info);
						
					}
					
				}
				// For example, start 20 with 10 parsed items gives end 30.
				int end = this.start + length;
				if (listener != null) {

					listener.onDetailLoaded(thumb_url, description, list, start, end);

				}

			}
			
		} catch (JSONException e) {

			// On a JSONException the listener gets no callback at all, but the holder is still
			// reset below.
			e.printStackTrace();

		}
		
		holder.reset();
		
	}

	@Override
	protected String buildRequest() throws ApiException {

		String strurl = ApiUrls.BOOK_DETAIL_LIST_URL +
                "&userid=" + userId +
                "&type=" + type +
                "&start=" + start +
                "&ui=0&ui_id=0";
		return sendRequest(strurl);

	}

	@Override
	protected String handleResponse(String url, Message msg)
			throws ApiException {
		
		return super.parseResponse(url, msg);
		
	}

	@Override
	protected void finishLoading() {
		super.finishLoading();
		
		if (listener != null) {
			
			// onStart is sent after the base finishLoading has run.
			listener.onStart();
			
		}
		
	}

}
