/*
 * Loads the banner list for one list type from the server or from the local API cache and reports
 * it as BannerItems. loadRemote requests BANNER_LIST_URL with userid 0 and the type, and writes
 * the raw response to the cache before parsing it. loadCache reads the same cache entry
 * synchronously. Only TYPE_ALL (entry 1) and TYPE_FINISHED (entry 13) are cached. Both methods
 * parse a JSON array element by element and report to the listener or callback passed to them,
 * together with the loader's type.
 */
package cn.qualelor.cartoon.util;

import android.content.Context;

import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.BannerItem;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.HttpRequest2;

import com.netlib.http.core.HttpResponse;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页作品列表数据加载
 * 
 */
public class WorkListLoader {
	public static final int TYPE_ALL=0;
	public static final int TYPE_NEW=1;
	public static final int TYPE_HOT=2;
	public static final int TYPE_FINISHED=3;
	
	private Context context;
	private int type=TYPE_ALL;
	private ListCallback callback;
	private LoadListener listener;

	public WorkListLoader(Context context,int type) {
		this.context=context;
		this.type=type;
	}

	public void loadRemote(final LoadListener listener) {
		HttpRequest2 task = new HttpRequest2(context, new TypeToken<List<BannerItem>>() {
		}.getType(), new HttpRequest2.SuccessCallback() {
			
			// Results are delivered from onData below instead.
			@Override
			public void onSuccess(Object bean) {
			}
		});
		task.setErrorCallback(new HttpRequest2.ErrorCallback() {

			@Override
			public void onError(HttpResponse response) {
				if (listener!=null) {
					listener.onError();
				}
			}
		});
		task.setOnDataListener(new HttpRequest2.OnDataListener() {

			@Override
			public void onData(String data) {
				// The raw text is cached before parsing, so a response that fails to parse is
				// still cached and loadCache later returns true for it.
				if (type==TYPE_ALL) {
					saveCache(1, data);
				}else if (type==TYPE_FINISHED) {
					saveCache(13, data);
				}
				try {
					JSONArray array = new JSONArray(data);
					ArrayList<BannerItem> works = new ArrayList<BannerItem>();
					for (int i=0;i<array.length();i++) {
						BannerItem item = new BannerItem();
						item.parse((JSONObject) array.get(i));
						works.add(item);
					}
					if (listener!=null) {
						listener.onLoaded(works,type);
					}
				} catch (JSONException e) {
					// On a parse error neither onLoaded nor onError is called.
					e.printStackTrace();
				}
			}

		});
		task.setUrl(ApiUrls.BANNER_LIST_URL);
		// The request always sends userid 0.
		task.addParam("userid", 0);
		task.addParam("type", type);
		task.execute();
	}
	
	/**
	 * Returns true whenever cached text exists, even if parsing it fails and the callback is not
	 * called. Types other than TYPE_ALL and TYPE_FINISHED read nothing and return false.
	 */
	public boolean loadCache(ListCallback callback) {
		boolean hasCache=false;
		String data = "";
		if (type==TYPE_ALL) {
			data = ApiCache.read(AppUtils.getAppContext(context).getApiClient(),1);
		}else if (type==TYPE_FINISHED) {
			data = ApiCache.read(AppUtils.getAppContext(context).getApiClient(),13);
		}
		if (!data.isEmpty()) {
			try {
				JSONArray array = new JSONArray(data);
				ArrayList<BannerItem> works = new ArrayList<BannerItem>();
				for (int i=0;i<array.length();i++) {
					BannerItem item = new BannerItem();
					item.parse((JSONObject) array.get(i));
					works.add(item);
				}
				if (callback!=null) {
					callback.onLoaded(works,type);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			hasCache=true;
		}
		return hasCache;
	}
	
	protected void saveCache(int cmd, String data) {
		ApiCache.write(AppUtils.getAppContext(context).getApiClient(), cmd, data);
	}

	public void setListener(LoadListener listener) {
		this.listener = listener;
	}
	
	public void setCallback(ListCallback callback) {
		this.callback = callback;
	}

	public interface LoadListener {

		void onLoaded(List<BannerItem> works,int type);

		void onError();
	}
	public interface ListCallback {

		void onLoaded(List<BannerItem> works,int type);

	}
}
