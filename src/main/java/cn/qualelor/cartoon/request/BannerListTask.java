/*
 * Requests the banner list for one position (type) and the current user, parses data with Gson
 * into BannerItem objects, and reports them with kind. kind is not sent to the server; it is only
 * handed back so one callback can tell several lists apart.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.BannerItem;
import cn.qualelor.cartoon.http.HttpRequest2;

/**
 * 读取轮播/运营位列表(type 为位置), 回调中带条目与 kind。
 */
public class BannerListTask {

	public interface BannerListTaskCallback {
		void onLoaded(List<BannerItem> items, int kind);

		void onError();
	}

	private final Context context;
	private final int kind;
	private final int type;
	private final BannerListTaskCallback callback;

	public BannerListTask(Context context, int kind, int type, BannerListTaskCallback callback) {
		this.context = context;
		this.kind = kind;
		this.type = type;
		this.callback = callback;
	}

	public void start() {
		HttpRequest2 request = new HttpRequest2(context, null, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object data) {
				try {
					Object d = new JSONObject(String.valueOf(data)).opt("data");
					// A reply without data, or whose data Gson reads as null, ends as an empty
					// list rather than null.
					List<BannerItem> items = d == null ? null : new Gson().<List<BannerItem>>fromJson(d.toString(),
							new TypeToken<List<BannerItem>>() {
							}.getType());
					callback.onLoaded(items == null ? new ArrayList<BannerItem>() : items, kind);
				} catch (Exception e) {
					callback.onError();
				}
			}
		});
		request.setUrl(ApiUrls.BANNER_LIST_URL);
		request.addParam("type", type);
		request.addParam("userid", ((AppContext) context.getApplicationContext()).getUserId());
		request.setErrorCallback(new HttpRequest2.ErrorCallback() {
			@Override
			public void onError(com.netlib.http.core.HttpResponse response) {
				callback.onError();
			}
		});
		request.execute();
	}

	/**
	 * Same as start.
	 */
	public void start2() {
		start();
	}
}
