/*
 * Sends recommendation show, click, collect and uncollect events to Umeng analytics. Every event
 * carries the same four keys built by params; collect and uncollect leave bookids, area and page
 * empty.
 */
package cn.qualelor.cartoon.stats;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 推荐位与收藏统计, 交给友盟统计。
 */
public class StatsReporter {

	private final Context context;

	public StatsReporter(Context context) {
		// Only the application context is kept, so the reporter holds no reference to an Activity.
		this.context = context.getApplicationContext();
	}

	private static Map<String, String> params(Object bookId, String bookIds, String area, String page) {
		Map<String, String> m = new HashMap<String, String>();
		// String.valueOf turns a null bookId into the text "null" instead of failing.
		m.put("bookid", String.valueOf(bookId));
		m.put("bookids", bookIds);
		m.put("area", area);
		m.put("page", page);
		return m;
	}

	/** 记一次展示(bookIds 为展示的书号列表) */
	public void report(Object bookId, String bookIds, String area, String page) {
		MobclickAgent.onEvent(context, "rec_show", params(bookId, bookIds, area, page));
	}

	public void reportClick(Object bookId, String bookIds, String area, String page) {
		MobclickAgent.onEvent(context, "rec_click", params(bookId, bookIds, area, page));
	}

	public void reportCollect(int bookId) {
		MobclickAgent.onEvent(context, "rec_collect", params(bookId, "", "", ""));
	}

	public void reportUncollect(int bookId) {
		MobclickAgent.onEvent(context, "rec_uncollect", params(bookId, "", "", ""));
	}
}
