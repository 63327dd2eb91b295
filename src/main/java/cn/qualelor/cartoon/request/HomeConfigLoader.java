/*
 * Fetches the navigation config for the user through RequestTask, converts each entry of the data
 * array into an OptionItem, and passes the list to the callback.
 */
package cn.qualelor.cartoon.request;

import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.OptionItem;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 漫画首页的导航配置: 各推荐位的类型和标题 {data:[{type, name, value}]}, 结果为 ArrayList&lt;OptionItem&gt;。
 */
public class HomeConfigLoader extends RequestTask {

	public HomeConfigLoader(AppContext context, int userId) {
		super(context);
		setUserId(userId);
	}

	@Override
	protected String buildRequest() throws ApiException {
		setUrl(ApiEndpoints.tagListUrl);
		return execute();
	}

	@Override
	protected void onSuccess(Message msg) {
		ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
		ArrayList<OptionItem> items = new ArrayList<OptionItem>();
		try {
			JSONArray array = holder.getJson().optJSONArray("data");
			// A missing data array yields an empty list. A non-object entry throws and stops the
			// loop, but the items parsed before it are kept.
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				OptionItem item = new OptionItem();
				item.setType(json.optInt("type"));
				item.setName(json.optString("name"));
				item.setValue(json.optString("value"));
				items.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The holder is reset only after parsing. The list is delivered even when parsing stopped
		// early.
		holder.reset();
		if (callback != null) {
			callback.onResult(items, params, files);
		}
	}
}
