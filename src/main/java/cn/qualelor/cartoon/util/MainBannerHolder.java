/*
 * Inflates a FlyBanner layout into the given FrameLayout and fills it with image URLs taken from a
 * list of ads. On each tap it reports a banner click event, then passes the ad's id, type and
 * value to ActivityClickHandler. The click listener captures the filtered ad list, the slot and
 * the type, so it indexes the same list the images came from. Calling setBanners again replaces
 * both the images and the listener.
 */
package cn.qualelor.cartoon.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.MainAdvertiseBead;
import cn.qualelor.cartoon.util2.ActivityClickHandler;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.widget.FlyBanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页轮播图(顶部广告、专题): 铺满所给的容器, 点击按广告跳转。
 */
public class MainBannerHolder {

	private final Context context;
	/** 轮播图在首页的位置, 1 为顶部, 0 为其它; 点击统计里区分用 */
	private final int slot;
	private FlyBanner banner;

	public MainBannerHolder(Context context, FrameLayout parent) {
		this(context, parent, 0);
	}

	public MainBannerHolder(Context context, FrameLayout parent, int slot) {
		this.context = context;
		this.slot = slot;
		// Inflated without a parent, so the layout params passed to addView below, which fill the
		// container, are the ones applied.
		View view = LayoutInflater.from(context).inflate(R.layout.fly_banner, null);
		banner = (FlyBanner) view.findViewById(R.id.banner);
		parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public FlyBanner getBanner() {
		return banner;
	}

	/**
	 * type 为广告类型(1 顶部轮播, 2 专题), 只用于点击统计。没有图片的广告不显示。
	 */
	public void setBanners(List<MainAdvertiseBead> ads, final int type) {
		// Ads with no thumbnail are dropped, and banner positions refer to this filtered list:
		// with ads [A (no thumb), B], a tap at position 0 opens B.
		final List<MainAdvertiseBead> shown = new ArrayList<MainAdvertiseBead>();
		List<String> urls = new ArrayList<String>();
		for (MainAdvertiseBead ad : ads) {
			if (!TextUtils.isEmpty(ad.getThumb())) {
				shown.add(ad);
				urls.add(ad.getThumb());
			}
		}
		banner.setImagesUrl(urls);
		banner.setOnItemClickListener(new FlyBanner.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				MainAdvertiseBead ad = shown.get(position);
				Map<String, String> map = new HashMap<String, String>();
				// The label uses a 1-based position, so slot 1, type 2 and the first image give
				// 首页轮播图_1_2_1.
				map.put("首页轮播图", "首页轮播图_" + slot + "_" + type + "_" + (position + 1));
				EventTracker.trackEvent(context, "event_homepage_banner", 0, map);
				ActivityClickHandler.handleClick(context, ad.getId(), ad.getType(), ad.getValue());
			}
		});
	}
}
