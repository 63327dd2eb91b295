/*
 * Each load call builds its own HttpRequest2, picks the endpoint by type, and turns whatever list
 * the reply holds into StatusMessage words for the listener. On the success path the listener is
 * always called, with an empty or partial list when parsing fails.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.StatusMessage;
import cn.qualelor.cartoon.http.HttpRequest2;

/**
 * 热门搜索词: type 0 漫画/小说搜索, 1 广场作品, 其他 广场主题。
 */
public class HotWordLoader {

	public interface HotWordLoadListener {
		void onLoaded(int type, List<StatusMessage> words);
	}

	private final Context context;
	private final int userId;
	private final int type;
	private final HotWordLoadListener listener;

	public HotWordLoader(Context context, int userId, int type, HotWordLoadListener listener) {
		this.context = context;
		this.userId = userId;
		this.type = type;
		this.listener = listener;
	}

	public void load() {
		HttpRequest2 request = new HttpRequest2(context, null, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object data) {
				List<StatusMessage> words = new ArrayList<StatusMessage>();
				try {
					JSONObject json = new JSONObject(String.valueOf(data));
					JSONArray array = json.optJSONArray("data");
					// Accepts a top-level data array as well as one nested inside a data object,
					// such as {"data":{"data":[...]}}.
					if (array == null && json.optJSONObject("data") != null) {
						array = json.getJSONObject("data").optJSONArray("data");
					}
					for (int i = 0; array != null && i < array.length(); i++) {
						Object item = array.get(i);
						if (item instanceof JSONObject) {
							JSONObject o = (JSONObject) item;
							// The text falls back from title to name to keyword, so
							// {"id":3,"name":"x"} gives StatusMessage(3, "x").
							String w = o.optString("title", o.optString("name", o.optString("keyword")));
							words.add(new StatusMessage(o.optInt("id"), w));
						} else {
							// Plain non-object entries become words without an id.
							words.add(new StatusMessage(String.valueOf(item)));
						}
					}
				} catch (JSONException e) {
					// 没有热词
				}
				listener.onLoaded(type, words);
			}
		});
		// Types 0 and 1 each get their own list, and every other value falls through to the theme
		// list.
		request.setUrl(type == 0 ? ApiUrls.NOVEL_HOT_SEARCH : type == 1 ? ApiUrls.HOT_WORKS_LIST
				: ApiUrls.SQUARE_HOT_THEMES);
		request.addParam("userid", userId);
		request.addParam("type", type);
		request.execute();
	}
}
