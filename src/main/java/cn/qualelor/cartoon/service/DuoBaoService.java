/*
 * Polls the server once a minute for a list of presents and shows a floating button in a window
 * overlay while that list is non-empty. onCreate starts a Timer running PresentPollTask. The task
 * hashes the parameter string from buildPresentParams on the timer thread, then posts
 * requestPresentData to the main thread. PresentResponseCallback stores the parsed list, creates
 * the overlay on the first successful response, and shows or hides it. Bound clients reach the
 * service through LocalBinder and steer it with updateState, setActive, setShown and shouldShowOn,
 * and the overlay button opens DuobaoListActivity with the current list and the active id and
 * type.
 */
package cn.qualelor.cartoon.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.PresentBean;
import cn.qualelor.cartoon.util.ParamUtils;

import com.netlib.http.core.RequestQueue;
import com.netlib.http.core.RequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public class DuoBaoService extends Service {
	private LocalBinder binder;

	/***************** 悬浮窗 ***********************/
	RelativeLayout overlayLayout;
	WindowManager windowManager;
	WindowManager.LayoutParams overlayParams;
	ImageButton presentButton;

	/**************** 网络请求 *********************/
	RequestQueue httpClient = null;

	/**
	 * Start index sent as the "start" parameter on every poll; updateState changes it and the next
	 * poll picks it up.
	 */
	int showStart = 0;
	int showUserId = 0;
	/**
	 * The defaults -1 and 0 mean no active item; resetActive restores them, and the click listener
	 * passes both on as the "bookid" and "booktype" extras.
	 */
	int activeId = -1;
	int activeType = 0;
	/**
	 * Gate read by the response callback: after a poll the overlay is shown only while this is
	 * true and the list is non-empty.
	 */
	boolean shown = true;

	Timer timer = null;
	boolean enabled = true;
	AppContext appContext;
	/**
	 * Latest present list; each successful poll replaces the reference through setPresents instead
	 * of adding to it.
	 */
	ArrayList<PresentBean> presents;

	public class LocalBinder extends Binder {
		public DuoBaoService getService() {
			return DuoBaoService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("service started...");
		appContext = (AppContext) getApplicationContext();
		if (httpClient == null) {
			httpClient = new RequestQueue(getApplicationContext());
		}

		if (binder == null) {
			binder = new LocalBinder();
		}
		if (timer == null) {
			timer = new Timer();
		}
		PresentPollTask task = new PresentPollTask(this);
		// A delay of 0 runs the first poll at once, then every 60 * 1000 = 60000 ms until
		// onDestroy cancels the timer.
		timer.schedule(task, 0, 60 * 1000);
		presents = new ArrayList<PresentBean>();
	}

	/**
	 * The shown parameter is local here: when true it empties the list and hides the overlay, and
	 * the shown field is left as it was.
	 */
	public void updateState(int start, int uid, boolean shown) {
		showStart = start;
		showUserId = uid;
		if (shown) {
			presents.clear();
			if (overlayLayout != null) {
				overlayLayout.setVisibility(View.GONE);
			}
		}
	}

	public void clearAndHide() {
		if (presents != null) {
			presents.clear();
			// hideOverlay is reached only when the list exists.
			hideOverlay();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("service onstartcommand...");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public @Nullable
	IBinder onBind(Intent intent) {
		System.out.println("service bind...");
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("service destory...");
		if (overlayLayout != null) {
			// The overlay was added to the WindowManager in createOverlay, so it has to be removed
			// here or the window would outlive the service.
			windowManager.removeView(overlayLayout);
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (presents != null) {
			presents.clear();
		}
	}

	/**
	 * Sends a GET to PRESENT_URL. The sign must be the hash of exactly the start, userid, ui_id
	 * and ui values that buildPresentParams builds, so any key or value changed here has to change
	 * there too.
	 */
	private void requestPresentData(int startIndex, int userId, String identify) {
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("start", startIndex);
		paramMap.put("userid", userId);
		paramMap.put("sign", identify);
		paramMap.put("ui_id", 0);
		paramMap.put("ui", 0);

		RequestBuilder request = new RequestBuilder(getApplicationContext());
		request.setPost(false);
		request.setUrl(ApiUrls.PRESENT_URL);
		request.setParams(paramMap);

		PresentResponseCallback callback = new PresentResponseCallback(this);

		httpClient.add(request, callback);
		httpClient.start();

	}

	final void createOverlay() {
		overlayParams = new WindowManager.LayoutParams();
		windowManager = (WindowManager) getApplication().getSystemService(
				WINDOW_SERVICE);

		// A toast-type window that takes no focus, so key input keeps going to the app below. With
		// bottom-right gravity, x 46 and y 120 are offsets measured from the right and bottom
		// edges.
		overlayParams.type = LayoutParams.TYPE_TOAST;
		overlayParams.format = PixelFormat.RGBA_8888;
		overlayParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
		overlayParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		// 设置x、y初始值，相对于gravity
		overlayParams.x = 46;
		overlayParams.y = 120;

		// 设置悬浮窗口长宽数据
		overlayParams.width = LayoutParams.WRAP_CONTENT;
		overlayParams.height = LayoutParams.WRAP_CONTENT;

		LayoutInflater inflater = LayoutInflater.from(getApplication());
		// 获取悬浮球布局
		overlayLayout = (RelativeLayout) inflater.inflate(
				R.layout.presentlayout, null);
		// 添加悬浮球窗口
		windowManager.addView(overlayLayout, overlayParams);
		presentButton = (ImageButton) overlayLayout
				.findViewById(R.id.ibtn_present);
		// Measuring with UNSPECIFIED specs lets the layout report its natural wrap-content size.
		overlayLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
				.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		presentButton.setOnClickListener(new PresentClickListener(this));

	}

	final String buildPresentParams(int start, int userid) {
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("start", start);
		paramMap.put("userid", userid);
		paramMap.put("ui_id", 0);
		paramMap.put("ui", 0);
		return ParamUtils.toParamString(paramMap);
	}

	public void setActive(int id, int type) {
		activeId = id;
		activeType = type;
	}

	public int getActiveType() {
		return activeType;
	}

	public int getActiveId() {
		return activeId;
	}

	public void resetActive() {
		activeType = 0;
		activeId = -1;

	}

	public void setShown(boolean b) {
		shown = b;
	}

	public ArrayList<PresentBean> getPresents() {
		return presents;
	}

	public void setPresents(ArrayList<PresentBean> _presents) {
		presents = _presents;
	}

	/**
	 * Returns true only when the overlay exists, is hidden, the page is a listed page and the list
	 * is non-empty; the caller then does the showing. As a side effect, a visible overlay is
	 * hidden when activityName is not a listed page. For example, a visible button on
	 * "SettingActivity" becomes GONE and the method returns false.
	 */
	public boolean shouldShowOn(String activityName) {

		if (overlayLayout != null) {

			// 如果当前不显示
			if (overlayLayout.getVisibility() == View.GONE) {

				// 并且应该显示
				if (isPresentPage(activityName) && presents != null
						&& presents.size() != 0) {
					return true;
				}
			} else {
				// 如果页面跳转至不显示的页面
				if (!isPresentPage(activityName)) {
					hideOverlay();
				}
			}
		}
		return false;
	}

	/**
	 * 判断页面标签是否为显示页面
	 * 
	 * @param activityName 页面标签
	 * @return 是否为显示页面
	 */
	public boolean isPresentPage(String activityName) {
		// String.equals gives an exact, case-sensitive match, so "readactivity" is not a present
		// page.
		return activityName.equals("FragmentHomePage")
				|| activityName.equals("FragmentNovel")
				|| activityName.equals("NovelDetailActivity")
				|| activityName.equals("BookNewDetailsActivity")
				|| activityName.equals("ReadActivity")
				|| activityName.equals("ImagePagerActivity")
				|| activityName.equals("ReadFinishedRecommend")
				|| activityName.equals("NovelFinishRecommendActivity");
	}

	public void showOverlay() {
		if (overlayLayout != null) {
			overlayLayout.setVisibility(View.VISIBLE);
		}
	}

	public void hideOverlay() {
		if (overlayLayout != null) {
			overlayLayout.setVisibility(View.GONE);
		}
	}

	/** 判断程序是否在后台运行 */
	public static boolean isAppInBackground(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// Only the first process named like the package decides the result: IMPORTANCE_BACKGROUND
		// gives true and any other importance gives false. If no process matches, the loop falls
		// through to false.
		for (RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(context.getPackageName())) {
				if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
					Log.i("后台", appProcess.processName);
					return true;
				} else {
					Log.i("前台", appProcess.processName);
					return false;
				}
			}
		}
		return false;
	}


	/** 每次轮询取一次奖励列表（签名取自 buildPresentParams 的参数串） */
	static class PresentPollTask extends java.util.TimerTask {
		private final DuoBaoService service;

		PresentPollTask(DuoBaoService service) {
			this.service = service;
		}

		@Override
		public void run() {
			// Runs on the Timer thread, so only the hash is computed here and queuing the request
			// is posted to the main Looper. The user id comes from the application context, not
			// from showUserId.
			final int uid = service.appContext.getUserId();
			final String sign = cn.qualelor.cartoon.common.CryptoUtils2.hash(service.buildPresentParams(service.showStart, uid));
			new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					service.requestPresentData(service.showStart, uid, sign);
				}
			});
		}
	}

	/** 奖励列表：data 为奖励数组，有奖励时显示悬浮按钮 */
	static class PresentResponseCallback extends com.netlib.http.core.RequestCallback {
		private final DuoBaoService service;

		PresentResponseCallback(DuoBaoService service) {
			this.service = service;
		}

		@Override
		protected com.netlib.http.core.HttpResponse parseResponse(String body, com.netlib.http.core.HttpResponse response) throws Exception {
			org.json.JSONObject json = new org.json.JSONObject(body);
			// A non-zero or missing code, or a missing data key, leaves both the list and the
			// overlay untouched.
			if (json.optInt("code", -1) != 0 || !json.has("data")) {
				return null;
			}
			ArrayList<PresentBean> list = new com.google.gson.Gson().fromJson(json.getJSONArray("data").toString(),
					new com.google.gson.reflect.TypeToken<ArrayList<PresentBean>>() {}.getType());
			service.setPresents(list);
			// The overlay is created lazily on the first successful response, so shouldShowOn,
			// showOverlay and hideOverlay do nothing before then.
			if (service.overlayLayout == null) {
				service.createOverlay();
			}
			if (service.shown && !list.isEmpty()) {
				service.showOverlay();
			} else {
				service.hideOverlay();
			}
			// Always returns null: the result goes into the service's state, and the empty
			// callbacks below take no action.
			return null;
		}

		@Override
		public void onStart(com.netlib.http.core.RequestError info) {
		}

		@Override
		public void onSuccess(Object data, com.netlib.http.core.RequestError info) {
		}

		@Override
		public void onFailure(com.netlib.http.core.HttpResponse response, com.netlib.http.core.RequestError info) {
		}

		@Override
		public void onError(com.netlib.http.core.HttpResponse response, com.netlib.http.core.RequestError info) {
		}

		@Override
		public void onFinish(boolean success, com.netlib.http.core.RequestError info) {
		}
	}

	/** 点悬浮按钮打开奖励列表 */
	static class PresentClickListener implements View.OnClickListener {
		private final DuoBaoService service;

		PresentClickListener(DuoBaoService service) {
			this.service = service;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(service, cn.qualelor.cartoon.ui.DuobaoListActivity.class);
			intent.putExtra("list", service.getPresents());
			intent.putExtra("booktype", service.getActiveType());
			intent.putExtra("bookid", service.getActiveId());
			// The service is not an Activity, so the new activity needs its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(intent);
		}
	}
}
