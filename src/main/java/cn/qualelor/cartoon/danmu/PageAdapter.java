/*
 * Drives the danmaku layer of a reading page. loadDanmu clears the view and calls fetch with
 * method 0; fetch asks the urlBuilder for a url and hands it to DanmuLoader, which reports back
 * through onDataChanged. That callback parses the JSON and, for a first page, posts the count
 * event and calls the PageListener. It then queues each item on the main-thread handler with
 * staggered delays and, when looping, schedules nextPage to fetch after lastId. The handler holds
 * every pending add and poll, so loadDanmu, showDanmu and stop cancel them all first.
 */
package cn.qualelor.cartoon.danmu;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.DanmuBean;
import cn.qualelor.cartoon.bean.EventBusMessage;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.http.HttpRequest2;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.parser.DanmakuDataSource;
import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * 漫画阅读页的弹幕层: 取当前图片的弹幕(经 DanmuLoader)让它们在弹幕视图上飞过, 发送自己的弹幕,
 * 以及显示/隐藏、暂停/继续。取到一张图的弹幕后发 EventBus 消息(code 5, 条数)给阅读页显示"本页N弹幕"。
 */
public class PageAdapter implements DanmakuDataSource.OnDataChangedListener {

	public static class DanmuOptions {
		/** 弹幕列表地址 */
		public String url;
		/** 每次取的条数 */
		public int pageSize;
		/** 相邻两条弹幕上屏的间隔(毫秒) */
		public long delayMillis;
		/** loop 时隔多少秒再取新发的弹幕 */
		public int interval;
		public DanmuUrlBuilder urlBuilder;
		/**
		 * Fixed at construction; when true and interval is above 0, each processed batch schedules
		 * another fetch.
		 */
		final boolean loop;

		public DanmuOptions(boolean loop) {
			this.loop = loop;
		}
	}

	public static abstract class DanmuUrlBuilder {
		/** method 0: 从头取; 大于 0: 接着 adapter.getLastId() 往后取。返回 "" 表示不取 */
		public abstract String buildUrl(String url, int method, PageAdapter adapter);
	}

	public interface DanmuSendCallback {
		/** status 0 为发送成功; score 为服务器给的积分奖励(没有时为 null) */
		void onResult(BaseDanmaku danmu, GetScoreInfo score, int status, String message);
	}

	/** 一张图的弹幕取到后: json 为这批弹幕(DanmuBean 的 JSON 数组) */
	public interface PageListener {
		void onLoaded(String json);
	}

	private final Activity activity;
	private final DanmuOptions options;
	private final DanmakuView view;
	private final DanmuLoader loader;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private PageListener pageListener;
	private boolean shown = true;
	private boolean clipEnabled;
	/**
	 * Highest id seen across all received items, including ones the clip filter skipped;
	 * urlBuilder continues after it.
	 */
	private int lastId;
	/**
	 * Method of the latest fetch; onDataChanged treats a batch as a page's first load only when
	 * this is 0.
	 */
	private int method;

	/**
	 * Poll for newer danmu, posted by onDataChanged when looping and cancelled along with the
	 * handler's other callbacks.
	 */
	private final Runnable nextPage = new Runnable() {
		@Override
		public void run() {
			fetch(1);
		}
	};

	public PageAdapter(Activity activity, boolean startNow, DanmuOptions options) {
		this.activity = activity;
		this.options = options;
		// The activity layout must contain R.id.danmaku_view and the application context must be
		// an AppContext, or these casts fail.
		view = (DanmakuView) activity.findViewById(R.id.danmaku_view);
		loader = new DanmuLoader((AppContext) activity.getApplicationContext());
		loader.setOnDataChangedListener(this);
		if (startNow) {
			view.start();
		}
	}

	public DanmakuView getDanmakuView() {
		return view;
	}

	public int getLastId() {
		return lastId;
	}

	/** 开启后只放白色弹幕, 彩色的不上屏 */
	public void setClipEnabled(boolean enabled) {
		clipEnabled = enabled;
	}

	/** 换一张图: 清掉屏上的弹幕, 从头取这张图的弹幕 */
	public void loadDanmu(PageListener listener) {
		pageListener = listener;
		// Cancelling first stops danmu queued for the previous image, and its pending poll, from
		// appearing over the new one.
		handler.removeCallbacksAndMessages(null);
		view.clear();
		lastId = 0;
		fetch(0);
	}

	/** 不联网时放本地记下的弹幕(DanmuBean 的 JSON 数组) */
	public void showDanmu(ArrayList<DanmuBean> list) {
		pageListener = null;
		handler.removeCallbacksAndMessages(null);
		view.clear();
		lastId = 0;
		// Method is reset to 0 and the listener cleared, so any batch reported for this list
		// counts as a first page without calling a PageListener.
		method = 0;
		loader.reset();
		loader.sendDanmuList(list, true);
	}

	private void fetch(int method) {
		String url = options.urlBuilder.buildUrl(options.url, method, this);
		// A null or empty url from the builder skips the fetch and leaves method and the loader as
		// they were.
		if (url == null || url.length() == 0) {
			return;
		}
		if (options.pageSize > 0) {
			// The count is joined with '&', so the built url is expected to carry a query already;
			// a pageSize of 0 or less adds nothing.
			url += "&count=" + options.pageSize;
		}
		// Method is recorded before loading so onDataChanged knows which kind of fetch the data
		// belongs to.
		this.method = method;
		loader.reset();
		loader.loadDanmu(url, true);
	}

	@Override
	public void onDataChanged(DanmakuDataSource source) {
		Object data = source.data();
		if (data == null) {
			return;
		}
		JSONArray items;
		try {
			String text = data.toString().trim();
			// Two reply shapes are accepted: a bare JSON array, or an object whose code is 0 and
			// whose data field holds the array. Anything else, or bad JSON, drops the batch
			// silently.
			if (text.startsWith("[")) {
				items = new JSONArray(text);
			} else {
				JSONObject json = new JSONObject(text);
				if (json.optInt("code", -1) != 0) {
					return;
				}
				items = json.optJSONArray("data");
			}
		} catch (Exception e) {
			return;
		}
		if (items == null) {
			return;
		}
		// Only a first-page batch is counted and passed to the listener; polled batches just add
		// danmu to the screen.
		if (method == 0) {
			EventBusMessage<String> count = new EventBusMessage<String>();
			count.setCode(5);
			count.setData(String.valueOf(items.length()));
			EventBus.getDefault().post(count);
			if (pageListener != null) {
				pageListener.onLoaded(items.toString());
			}
		}
		if (!view.isPrepared()) {
			view.start();
		}
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item == null) {
				continue;
			}
			// lastId is raised before the colour filter runs, so skipped items still move the poll
			// position forward.
			lastId = Math.max(lastId, item.optInt("id"));
			int rgb = item.optInt("rgb", 0xFFFFFFFF);
			// A missing rgb defaults to white. With clip on, alpha is forced opaque before
			// comparing, so 0xFF0000 becomes 0xFFFF0000, differs from 0xFFFFFFFF and is skipped.
			if (clipEnabled && (rgb | 0xFF000000) != 0xFFFFFFFF) {
				continue;
			}
			final BaseDanmaku danmu = createDanmaku(item.optString("content"));
			danmu.textColor = rgb | 0xFF000000;
			// Delays use the item's array index, so with delayMillis 500 the items at 0, 1 and 2
			// appear at 0, 500 and 1000 ms, and skipped items leave gaps.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					view.addDanmaku(danmu);
				}
			}, i * options.delayMillis);
		}
		if (options.loop && options.interval > 0) {
			// The interval is in seconds; multiplying by 1000L keeps the arithmetic in long.
			handler.postDelayed(nextPage, options.interval * 1000L);
		}
	}

	public BaseDanmaku createDanmaku(String text) {
		BaseDanmaku danmu = new BaseDanmaku();
		danmu.text = text;
		return danmu;
	}

	public void addDanmaku(BaseDanmaku danmu) {
		view.addDanmaku(danmu);
	}

	/** 发一条弹幕到图片 imageId 上; x、y、type、size 为位置与样式(阅读页都传 0: 随意的行、默认样式) */
	public void sendDanmaku(final BaseDanmaku danmu, int imageId, int bookId, int userId, int rgb, int x, int y,
			int type, int size, final DanmuSendCallback callback) {
		HttpRequest2 request = new HttpRequest2(activity, null, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object data) {
				GetScoreInfo score = null;
				try {
					// The score reward is read from data.get_score; when that is absent, score
					// stays null.
					JSONObject d = new JSONObject(String.valueOf(data)).optJSONObject("data");
					if (d != null && d.optJSONObject("get_score") != null) {
						score = new GetScoreInfo();
						score.parseJson(d.optJSONObject("get_score"));
					}
				} catch (Exception e) {
					// 应答不是 JSON 时照样算发送成功, 只是没有积分
				}
				callback.onResult(danmu, score, 0, null);
			}
		});
		request.setErrorCallback(new HttpRequest2.ErrorCallback() {
			@Override
			public void onError(com.netlib.http.core.HttpResponse response) {
				// A null response becomes status -1 with a fixed network-failure message;
				// otherwise the response's own code and message are passed on.
				callback.onResult(danmu, null, response == null ? -1 : response.getCode(),
						response == null ? "网络连接失败" : response.getMessage());
			}
		});
		request.setUrl(ApiUrls.DANMU_SEND_URL);
		request.setPost(true);
		request.addParam("userid", userId);
		request.addParam("bookid", bookId);
		request.addParam("imgid", imageId);
		request.addParam("content", danmu.text);
		request.addParam("rgb", rgb);
		request.addParam("x", x);
		request.addParam("y", y);
		request.addParam("type", type);
		request.addParam("size", size);
		request.setSigned(true);
		request.execute();
	}

	public boolean isPrepared() {
		return view.isPrepared();
	}

	public boolean isPaused() {
		return view.isPaused();
	}

	public void pause() {
		view.pause();
	}

	public void resume() {
		view.resume();
	}

	/** 弹幕层开着(阅读页的弹幕开关) */
	public boolean isPlaying() {
		// Reports only the show/hide flag, not whether the view is paused.
		return shown;
	}

	public boolean isShown() {
		return shown;
	}

	public void show() {
		shown = true;
		view.setVisibility(View.VISIBLE);
	}

	public void hide() {
		shown = false;
		view.setVisibility(View.GONE);
	}

	public void stop() {
		// Pending adds and polls are cancelled before the loader is released and the view stopped.
		handler.removeCallbacksAndMessages(null);
		loader.release();
		view.stop();
	}
}
