/*
 * Sends recommendation-slot statistics to Umeng analytics. report only queues a parameter map
 * under a lock. flush copies and clears that queue inside the lock, then sends each map as a
 * rec_show event outside it. Clicks go straight out as rec_click. reportShow sends a whole
 * SMShowInfos as JSON under rec_show without touching the queue.
 */
package cn.qualelor.cartoon.event;

import android.content.Context;

import cn.qualelor.cartoon.bean.SMShowInfos;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 推荐位统计: 展示先攒着, flush 时一起交给友盟统计; 点击、收藏立即记。
 */
public class StatsReporter {

	private final Context context;
	private final List<Map<String, String>> pending = new ArrayList<Map<String, String>>();

	public StatsReporter(Context context) {
		// The application context is kept so the reporter does not hold on to an Activity.
		this.context = context.getApplicationContext();
	}

	private static Map<String, String> params(Object bookId, String bookIds, String area, String page) {
		Map<String, String> m = new HashMap<String, String>();
		// String.valueOf turns a null bookId into the text "null" instead of throwing.
		m.put("bookid", String.valueOf(bookId));
		m.put("bookids", bookIds);
		m.put("area", area);
		m.put("page", page);
		return m;
	}

	/** 记一次展示(bookIds 为展示的书号列表) */
	public void report(Object bookId, String bookIds, String area, String page) {
		synchronized (pending) {
			pending.add(params(bookId, bookIds, area, page));
		}
	}

	public void reportClick(Object bookId, String bookIds, String area, String page) {
		MobclickAgent.onEvent(context, "rec_click", params(bookId, bookIds, area, page));
	}

	public void reportBookClick(Object bookId, String bookIds, String area, String page) {
		reportClick(bookId, bookIds, area, page);
	}

	/** 交出攒着的展示 */
	public void flush() {
		List<Map<String, String>> copy;
		synchronized (pending) {
			// Copying and clearing under the lock means a report that arrives during sending goes
			// into the next flush, neither lost nor sent twice.
			copy = new ArrayList<Map<String, String>>(pending);
			pending.clear();
		}
		for (Map<String, String> m : copy) {
			MobclickAgent.onEvent(context, "rec_show", m);
		}
	}

	/** 记一次曝光上报(首页各栏目看到的书号), 交给友盟统计 */
	public void reportShow(SMShowInfos infos, Context context) {
		// Uses the context argument, not the stored application context.
		Map<String, String> m = new HashMap<String, String>();
		m.put("infos", new Gson().toJson(infos));
		MobclickAgent.onEvent(context, "rec_show", m);
	}
}
