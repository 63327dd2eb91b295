/*
 * Both entry points go through open, which first logs a home ad click event tagged with the ad id,
 * then asks AdJumpUtils to open the target for the ad's type and value.
 */
package cn.qualelor.cartoon.util2;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import cn.qualelor.cartoon.bean.MainAdvertiseBead;

import java.util.HashMap;
import java.util.Map;

/**
 * 首页广告位、活动的点击: 记一次点击, 再按广告的跳转类型打开对应页面(跳转规则见 AdJumpUtils)。
 */
public class ActivityClickHandler {

	public static void handle(FragmentActivity activity, MainAdvertiseBead ad) {
		open(activity, ad.getId(), ad.getType(), ad.getValue(), ad.getTitle());
	}

	public static void handleClick(Context context, int id, int type, String value) {
		// No title is available on this path, so null is passed on.
		open(context, id, type, value, null);
	}

	private static void open(Context context, int id, int type, String value, String title) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("首页广告", "首页广告_" + id);
		EventTracker.trackEvent(context, "event_homepage_advertise_click", 0, map);
		AdJumpUtils.handleAdJump(context, type, value, title);
	}
}
