/*
 * Drives a ScrollImage carousel of BannerItem entries. loadBanners fetches them through
 * BannerListTask, loadCachedBanners rebuilds them from API cache slot 1, and the click handler set
 * in the constructor opens the matching screen. Both paths build an ImageGalleryAdapter over the
 * same list they give the banner. Only the network path reports to the optional BannerCallback.
 */
package cn.qualelor.cartoon.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cn.qualelor.cartoon.adapter.ImageGalleryAdapter;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.BannerItem;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.request.BannerListTask;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.ui.AdvertiseWebActivity;
import cn.qualelor.cartoon.widget.ScrollImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrollBannerLoader {
	private Context context;
	private BannerCallback callback;
	private ScrollImage banner;

	public void setCallback(BannerCallback callback) {
		this.callback = callback;
	}

	public ScrollBannerLoader(Context context, ScrollImage banner) {
		super();
		this.context = context;
		this.banner = banner;
		this.banner.setOnScrollImageClickListener(new ScrollImage.OnScrollImageClick() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id, Object data) {
				// In-app items open a novel detail when kind is 0 and TiaomanNewDetailActivity
				// otherwise, both keyed by book id. Items outside the app open their url in
				// AdvertiseWebActivity.
				BannerItem topic = (BannerItem) data;
				if (topic.isInApp()) {
					if (topic.getKind() == 0) {
						CartoonHelper.openNovelDetail(ScrollBannerLoader.this.context, "" + topic.getBookId(), null);
					} else {
						Intent intent = new Intent(ScrollBannerLoader.this.context, TiaomanNewDetailActivity.class);
						intent.putExtra("bookid", topic.getBookId());
						AppUtils.openActivity(ScrollBannerLoader.this.context, TiaomanNewDetailActivity.class, intent);
					}
				} else {
					Intent intent = new Intent(ScrollBannerLoader.this.context, AdvertiseWebActivity.class);
					intent.putExtra("url", topic.getUrl());
					AppUtils.openActivity(ScrollBannerLoader.this.context, AdvertiseWebActivity.class, intent);
				}
			}
		});
	}

	/**
	 * 加载banner列表
	 */
	public void loadBanners() {
		BannerListTask task = new BannerListTask(context, 0, 0, new BannerListTask.BannerListTaskCallback() {
			@Override
			public void onLoaded(List<BannerItem> list, int kind) {
				// The items are copied into a List<Object> for the banner and adapter, and the
				// kind reported by the task is passed to the adapter.
				List<Object> result = new ArrayList<Object>();
				result.addAll(list);
				banner.setImageDataList(result, context, new ImageGalleryAdapter(result, context, kind));
				// Autoscroll every 5000 ms starts only if it is not already running, so a run
				// begun by loadCachedBanners is not restarted.
				if (!banner.IsGalleryStart()) {
					banner.start(5000);
				}
				// The callback gets the original typed list and kind, not the copied List<Object>.
				if (callback != null) {
					callback.onLoaded(list, kind);
				}
			}

			@Override
			public void onError() {
				if (callback != null) {
					callback.onError();
				}
			}
		});
		task.start();
	}

	public boolean loadCachedBanners() {
		// The slot-1 cache must hold a JSON object whose data array lists the banners; each entry
		// is parsed by BannerItem.parseFromJson.
		String data = ApiCache.readCache(AppUtils.getAppContext(context).getApiClient(), 1);
		boolean hasData = false;
		if (!data.isEmpty()) {
			try {
				JSONObject json = new JSONObject(data);
				// Without a data key the banner is left unchanged, but hasData is still set below,
				// so any parsable JSON object returns true.
				if (json.has("data")) {
					JSONArray jsonList = json.getJSONArray("data");
					List<Object> result = new ArrayList<Object>();
					int size = jsonList.length();
					for (int i = 0; i < size; i++) {
						JSONObject jsonObj = jsonList.getJSONObject(i);
						BannerItem bi = new BannerItem(); 
						bi.parseFromJson(jsonObj);
						result.add(bi);
					}

					banner.setImageDataList(result, context, new ImageGalleryAdapter(result, context, 0));
					banner.start(5000);
				}
				hasData = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return hasData;
	}

	public static interface BannerCallback {
		public void onLoaded(List<BannerItem> list, int type);

		public void onError();
	}
}
