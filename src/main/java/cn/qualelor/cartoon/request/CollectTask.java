/*
 * Keeps the request parameters in one map that the constructor and setters fill, then execute
 * sends that map to the user-attribute list endpoint. Gson reads the reply's data as a list of
 * BookBadgeResources. The callback, if set, gets onResult with the list and the same parameter
 * map, and onFinished when HttpRequest2 reports the finish.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.BookBadgeResources;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.http.HttpRequest2;

/**
 * 读取用户的标签: type 0 兴趣, 1 属性, 2 喜欢的漫画; 结果为 List<BookBadgeResources>。
 */
public class CollectTask {

	private final Context context;
	private final boolean showLoading;
	private final Map<String, Object> params = new HashMap<String, Object>();
	private RequestTask.ResultCallback2 callback;

	public CollectTask(Context context, int userId, int targetId, int type, boolean showLoading, boolean useCache) {
		this.context = context;
		this.showLoading = showLoading;
		params.put("userid", userId);
		params.put("target_id", targetId);
		params.put("type", type);
		// start begins at 0; setPageIndex and setStart both overwrite it, so the last call wins.
		params.put("start", 0);
	}

	public void setPageName(String pageName) {
		// ui is sent only when this is called.
		params.put("ui", pageName);
	}

	public void setPageIndex(int index) {
		params.put("start", index);
	}

	public void setStart(int start) {
		params.put("start", start);
	}

	public void setCallback(RequestTask.ResultCallback2 callback) {
		this.callback = callback;
	}

	public void execute() {
		HttpRequest2 request = new HttpRequest2(context, null, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object data) {
				// The result is all or nothing: a JSON or Gson failure leaves the list empty, and
				// onResult is still called.
				List<BookBadgeResources> list = new ArrayList<BookBadgeResources>();
				try {
					Object d = new JSONObject(String.valueOf(data)).opt("data");
					if (d != null) {
						List<BookBadgeResources> parsed = new Gson().fromJson(d.toString(),
								new TypeToken<List<BookBadgeResources>>() {
								}.getType());
						if (parsed != null) {
							list.addAll(parsed);
						}
					}
				} catch (JSONException | RuntimeException e) {
					// 没有标签
				}
				// callback is read when the reply arrives, so setCallback takes effect for any
				// reply that comes after it.
				if (callback != null) {
					callback.onResult(list, params, null);
				}
			}
		});
		request.setUrl(ApiUrls.USER_ATTR_LIST_URL);
		request.setParams(params);
		request.setShowLoading(showLoading);
		request.setOnFinishListener(new HttpRequest2.OnFinishListener() {
			@Override
			public void onFinish() {
				if (callback != null) {
					callback.onFinished();
				}
			}
		});
		request.execute();
	}
}
