/*
 * Fills a ScrollImage carousel with novel topics, taken either from the network or from API cache
 * slot 22, and routes taps on its items. The constructor installs the click handler once.
 * loadNovelBanners sends a request whose parseResponse step writes the raw body to slot 22 and
 * converts it with Gson into NovelTopicInfo items; onSuccess then puts the list into the banner
 * and passes it to the optional callback. loadCachedNovelBanners reads the same slot back through
 * the same Gson type, so a screen can show banners before the request returns.
 */
package cn.qualelor.cartoon.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.adapter.NovelTopicAdapter;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.BannerItem;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.NovelTopicInfo;
import cn.qualelor.cartoon.ui.AdvertiseWebActivity;
import cn.qualelor.cartoon.widget.ScrollImage;

import com.netlib.http.core.RequestQueue;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class NovelBannerController {
	private Context context;
	private NovelBannerCallback callback;
	private ScrollImage banner;

	public void setCallback(NovelBannerCallback callback) {
		this.callback = callback;
	}

	public NovelBannerController(Context context, ScrollImage banner) {
		super();
		this.context = context;
		this.banner = banner;
		this.banner.setOnScrollImageClickListener(new ScrollImage.OnScrollImageClick() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id, Object data) {
				// The click payload is cast to NovelTopicInfo, so the banner must hold only
				// NovelTopicInfo items, as both load paths here supply. Type 0 opens the novel
				// detail with man_id as the book id. Any other type treats man_id as a web address
				// for AdvertiseWebActivity.
				NovelTopicInfo topic = (NovelTopicInfo) data;
				if (topic.getType() == 0) {
					CartoonHelper.openNovelDetail(NovelBannerController.this.context, topic.getMan_id(), false, null);
				} else {
					Intent intent = new Intent(NovelBannerController.this.context, AdvertiseWebActivity.class);
					intent.putExtra("url", topic.getMan_id());
					AppUtils.openActivity(NovelBannerController.this.context, AdvertiseWebActivity.class, intent);
				}

			}

		});
	}

	/**
	 * 加载小说广告列表
	 */
	public void loadNovelBanners(RequestQueue queue) {
		// Without a queue nothing is sent, and neither callback method fires.
		if (queue == null) {
			return;
		}
		AppContext ac = AppUtils.getAppContext(context);

		RequestBuilder builder = new RequestBuilder(context, true);
		builder.setUrl(ApiEndpoints.mainAdvertiseUrl);
		
		builder.putParam("ui", 0);
		builder.putParam("ui_id", 0);
		// Guests send userid 0; logged-in users send their own id.
		builder.putParam("userid", ac.isUserLogged() ? ac.getUserId() : 0);
		builder.putParam("type", 0); // 分类

		queue.add(builder, new RequestCallback() {

			@Override
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public void onSuccess(Object result, RequestError err) {
				// A null or empty result leaves the banner showing whatever it already had.
				ArrayList list = (ArrayList) result;
				if (list != null && list.size() != 0) {
					List res = new ArrayList();
					res.addAll(list);

					banner.setImageDataList(res, context, new NovelTopicAdapter(
							res, context, 0));
					// The check keeps a 5000 ms autoscroll that loadCachedNovelBanners already
					// started from being started again.
					if (!banner.IsGalleryStart()) {
						banner.start(5000);
					}
				}
				
				// The callback is told even when the list is null or empty, always with flag 0.
				if (callback != null) {
					callback.onLoaded(list, 0);
				}
			}

			@Override
			public void onStart(RequestError err) {
			}

			@Override
			public void onFailure(HttpResponse resp, RequestError err) {
				// A failed request reaches the callback as onError().
				if (callback != null) {
					callback.onError();
				}
			}

			@Override
			public void onError(HttpResponse resp, RequestError err) {
			}

			@Override
			public void onFinish(boolean suceess, RequestError err) {
			}

			@Override
			protected HttpResponse parseResponse(String responseBody, HttpResponse resp)
					throws Exception {
				AppContext appContext = AppUtils.getAppContext(context);
				// The body is cached before it is parsed, so slot 22 holds the raw JSON even if
				// Gson then throws. loadCachedNovelBanners later parses it with the same type.
				ApiCache.writeCache(appContext.getApiClient(), 22, responseBody);

				if (!"".equals(responseBody)) {
				}
				Gson gson = new Gson();
				Type type = new TypeToken<BaseBean<ArrayList<NovelTopicInfo>>>() {
				}.getType();
				// Gson maps the body to a BaseBean wrapper, and only its data list is kept; a
				// missing data field gives null here.
				BaseBean<ArrayList<NovelTopicInfo>> json = gson.fromJson(responseBody, type);
				ArrayList<NovelTopicInfo> result = json.getData();
				// The new response carries the original body, the parsed list as its data, and
				// code 0.
				HttpResponse newResp = new HttpResponse();
				newResp.setBody(resp.getBody());
				newResp.setData(result);
				newResp.setCode(0);
				return newResp;
			}

		});
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean loadCachedNovelBanners() {
		AppContext appContext = AppUtils.getAppContext(context);
		String inputStr = ApiCache.readCache(appContext.getApiClient(), 22);
		// An empty cache string means nothing was saved; false tells the caller to wait for the
		// network load.
		if (inputStr.isEmpty()) {
			return false;
		} else {
			Gson gson = new Gson();
			Type type = new TypeToken<BaseBean<ArrayList<NovelTopicInfo>>>() {
			}.getType();
			BaseBean<ArrayList<NovelTopicInfo>> json = gson.fromJson(inputStr, type);
			ArrayList<NovelTopicInfo> result = json.getData();
			// A cached wrapper without data counts as no cache.
			if (result == null) {
				return false;
			}

			List res = new ArrayList();
			res.addAll(result);

			banner.setImageDataList(res, context, new NovelTopicAdapter(res,
					context, 0));
			// Unlike the network path, this starts the autoscroll without first checking whether
			// it is already running.
			banner.start(5000);
			return true;
		}
	}

	/**
	 * onLoaded gets the list from the network with flag 0; onError fires when the request fails.
	 */
	public static interface NovelBannerCallback {
		public void onLoaded(List<BannerItem> list, int flag);

		public void onError();
	}
}
