/*
 * Fetches the home-screen data sets over HTTP and hands the parsed beans to DataCallback or
 * ListCallback: ads, recommended works, the novel area, the rising list, the weekly hot list and
 * sign recommendations. A reply counts only when its code is 0 and its data field is non-empty.
 * Several loaders first replay the last cached reply from CacheManager when asked for a first
 * load, then request fresh data, so the same callback can fire twice. Each successful parse stores
 * the raw reply back under the same key. Splash images flow from loadGuideImages through
 * cacheSplashImage and downloadSplashImage into downloadFile, with in-flight ids tracked in
 * downloading. setupAutoScroll adds a snapping scroll listener to a RecyclerView.
 */
package cn.qualelor.cartoon.presenter;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api.ApiClient;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.GuideImage;
import cn.qualelor.cartoon.bean.MainAdvertiseBead;
import cn.qualelor.cartoon.bean.SplashImgInfo;
import cn.qualelor.cartoon.bean.ZpHotWeeksBead;
import cn.qualelor.cartoon.bean.ZpMainRecommenWorksBean;
import cn.qualelor.cartoon.bean.ZpRisingBean;
import cn.qualelor.cartoon.listener.DataCallback;
import cn.qualelor.cartoon.callback.ListCallback;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.CacheManager;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.ui.cartoon.ZpNewHomeFragment;
import cn.qualelor.cartoon.widget.MyScrollLinearLayoutManager;

import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;
import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.builder.PostFormBuilder;
import com.http.callback.ResultCallback2;
import com.http.callback.FileCallBack;

public class MainDataManager {
	/**
	 * Null when the no-argument constructor is used, which is why every cache read and write
	 * checks it first.
	 */
	private CacheManager cacheStore;

	/**
	 * Used by the network-error handlers and the splash-image code to reach the application
	 * context; it stays null with the no-argument constructor.
	 */
	private Context context;
	private DownloadManager downloadManager;// 下载管理器
	private BroadcastReceiver downloadReceiver;
	/**
	 * Created once and refilled on every successful parse, which replaces the beans already
	 * present, and the same list object is handed to the callback each time.
	 */
	private LinkedList<ZpMainRecommenWorksBean> recommendWorks = null;

	public MainDataManager(Context context, CacheManager store) {
		super();
		this.context = context;
		this.cacheStore = store;
		downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/**
	 * Leaves context, cacheStore and downloadManager null, so the null checks skip all caching.
	 */
	public MainDataManager() {
	}

	/**
	 * When scrolling stops, snaps the list back to a whole item, using the horizontal direction of
	 * the last scroll step to choose between the first and the last visible item at the end of the
	 * list.
	 */
	public void setupAutoScroll(RecyclerView listView, final int len) {
		if (listView != null) {
			listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
				// Per-listener state, overwritten on every scroll step; a step with dx of 0 or
				// less counts as not moving right.
				boolean isScrollToRight = false;

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					if (dx > 0) {
						isScrollToRight = true;
					} else {
						isScrollToRight = false;
					}
				}

				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
					Logger.log("111");
					RecyclerView.LayoutManager layoutManagerO = recyclerView.getLayoutManager();

					// Snapping runs only once the list is idle, and only with
					// MyScrollLinearLayoutManager, whose visible-position queries are used below.
					if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManagerO instanceof MyScrollLinearLayoutManager) {
						MyScrollLinearLayoutManager layoutManager = (MyScrollLinearLayoutManager) layoutManagerO;

						int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
						int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
						Logger.log(ZpNewHomeFragment.class.getSimpleName(), firstVisibleItemPosition + "   " + lastVisibleItemPosition);
						// More than two items are on screen, so the view settles on the
						// second-to-last one; for example first 2 and last 5 scrolls to 4.
						if (lastVisibleItemPosition - 1 > firstVisibleItemPosition) {
							recyclerView.smoothScrollToPosition(lastVisibleItemPosition - 1);
						} else if (len - 1 == lastVisibleItemPosition) {
							if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1) {
								if (isScrollToRight) {
									recyclerView.smoothScrollToPosition(lastVisibleItemPosition);
								} else {
									recyclerView.smoothScrollToPosition(firstVisibleItemPosition);
								}
							} else {
								recyclerView.smoothScrollToPosition(firstVisibleItemPosition);
							}
						} else {
							recyclerView.smoothScrollToPosition(firstVisibleItemPosition);
						}
					}
				}
			});
		}
	}

	public void loadMainAdvertise(boolean isFirst, int sex, int userId, final ListCallback callback) {
		// A cached reply is parsed synchronously before the network request starts, so the
		// callbacks can run first with cached data and again with fresh data.
		if (isFirst && this.cacheStore != null && !TextUtils.isEmpty(cacheStore.get("getMainAdvertise"))) {
			this.parseMainAdvertiseResponse(cacheStore.get("getMainAdvertise"), callback);
		}

		Map<String, String> params = new HashMap();
		params.put("userid", userId + "");
		// Asks for the five ad slots that parseMainAdvertiseResponse later reads under keys 1 to
		// 5.
		params.put("type_var", "[1,2,3,4,5]");
		params.put("sex", sex + "");
		GetRequestBuilder builder = HttpClient.get().params(params).url(ApiUrls.MAIN_ADVERTISE);

		builder.build().execute(new ResultCallback2() {
			@Override
			public void onError(Call call, Exception e, int id) {
				// Only an error message is shown here; the ListCallback gets no call on failure.
				NetworkUtils.showNetworkError(context);
			}

			@Override
			public void onResponse(Object response, int id) {
				handleResponse((String) response, id);
			}

			public void handleResponse(String response, int id) {
				Logger.log(MainDataManager.class.getSimpleName(), response);
				parseMainAdvertiseResponse(response, callback);
			}

		});
	}

	public void loadMainRecommendWorks(boolean isFirst, int sex, int userId, final DataCallback callback) {
		if (isFirst && this.cacheStore != null && !TextUtils.isEmpty(cacheStore.get("getMainRecommendWorks"))) {
			this.parseMainRecommendWorksResponse(cacheStore.get("getMainRecommendWorks"), callback);
		}

		Map<String, String> params = new HashMap();
		params.put("userid", userId + "");
		// Requests the seven sections that parseMainRecommendWorksResponse reads under keys 1 to
		// 7.
		params.put("type_var", "[1,2,3,4,5,6,7]");
		params.put("sex", sex + "");
		GetRequestBuilder builder = HttpClient.get().params(params).url(ApiUrls.MAIN_RECOMMEND_WORKS);

		builder.build().execute(new ResultCallback2() {
			@Override
			public void onError(Call call, Exception e, int id) {
				NetworkUtils.showNetworkError(context);
				if (callback != null) {
					callback.onFailure("");
				}
			}

			@Override
			public void onResponse(Object response, int id) {
				handleResponse((String) response, id);
			}

			public void handleResponse(String response, int id) {
				Logger.log(MainDataManager.class.getSimpleName(), response);
				parseMainRecommendWorksResponse(response, callback);
			}

		});
	}

	/**
	 * Fetches only section 1 from the recommended-works endpoint. No cache is read or written, and
	 * the callback receives that section's area data.
	 */
	public void loadRecommendWorksArea(int sex, int userId, final DataCallback callback) {
		Map<String, String> params = new HashMap();
		params.put("userid", userId + "");
		params.put("type_var", "[1]");
		params.put("sex", sex + "");
		GetRequestBuilder builder = HttpClient.get().params(params).url(ApiUrls.MAIN_RECOMMEND_WORKS);

		builder.build().execute(new ResultCallback2() {
			@Override
			public void onError(Call call, Exception e, int id) {
				NetworkUtils.showNetworkError(context);
				if (callback != null) {
					callback.onFailure("");
				}
			}

			@Override
			public void onResponse(Object response, int id) {
				handleResponse((String) response, id);
			}

			public void handleResponse(String response, int id) {
				Logger.log(MainDataManager.class.getSimpleName(), response);
				parseRecommendAreaResponse(response, callback);
			}

		});
	}

	public void loadNovelAreaRecommend(boolean isFirst, int sex, int userId, final DataCallback callback) {
		if (isFirst && this.cacheStore != null && !TextUtils.isEmpty(cacheStore.get("getNovelAreaRecommend"))) {
			this.parseNovelAreaResponse(cacheStore.get("getNovelAreaRecommend"), callback);
		}

		Map<String, String> params = new HashMap();
		params.put("userid", userId + "");
		GetRequestBuilder builder = HttpClient.get().params(params).url(ApiUrls.NOVEL_AREA_RECOMMEND);

		builder.build().execute(new ResultCallback2() {
			@Override
			public void onError(Call call, Exception e, int id) {
				NetworkUtils.showNetworkError(context);
				if (callback != null) {
					callback.onFailure("");
				}
			}

			@Override
			public void onResponse(Object response, int id) {
				handleResponse((String) response, id);
			}

			public void handleResponse(String response, int id) {
				Logger.log(MainDataManager.class.getSimpleName(), response);
				parseNovelAreaResponse(response, callback);
			}

		});
	}

	public void loadHotUpList(boolean isInit, final DataCallback callback) {
		if (isInit && this.cacheStore != null && !TextUtils.isEmpty(cacheStore.get("getHotUpList"))) {
			this.parseHotUpListResponse(cacheStore.get("getHotUpList"), callback);
		}

		Map<String, String> params = new HashMap();
		// Fixed to type 0 and start 0, so only the first page is requested.
		params.put("type", "0");
		params.put("start", "0");
		GetRequestBuilder builder = HttpClient.get().params(params).url(ApiUrls.HOT_UP_LIST);

		builder.sign(true, null).build().execute(new ResultCallback2() {
			@Override
			public void onError(Call call, Exception e, int id) {
				NetworkUtils.showNetworkError(context);
				if (callback != null) {
					callback.onFailure("");
				}
			}

			@Override
			public void onResponse(Object response, int id) {
				handleResponse((String) response, id);
			}

			public void handleResponse(String response, int id) {
				Logger.log(MainDataManager.class.getSimpleName(), response);
				parseHotUpListResponse(response, callback);
			}

		});
	}

	public void loadHotWeeksList(int userId, boolean isInit, final DataCallback callback) {
		if (isInit && this.cacheStore != null && !TextUtils.isEmpty(cacheStore.get("getHotWeeksList"))) {
			this.parseHotWeeksResponse(cacheStore.get("getHotWeeksList"), callback);
		}

		// Every filter is fixed to 0 and home to 1; only the user id varies between calls.
		Map<String, String> params = new HashMap();
		params.put("label", "0");
		params.put("get_type", "0");
		params.put("start", "0");
		params.put("ui_id", "0");
		params.put("ui", "0");
		params.put("userid", userId + "");
		params.put("home", "1");
		
		GetRequestBuilder builder = HttpClient.get().params(params).url(ApiUrls.HOT_WEEKS_LIST);

		builder.sign(true, null).build().execute(new ResultCallback2() {
			@Override
			public void onError(Call call, Exception e, int id) {
				NetworkUtils.showNetworkError(context);
				if (callback != null) {
					callback.onFailure("");
				}
			}

			@Override
			public void onResponse(Object response, int id) {
				handleResponse((String) response, id);
			}

			public void handleResponse(String response, int id) {
				Logger.log(MainDataManager.class.getSimpleName(), response);
				parseHotWeeksResponse(response, callback);
			}

		});
	}

	public void loadSignRecommend(int userId, String device, int sex, final DataCallback callback) {
		Map<String, String> params = new HashMap();
		params.put("userid", userId + "");
		params.put("sex", sex + "");
		// An empty or null device becomes an empty deviceId.
		params.put("deviceId", (TextUtils.isEmpty(device)) ? "" : device + "");
		params.put("channel", "");
		PostFormBuilder builder = HttpClient.post().url(ApiUrls.SIGN_RECOMMEND);

		// The signature is built with the name sm_rec_sign, unlike the other signed calls here,
		// which pass null.
		builder.params(params).sign(true, "sm_rec_sign").build().execute(new ResultCallback2() {
			@Override
			public void onError(Call call, Exception e, int id) {
				callback.onFailure("");
			}

			@Override
			public void onResponse(Object response, int id) {
				handleResponse((String) response, id);
			}

			public void handleResponse(String response, int id) {
				JsonUtils jsonUtils = new JsonUtils();
				int code = jsonUtils.getJsonIntValue(response, "code");
				if (code == 0) {
					String dataStr = jsonUtils.getJsonStringValue(response, "data");
					if (!TextUtils.isEmpty(dataStr)) {
						LinkedList<ZpMainRecommenWorksBean.MyAreaData> ris = jsonUtils.parseMyAreaDataList(dataStr);
						// A null or empty parsed list is treated like an error reply and ends in
						// onFailure.
						if (ris != null && ris.size() > 0) {
							callback.onSuccess(ris);
							return;
						}
					}
				}

				callback.onFailure("");
			}

		});
	}

	/**
	 * The hot-weeks list is nested one level deeper than the other feeds, under data.data. The raw
	 * reply is cached whenever that inner data is non-empty, even if parsing gives null; a failed
	 * reply triggers no callback.
	 */
	private void parseHotWeeksResponse(String response, DataCallback callback) {
		if (!TextUtils.isEmpty(response)) {
			JsonUtils jsonUtils = new JsonUtils();
			int code = jsonUtils.getJsonIntValue(response, "code");
			if (code == 0) {
				String dataStr = jsonUtils.getJsonStringValue(response, "data");
				if (!TextUtils.isEmpty(dataStr)) {
					String innerDataStr = jsonUtils.getJsonStringValue(dataStr, "data");
					if (!TextUtils.isEmpty(innerDataStr)) {
						LinkedList<ZpHotWeeksBead> ris = jsonUtils.parseHotWeeksList(innerDataStr);
						if (ris != null) {
							callback.onSuccess(ris);
						}
						
						if (this.cacheStore != null) {
							this.cacheStore.put("getHotWeeksList", response);
						}
					}
				}
			}
		}
	}

	/**
	 * Parses the list under data. A non-empty data field causes the raw reply to be cached even
	 * when the parsed list is null.
	 */
	private void parseHotUpListResponse(String response, DataCallback callback) {
		if (!TextUtils.isEmpty(response)) {
			JsonUtils jsonUtils = new JsonUtils();
			int code = jsonUtils.getJsonIntValue(response, "code");
			if (code == 0) {
				String dataStr = jsonUtils.getJsonStringValue(response, "data");
				if (!TextUtils.isEmpty(dataStr)) {
					LinkedList<ZpRisingBean> ris = jsonUtils.parseRisingList(dataStr);
					if (ris != null) {
						callback.onSuccess(ris);
					}

					if (this.cacheStore != null) {
						this.cacheStore.put("getHotUpList", response);
					}
				}
			}
		}
	}

	/**
	 * Splits the data field into five ad lists by key and sends each to its own callback method,
	 * always with an empty string and 0 as the extra arguments. A null list skips only that one
	 * method. The reply is cached after the callbacks whenever data is non-empty.
	 */
	private void parseMainAdvertiseResponse(String response, ListCallback callback) {
		if (!TextUtils.isEmpty(response)) {
			JsonUtils jsonUtils = new JsonUtils();
			int code = jsonUtils.getJsonIntValue(response, "code");
			if (code == 0) {
				String dataStr = jsonUtils.getJsonStringValue(response, "data");
				if (!TextUtils.isEmpty(dataStr)) {
					List<MainAdvertiseBead> list1 = jsonUtils.parseAdvertiseList(dataStr, "1");
					List<MainAdvertiseBead> list2 = jsonUtils.parseAdvertiseList(dataStr, "2");
					List<MainAdvertiseBead> list3 = jsonUtils.parseAdvertiseList(dataStr, "3");
					List<MainAdvertiseBead> list4 = jsonUtils.parseAdvertiseList(dataStr, "4");
					List<MainAdvertiseBead> list5 = jsonUtils.parseAdvertiseList(dataStr, "5");

					if (list1 != null) {
						callback.onBannerAds(list1, "", 0);
					}

					if (list2 != null) {
						callback.onFetterAds(list2, "", 0);
					}

					if (list3 != null) {
						callback.onProjectAds(list3, "", 0);
					}

					if (list4 != null) {
						callback.onActivityAds(list4, "", 0);
					}

					if (list5 != null) {
						callback.onImageAds(list5, "", 0);
					}

					if (this.cacheStore != null) {
						this.cacheStore.put("getMainAdvertise", response);
					}
				}
			}
		}
	}

	/**
	 * Each bean is tagged with the type key it was parsed under. The callback gets the list
	 * holding only the beans from this parse.
	 */
	private void parseMainRecommendWorksResponse(String response, DataCallback callback) {
		// Created on first use instead of in the constructor, so a parse with an empty response
		// leaves the field null.
		if (!TextUtils.isEmpty(response)) {
			if (this.recommendWorks == null) {
				this.recommendWorks = new LinkedList<ZpMainRecommenWorksBean>();
			}

			JsonUtils jsonUtils = new JsonUtils();
			int code = jsonUtils.getJsonIntValue(response, "code");
			if (code == 0) {
				String dataStr = jsonUtils.getJsonStringValue(response, "data");
				if (!TextUtils.isEmpty(dataStr)) {
					ZpMainRecommenWorksBean bean1 = jsonUtils.parseMainRecommendWorks(dataStr, "1");
					ZpMainRecommenWorksBean bean2 = jsonUtils.parseMainRecommendWorks(dataStr, "2");
					ZpMainRecommenWorksBean bean3 = jsonUtils.parseMainRecommendWorks(dataStr, "3");
					ZpMainRecommenWorksBean bean4 = jsonUtils.parseMainRecommendWorks(dataStr, "4");
					ZpMainRecommenWorksBean bean5 = jsonUtils.parseMainRecommendWorks(dataStr, "5");
					ZpMainRecommenWorksBean bean6 = jsonUtils.parseMainRecommendWorks(dataStr, "6");
					ZpMainRecommenWorksBean bean7 = jsonUtils.parseMainRecommendWorks(dataStr, "7");
					// All seven sections are parsed before the list is cleared. A reply with a
					// nonzero code or empty data never reaches this point, so the previous
					// contents stay and no callback fires.
					this.recommendWorks.clear();

					if (bean1 != null) {
						bean1.setType_var(1);
						this.recommendWorks.add(bean1);
					}

					if (bean2 != null) {
						bean2.setType_var(2);
						this.recommendWorks.add(bean2);
					}

					if (bean3 != null) {
						bean3.setType_var(3);
						this.recommendWorks.add(bean3);
					}

					if (bean4 != null) {
						bean4.setType_var(4);
						this.recommendWorks.add(bean4);
					}

					if (bean5 != null) {
						bean5.setType_var(5);
						this.recommendWorks.add(bean5);
					}

					if (bean6 != null) {
						bean6.setType_var(6);
						this.recommendWorks.add(bean6);
					}

					if (bean7 != null) {
						bean7.setType_var(7);
						this.recommendWorks.add(bean7);
					}

					// This runs even when all seven sections parsed to null, in which case the
					// callback gets an empty list.
					callback.onSuccess(recommendWorks);

					if (this.cacheStore != null) {
						this.cacheStore.put("getMainRecommendWorks", response);
					}
				}
			}
		}
	}

	private void parseRecommendAreaResponse(String response, DataCallback callback) {
		if (!TextUtils.isEmpty(response)) {
			JsonUtils jsonUtils = new JsonUtils();
			int code = jsonUtils.getJsonIntValue(response, "code");
			if (code == 0) {
				String dataStr = jsonUtils.getJsonStringValue(response, "data");
				if (!TextUtils.isEmpty(dataStr)) {
					// Only section 1 is read here; setting its type before passing on its area
					// data keeps it matching the tag used in parseMainRecommendWorksResponse.
					ZpMainRecommenWorksBean bean1 = jsonUtils.parseMainRecommendWorks(dataStr, "1");

					if (bean1 != null) {
						bean1.setType_var(1);
					}

					if (callback != null && bean1 != null) {
						callback.onSuccess(bean1.getArea_data());
					}
				}
			}
		}
	}

	private void parseNovelAreaResponse(String response, DataCallback callback) {
		if (!TextUtils.isEmpty(response)) {
			JsonUtils jsonUtils = new JsonUtils();
			int code = jsonUtils.getJsonIntValue(response, "code");
			if (code == 0) {
				String dataStr = jsonUtils.getJsonStringValue(response, "data");
				if (!TextUtils.isEmpty(dataStr)) {
					// The parsed list goes straight to the callback, and the reply is cached
					// whenever data is non-empty.
					LinkedList<ZpMainRecommenWorksBean.MyAreaData> myAreaDatas = jsonUtils.parseMyAreaDataList(dataStr);
					callback.onSuccess(myAreaDatas);

					if (this.cacheStore != null) {
						this.cacheStore.put("getNovelAreaRecommend", response);
					}
				}
			}

		}
	}

	/**
	 * 获取导航图
	 */
	public void loadGuideImages(int userId) {
		Map<String, String> params = new HashMap();
		params.put("userid", userId + "");
		// mid sends the stored ad_id value, falling back to 0 when preferences are null or the key
		// is absent.
		SharedPreferences preferences = AppConstants.getPreferences(this.context);
		int addver = 0;
		if (preferences != null) {
			addver = preferences.getInt("ad_id", 0);
		}
		params.put("mid", addver + "");

		GetRequestBuilder builder = HttpClient.get().params(params).url(ApiUrls.GUIDE_IMAGE);

		builder.build().execute(new ResultCallback2() {
			@Override
			public void onError(Call call, Exception e, int id) {
				NetworkUtils.showNetworkError(context);
			}

			@Override
			public void onResponse(Object response, int id) {
				handleResponse((String) response, id);
			}

			public void handleResponse(String response, int id) {
				Logger.log(MainDataManager.class.getSimpleName(), response);
				ApiClient apiClient = AppUtils.getInstance(context).getApiClient();
				// These placeholders are always replaced inside the try block, either by a parsed
				// object or by null.
				GuideImage guideImage = new GuideImage();
				GuideImage guideImage2 = new GuideImage();
				try {
					JSONObject object = new JSONObject(response);
					// The data field holds its own JSON text, which is parsed a second time. A
					// missing data, image or images key throws JSONException, and nothing is
					// cached for that reply.
					final String decryptData = object.getString("data");

					JSONObject dataObject = new JSONObject(decryptData);
					final String image = dataObject.getString("image");

					// An empty string marks an absent image. image becomes type 1 and images
					// becomes type 2, and each type is cached in its own slot.
					if (!"".equals(image)) {
						guideImage = new Gson().fromJson(image, GuideImage.class);
						guideImage.img_type = 1;
					} else {
						guideImage = null;
					}

					final String images = dataObject.getString("images");

					if (!"".equals(images)) {
						guideImage2 = new Gson().fromJson(images, GuideImage.class);
						guideImage2.img_type = 2;
					} else {
						guideImage2 = null;
					}

					// Each image that is present goes to cacheSplashImage under its own type; when
					// both are absent nothing happens.
					if (guideImage != null && guideImage2 == null) {
						SplashImgInfo img = apiClient.toSplashImgInfo(guideImage);
						cacheSplashImage(img, 1);
					} else if (guideImage == null && guideImage2 != null) {
						SplashImgInfo img = apiClient.toSplashImgInfo(guideImage2);
						cacheSplashImage(img, 2);
					} else if (guideImage != null && guideImage2 != null) {
						SplashImgInfo img = apiClient.toSplashImgInfo(guideImage);
						cacheSplashImage(img, 1);

						img = apiClient.toSplashImgInfo(guideImage2);
						cacheSplashImage(img, 2);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		});
	}

	/**
	 * 缓存导航图
	 */
	private void cacheSplashImage(SplashImgInfo sp, int type) {
		// Compares the new splash record with the stored one of the same type. For example, a
		// stored id 7 with op_time 100 against a new id 7 with op_time 100 is unchanged, while a
		// new op_time of 120 replaces it.
		AppContext appContext = (AppContext) context.getApplicationContext();
		SplashImgInfo currentSp = appContext.getApiClient().getSplashImg(type);

		// For an unchanged record, only a missing local file triggers a download, and that
		// download later updates the existing record.
		if (currentSp != null && sp.id == currentSp.id && sp.op_time == currentSp.op_time) {
			if (!TextUtils.isEmpty(currentSp.local_url)) {
				if (!FileUtils.fileExists(currentSp.local_url))
					downloadSplashImage(currentSp, true);
			}
		} else if (sp != null && sp.thumb != null && !"".equals(sp.thumb)) {
			// For a changed record with a non-empty thumb, the old record is deleted and the new
			// one saved before downloading, so the record exists even if the download fails.
			if (currentSp != null) {
				appContext.getApiClient().deleteSplashImg(currentSp.id);
			}
			appContext.getApiClient().saveSplashImg(sp);
			downloadSplashImage(sp, false);
		}
	}

	// 正在下载闪屏图
	Set<Integer> downloading = new HashSet<>();

	/**
	 * 下载闪屏图
	 */
	private void downloadSplashImage(SplashImgInfo sp, boolean isUpdate) {
		Uri resource = Uri.parse(sp.thumb);
		DownloadManager.Request request = new DownloadManager.Request(resource);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		request.setAllowedOverRoaming(true);
		// Uses the same directory and file name that downloadFile writes to, so the saved record
		// points at the downloaded file.
		sp.local_url = getImageCacheDir() + "/" + sp.id + ".jpg";
		// An id already in downloading is skipped, so a second request for the same image during a
		// running download is dropped.
		if (!this.downloading.contains(sp.id))
			downloadFile(sp.thumb, sp, isUpdate);
	}

	/**
	 * Returns the absolute path of SPLASH_IMAGE_DIR, creating the directory first when absent. If
	 * an exception is thrown, it returns an empty string, and local_url then starts with a slash.
	 */
	private String getImageCacheDir() {
		String cacheDir = "";
		try {
			File dirCache = new File(AppConstants.SPLASH_IMAGE_DIR);
			if (!dirCache.exists()) {
				dirCache.mkdirs();
			}
			cacheDir = dirCache.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cacheDir;
	}

	/**
	 * 下载闪屏图
	 */
	private void downloadFile(String url, final SplashImgInfo sp, final boolean isUpdate) {
		GetRequestBuilder builder = HttpClient.get().url(url);
		builder.build().execute(new FileCallBack(getImageCacheDir(), "/" + sp.id + ".jpg") {
			@Override
			public void onError(Call call, Exception e, int id) {
				// Both outcomes clear the id, so the same image can be requested again after
				// either success or failure.
				downloading.remove(sp.id);
			}

			@Override
			public void onResponse(Object response, int id) {
				downloading.remove(sp.id);
				handleFile((File) response, id);
			}

			public void handleFile(File response, int id) {
				AppContext appContext = (AppContext) context.getApplicationContext();
				// isUpdate is true only on the unchanged-record path in cacheSplashImage;
				// otherwise the record is saved again, now carrying local_url.
				if (isUpdate)
					appContext.getApiClient().updateSplashImg(sp);
				else
					appContext.getApiClient().saveSplashImg(sp);
			}

		});
		// The id is marked only after the request has been handed to execute; downloadSplashImage
		// checks this set before calling downloadFile.
		this.downloading.add(sp.id);
	}

}
