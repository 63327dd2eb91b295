/*
 * Fetches the ad list for one ad type from the main advertise endpoint and hands non-empty results
 * to a TopicLoadListener. The request is tagged with cache key 22, and loadFromCache reads that
 * same key back and parses it with the same Gson type, so a screen can show the cached list first
 * and the fresh one later. A RequestQueue is created on the first load and reused by later loads
 * from the same instance.
 */
package cn.qualelor.cartoon.util;

import android.content.Context;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.NovelTopicInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 加载小说广告位（轮播）列表：type 为广告分类；应答原文存入 ApiCache 第22项，下次可先从缓存显示
 */
public class NovelTopicLoader {

	public interface TopicLoadListener {
		void onTopicsLoaded(List<NovelTopicInfo> topics, int code);

		void onFailed();
	}

	public interface CachedTopicCallback {
		void onCacheLoaded(List<NovelTopicInfo> topics);
	}

	private static final int CACHE_KEY = 22;
	/**
	 * Shared by the request parser and loadFromCache, so both read the same BaseBean-wrapped list
	 * shape.
	 */
	private static final Type TYPE = new TypeToken<BaseBean<List<NovelTopicInfo>>>() {
	}.getType();

	private final Context context;
	private final int type;
	private RequestQueue queue;

	public NovelTopicLoader(Context context, int type) {
		this.context = context;
		this.type = type;
	}

	public void load(final TopicLoadListener listener) {
		if (queue == null) {
			queue = new RequestQueue(context);
		}
		AppContext ac = AppUtils.getAppContext(context);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ui", 0);
		params.put("ui_id", 0);
		// Logged-out users are sent as userid 0.
		params.put("userid", ac.isUserLogged() ? ac.getUserId() : 0);
		params.put("type", type);
		HttpRequest3 request = new HttpRequest3(queue, context, ApiEndpoints.mainAdvertiseUrl, 1, params, TYPE, false,
				new HttpRequest3.ApiCallback() {
					@Override
					@SuppressWarnings("unchecked")
					public void onSuccess(Object data, String body, int start, int end, int code) {
						List<NovelTopicInfo> topics = (List<NovelTopicInfo>) data;
						// A null or empty list triggers neither callback, so the listener is not
						// told when the server returns nothing.
						if (topics != null && !topics.isEmpty()) {
							listener.onTopicsLoaded(topics, code);
						}
					}

					@Override
					public void onFailure(HttpResponse response) {
						listener.onFailed();
					}
				});
		// Must match the key loadFromCache reads, or the cached path finds nothing.
		request.setCacheKey(CACHE_KEY);
		request.execute();
	}

	/**
	 * 有缓存的列表时交给回调并返回 true
	 */
	public boolean loadFromCache(CachedTopicCallback callback) {
		String content = ApiCache.readCache(AppUtils.getAppContext(context).getApiClient(), CACHE_KEY);
		if (StringUtils.isEmpty(content)) {
			return false;
		}
		BaseBean<List<NovelTopicInfo>> bean = new Gson().fromJson(content, TYPE);
		// A cached entry that parses to no data is treated like no cache: the method returns false
		// without calling back.
		if (bean == null || bean.getData() == null || bean.getData().isEmpty()) {
			return false;
		}
		callback.onCacheLoaded(bean.getData());
		return true;
	}
}
