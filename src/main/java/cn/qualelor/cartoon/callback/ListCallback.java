package cn.qualelor.cartoon.callback;

import java.util.List;

/**
 * 首页广告位回调, 每种广告位一个方法(广告类型 1 到 5)。
 */
public interface ListCallback {
	/** 1: 顶部轮播 */
	void onBannerAds(List<?> list, String totleCount, int type);

	/** 2: 推荐区顶部图片及按钮 */
	void onFetterAds(List<?> list, String totleCount, int type);

	/** 3: 专题轮播 */
	void onProjectAds(List<?> list, String totleCount, int type);

	/** 4: 活动列表 */
	void onActivityAds(List<?> list, String totleCount, int type);

	/** 5: 图片广告 */
	void onImageAds(List<?> list, String totleCount, int type);
}
