/*
 * Loads the page list of one cartoon and turns each element of the response's data array into a
 * MaterialItem. buildRequest appends fixed ui parameters and the cartoon id to the page-list URL
 * and sends a GET. handleResponse defers to the base parseResponse, and onSuccess builds the list
 * and gives it to the listener.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.MaterialItem;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageListRequest extends RequestTask {
	private int cartoonId;
	private PageListCallback listener;

	public PageListRequest(Context context, int cartoonId, PageListCallback listener) {
		super(context);
		this.cartoonId = cartoonId;
		this.listener = listener;
	}

	@Override
	protected void onSuccess(Message message) {
		super.onSuccess(message);
		ResponseHolder holder = (ResponseHolder) message.obj;
		// Stays null when the response has no data key, and the listener is then called with null.
		// An empty data array gives an empty list instead.
		ArrayList<MaterialItem> items = null;
		JSONObject json;
		try {
			json = holder.getJson();
			if (json.has("data")) {
				JSONArray data = json.getJSONArray("data");
				items = new ArrayList<MaterialItem>();
				int size = data.length();
				for (int i = 0; i < size; i++) {
					JSONObject object = data.getJSONObject(i);

					MaterialItem item = new MaterialItem();
					// Every field is read as a string, width and size included, and a null or
					// missing key becomes "".
					item.setId(object.isNull("id") ? "" : object.getString("id"));
					item.setCarId(object.isNull("carid") ? "" : object.getString("carid"));
					item.setPage(object.isNull("page") ? "" : object.getString("page"));
					item.setImage(object.isNull("image") ? "" : object.getString("image"));
					item.setWidth(object.isNull("width") ? "" : object.getString("width"));
					item.setHeight(object.isNull("height") ? "" : object.getString("height"));
					item.setSize(object.isNull("size") ? "" : object.getString("size"));
					item.setTime(object.isNull("time") ? "" : object.getString("time"));
					item.setFilename(object.isNull("filename") ? "" : object.getString("filename"));
					item.setNSize(object.isNull("n_size") ? "" : object.getString("n_size"));
					item.setLSize(object.isNull("l_size") ? "" : object.getString("l_size"));
					item.setStatus(object.isNull("status") ? "" : object.getString("status"));
					item.setIsBody(object.isNull("is_body") ? "" : object.getString("is_body"));

					items.add(item);
				}

			}

			// A JSONException on any element aborts the loop and skips this call, so a partial
			// list is never delivered.
			if (listener != null) {
				listener.onSuccess(items);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String buildRequest() throws ApiException {
		// For cartoonId 15, the URL ends in "&ui=0&ui_id=0&cid=15".
		String url = ApiUrls.pageListUrl + "&ui=0&ui_id=0&cid=" + cartoonId;
		return sendRequest(url);
	}

	@Override
	protected String handleResponse(String text, Message msg) throws ApiException {
		return super.parseResponse(text, msg);
	}

	public interface PageListCallback {
		void onSuccess(ArrayList<MaterialItem> items);
	}

}
