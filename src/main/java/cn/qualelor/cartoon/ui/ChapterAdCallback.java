/*
 * The ad only adds a toast. When the ad is null or has no title, openReader still runs, and the
 * chapter arguments are passed through unchanged.
 */
package cn.qualelor.cartoon.ui;

import android.text.TextUtils;

import cn.qualelor.cartoon.bean.AdInfo;
import cn.qualelor.cartoon.common.AppUtils;

/**
 * 旧漫画详情页: 章节广告取回后先提示广告, 再打开这一章。
 */
public class ChapterAdCallback {

	private final BookDetailsActivity activity;
	/**
	 * Kept as given at construction; onAdLoaded itself never reads it.
	 */
	public final int adId;

	ChapterAdCallback(BookDetailsActivity activity, int adId) {
		this.activity = activity;
		this.adId = adId;
	}

	public void onAdLoaded(AdInfo ad, int bookId, int chapterId, int index, String title, String cover) {
		if (ad != null && !TextUtils.isEmpty(ad.title)) {
			AppUtils.showToast(activity, ad.title);
		}
		activity.openReader(bookId, chapterId, index, title, cover);
	}
}
