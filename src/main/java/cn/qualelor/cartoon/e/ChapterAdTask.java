/*
 * Requests one ad for a book, keyed by the callback's adId. It hands the ad, together with the
 * chapter id, index, title and cover given at construction, to onAdLoaded. The success callback
 * only stores the ad in a field; the finish listener reads that field and makes the single
 * hand-off.
 */
package cn.qualelor.cartoon.e;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.AdInfo;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.ui.ChapterAdCallback;

/**
 * 读付费章节前取这章的广告 (LogicCommon/ad_info, type_map 为回调里的广告位); 取到与否都交给回调,
 * 由它打开这一章。
 */
public class ChapterAdTask {

	private final Context context;
	private final int bookId, chapterId, index, userId;
	private final ChapterAdCallback callback;
	private final String title, cover;
	private AdInfo ad;

	public ChapterAdTask(Context context, int bookId, int chapterId, int index, int userId, ChapterAdCallback callback,
			String title, String cover) {
		this.context = context;
		this.bookId = bookId;
		this.chapterId = chapterId;
		this.index = index;
		this.userId = userId;
		this.callback = callback;
		this.title = title;
		this.cover = cover;
	}

	public void start() {
		HttpRequest2 request = new HttpRequest2(context, AdInfo.class, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object data) {
				ad = (AdInfo) data;
			}
		});
		request.setUrl(ApiUrls.AD_INFO);
		request.addParam("userid", userId);
		request.addParam("bid", bookId);
		request.addParam("type_map", callback.adId);
		request.setOnFinishListener(new HttpRequest2.OnFinishListener() {
			@Override
			public void onFinish() {
				// Runs from the finish listener rather than onSuccess, so ad is still null here if
				// onSuccess did not run.
				callback.onAdLoaded(ad, bookId, chapterId, index, title, cover);
			}
		});
		request.send();
	}
}
