package cn.qualelor.cartoon.imagepages;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.DanmuBean;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.imagepages.BrightnessHelper;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.danmu.PageAdapter;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.widget.AutoListView;
import cn.qualelor.cartoon.widget.LoadingAnimDialog;

import com.netlib.http.core.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.viewpagerindicator.TouchViewPager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Image pager view.
 */
public class ImagePagerActivity extends com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity
		implements  TextWatcher, ViewTreeObserver.OnGlobalLayoutListener ,TextView.OnEditorActionListener{
	public static final String IMAGES_KEY = "images";
	EditText barrageInput;
	EditText danmaEditLandscape;
	TextView danmaCountTextBottom;
	// 当前阅读页的图片对象
	BookImageInfo currentImage;
	int readPosition;
	protected String chapterName;
	ImagePagerAdapter pagerAdapter;
	protected com.nostra13.universalimageloader.core.DisplayImageOptions imageLoader;
	boolean barrageShown;
	RequestQueue requestQueue;
	private AutoListView chapterListView;
	private ImagePageAdapter listAdapter;
	private TouchViewPager imagePager;
	protected Activity activity;
	protected int lastIndex;
	protected int chapterIndex2;
	protected LinearLayout bottomBarContainer;
	protected String[] pageNames;
	private ImageView brightnessIcon;
	private ImageView brightnessIconLandscape;
	private TextView brightnessText;
	private TextView brightnessTextLandscape;
	private EventTracker2 chapterInfoHelper;
	private BrightnessHelper bookDataHelper;
	private PublishCooldown dataHelper;
	private int lightLevel;
	private String authorName;
	private AppContext appContext;
	private TextView longitudeTextView;
	private TextView landscapeModeText;
	ViewPager.OnPageChangeListener pageChangeListener;
	PageAdapter autoPlayController;
	master.flame.danmaku.ui.widget.DanmakuView danmuView;
	View danmuLayoutView;
	View contentView2;
	TextView bookNameView;
	TextView chapterNameView;
	TextView pageCountView;
	Button barrageButton;
	RadioButton danmuSwitch;
	RadioButton danmuSwitchLandscape;
	TextView progressText;
	TextView chapterNameView2;
	RadioGroup modeGroup;
	RadioButton modeRadioThird;
	RadioButton modeButton;
	RadioButton qualityAutoButton;
	boolean barrageShown2;
	int currentIndex2;
	int currentMode;
	private List<BookImageInfo> imageList = new ArrayList<BookImageInfo>();
	private int readMode = 0;
	int currentChapterId = -1;
	int autoSpeed = 15;
	int chapterPage = 1;
	long delayMillis = 100;
	boolean isEditing = false;
	int pageOffset = 0;
	int bookId = -1;
	int chapterId = -1;
	LoadingAnimDialog loadingDialog = null;
	protected View[] pageViews = new View[6];
	protected View[] bottomViews = new View[6];
	protected int[] pageIds = new int[6];
	// 图片的质量，根据不同的模式 读取不同的图片
	protected int displayMode = 2;
	protected String dataKey = "image_pager_data";
	protected String lightKey = "light_key";
	protected String readModeKey = "readmode_key";
	private int pendingIndex = -1;
	private Handler autoPlayHandler = null;
	private boolean danmuEnabled = false;

	/** 按章节序号升序排列 */
	public class ChapterAscComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			CartoonBookChapterInfo info = (CartoonBookChapterInfo) o1;
			CartoonBookChapterInfo info1 = (CartoonBookChapterInfo) o2;
			// Lower chapter indices sort first, and equal indices compare as 0.
			return info.getChapterIndex() - info1.getChapterIndex();
		}
	}

	/** 按章节序号降序排列 */
	public class ChapterDescComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			CartoonBookChapterInfo info = (CartoonBookChapterInfo) o1;
			return ((CartoonBookChapterInfo) o2).getChapterIndex() - info.getChapterIndex();
		}
	}

	private class BarrageClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("漫画阅读页_弹幕按钮", "漫画阅读页_弹幕按钮");
			EventTracker.onEvent(ImagePagerActivity.this, map,"event_cartoon_details_barrage_pv","event_cartoon_details_barrage_uv",222);

			// The same button both opens and closes the barrage input.
			if (barrageShown2) {
				hideBarrageInput();
			} else {
				showBarrageInput();
			}
		}
	}

	/** 飞屏状态 */
	enum FlyState {
		/** 空闲状态 */
		Fly_Idle,
		/** 弹出状态 */
		Fly_Open,
		/** 收回状态 */
		Fly_Close
	}

	private void toggleNightMode() {
		// Nothing switches unless dataHelper.isReady passes. The helper is reset before each
		// switch.
		if(dataHelper.isReady(ImagePagerActivity.this)){
			dataHelper.reset();
			if(appContext.isNightMode()){
				appContext.setNightMode(false);
				// Each label shows the mode a tap would switch to, not the current one.
				brightnessText.setText("夜间");
				brightnessTextLandscape.setText("夜间");
				brightnessIcon.setImageResource(R.drawable.icon_read_night);
				brightnessIconLandscape.setImageResource(R.drawable.icon_read_night);
			}else{
				appContext.setNightMode(true);
				brightnessText.setText("日间");
				brightnessTextLandscape.setText("日间");
				brightnessIcon.setImageResource(R.drawable.icon_read_daytime);
				brightnessIconLandscape.setImageResource(R.drawable.icon_read_daytime);
			}
			if(bookDataHelper != null){
				bookDataHelper.applyBrightness(ImagePagerActivity.this, false, true);
			}

			//需要在阅读器内部发送广播，改变背景
			Intent intent = new Intent();
			intent.setAction("changeBrightness");
			// The flag is read after the switch, so the broadcast carries the new state.
			intent.putExtra("isNight", appContext.isNightMode());
			sendBroadcast(intent);

			if(chapterInfoHelper != null){
				chapterInfoHelper.onEvent("普漫阅读器->夜间模式", 402);
			}
		}
	}

	/**
	 * 适配图片位置
	 *
	 * @return 阅读页的真实图片位置
	 */
	private int adjustPageIndex(int index) {
		// When there is no current image, or it is not the first loaded image, the index is
		// shifted by the images loaded before the offset. For example, size 30, pageOffset 10 and
		// index 2 give 22. With a current image and an empty imageList, get(0) throws.
		int size = imageList.size();
		if (currentImage == null
				|| currentImage.getIndex() != imageList.get(0).getIndex()) {
			return index + (size - pageOffset);
		}
		return index;
	}

	protected void initDanmuViews() {
		PageAdapter.DanmuOptions options = new PageAdapter.DanmuOptions(false);
		options.url = ApiUrls.DANMU_LIST_URL;
		options.pageSize = 20;
		options.delayMillis = delayMillis;
		options.interval = autoSpeed;
		options.urlBuilder = new PageAdapter.DanmuUrlBuilder() {

			@Override
			public String buildUrl(String url, int method,
								   PageAdapter adapter) {
				// Without a current image there is no id to request danmaku for.
				if (currentImage == null) {
					return "";
				}
				// A method above 0 continues after adapter.getLastId(). Otherwise the list is
				// requested from endid 0.
				if (method > 0) {
					return url + "?cid=" + currentImage.getId() + "&endid="
							+ adapter.getLastId();
				}
				return url + "?cid=" + currentImage.getId() + "&endid=0";
			}
		};
		autoPlayController = new PageAdapter(this, false, options);
		danmuView = autoPlayController.getDanmakuView();
		// 弹幕层的触摸事件转交给当前阅读模式的视图
		danmuView.getSelfView().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				boolean result = true;
				// readMode 1 forwards touches to the chapter list and 0 to the pager. Any other
				// mode swallows the event by returning true.
				if (readMode == 1) {
					result = chapterListView.dispatchTouchEvent(arg1);
				} else if (readMode == 0) {
					result = imagePager.dispatchTouchEvent(arg1);
				}
				return result;
			}
		});

		Display display = getWindowManager().getDefaultDisplay();
		// The display width is stored in currentMode and the height in currentIndex2.
		currentMode = display.getWidth();
		currentIndex2 = display.getHeight();

		danmuLayoutView = findViewById(R.id.danma_layout_h);
		contentView2 = findViewById(R.id.danma_op_layout);

		// This clears both inputs, so barrageInput and danmaEditLandscape must already be set
		// before initDanmuViews runs.
		hideInput(true);

		bottomBarContainer = (LinearLayout) findViewById(R.id.color_layout);
		bottomBarContainer.setVisibility(View.GONE);

		barrageInput.setOnEditorActionListener(this);
		danmaEditLandscape.setOnEditorActionListener(this);

		barrageButton = (Button) findViewById(R.id.edit_btn_h);
		danmuSwitch = (RadioButton) findViewById(R.id.iv_danmu);
		danmuSwitchLandscape = (RadioButton) findViewById(R.id.iv_danmu_landspace);

		resetPanels();

		// The saved on/off choice for danmaku is restored.
		if (appContext.isSaveDanmaShow()) {
			resumeAutoPlay();
		} else {
			pauseAutoPlay();
		}

		danmuEnabled = appContext.isClipDanmaColor();
		if (autoPlayController != null) {
			autoPlayController.setClipEnabled(danmuEnabled);
		}

		barrageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Users who are not logged in go to login. Otherwise the input and controls are
				// closed before editing starts.
				if(!appContext.isUserLogged())
				{
					AppUtils.openActivity(ImagePagerActivity.this, LoginUI.class);
				}else{
					hideBarrageInput();
					hideControls();
					startEditing();
				}
			}
		});

		danmuSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideBarrageInput();
				if (autoPlayController.isPlaying()) {
					pauseAutoPlay();
					appContext.setSaveDanmaShow(false);
					if(chapterInfoHelper != null){
						chapterInfoHelper.onEvent("普漫阅读器弹幕->关", 400);
					}
				} else {
					resumeAutoPlay();
					appContext.setSaveDanmaShow(true);
					// startPlayback is posted, so it runs on a later main-loop pass, after
					// resumeAutoPlay.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							startPlayback();
						}
					}, 10);
					if(chapterInfoHelper != null){
						chapterInfoHelper.onEvent("普漫阅读器弹幕->开", 399);
					}
				}
			}
		});

		danmuSwitchLandscape.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideBarrageInput();
				if (autoPlayController.isPlaying()) {
					pauseAutoPlay();
					appContext.setSaveDanmaShow(false);
					if(chapterInfoHelper != null){
						chapterInfoHelper.onEvent("普漫阅读器弹幕->关", 400);
					}
				} else {
					resumeAutoPlay();
					appContext.setSaveDanmaShow(true);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							startPlayback();
						}
					}, 1);
					if(chapterInfoHelper != null){
						chapterInfoHelper.onEvent("普漫阅读器弹幕->开", 399);
					}
				}
			}
		});

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.color_btn1:
						selectColor(0);
						barrageInput.setTextColor(getResources().getColor(
								R.color.white));
						break;
					case R.id.color_btn2:
						selectColor(1);
						barrageInput.setTextColor(getResources().getColor(
								R.color.blue_danmu));
						break;
					case R.id.color_btn3:
						selectColor(2);
						barrageInput.setTextColor(getResources().getColor(
								R.color.gree_danmu));
						break;
					case R.id.color_btn4:
						selectColor(3);
						barrageInput.setTextColor(getResources().getColor(
								R.color.yellow_danmu));
						break;
					case R.id.color_btn5:
						selectColor(4);
						barrageInput.setTextColor(getResources().getColor(
								R.color.red_danmu));
						break;
					case R.id.color_btn6:
						selectColor(5);
						barrageInput.setTextColor(getResources().getColor(
								R.color.pink_danmu));
						break;
					default:
						break;
				}
			}
		};

		// pageViews, bottomViews and pageIds share indices 0 to 5 in the same order as the
		// selectColor positions. pageIds holds resolved colours, not resource ids.
		Resources resources = getResources();
		pageViews[0] = findViewById(R.id.color_btn1);
		bottomViews[0] = findViewById(R.id.color_k1);
		bottomViews[0].setVisibility(View.VISIBLE);
		pageIds[0] = resources.getColor(R.color.white);
		pageViews[0].setOnClickListener(listener);

		pageViews[1] = findViewById(R.id.color_btn2);
		bottomViews[1] = findViewById(R.id.color_k2);
		pageIds[1] = resources.getColor(R.color.blue_danmu);
		pageViews[1].setOnClickListener(listener);

		pageViews[2] = findViewById(R.id.color_btn3);
		bottomViews[2] = findViewById(R.id.color_k3);
		pageIds[2] = resources.getColor(R.color.gree_danmu);
		pageViews[2].setOnClickListener(listener);
		pageViews[3] = findViewById(R.id.color_btn4);
		bottomViews[3] = findViewById(R.id.color_k4);
		pageIds[3] = resources.getColor(R.color.yellow_danmu);
		pageViews[3].setOnClickListener(listener);

		pageViews[4] = findViewById(R.id.color_btn5);
		bottomViews[4] = findViewById(R.id.color_k5);
		pageIds[4] = resources.getColor(R.color.red_danmu);
		pageViews[4].setOnClickListener(listener);

		pageViews[5] = findViewById(R.id.color_btn6);
		bottomViews[5] = findViewById(R.id.color_k6);
		pageIds[5] = resources.getColor(R.color.pink_danmu);
		pageViews[5].setOnClickListener(listener);

		// chapterIndex2 starts at -1 so the first selectColor(0) from startEditing is not skipped
		// as a repeat. Marker 0 is also made visible above.
		lastIndex = -1;
		// 表示当前选中
		chapterIndex2 = -1;
	}

	protected void loadReadSettings(){

		pageNames = getResources().getStringArray(R.array.pic_quality);
		final SharedPreferences prefs = getPrefs();

		int level =0;

		//检查网络
		if(appContext.getNetworkType() == 1){
			level = appContext.getSaveWifiQuality();
		}else{
			level = appContext.getSaveMobileQuality();
		}

		// Only levels 0 to 2 check a radio button. Any other level is still passed to setPageMode.
		if (level==0) {
			qualityAutoButton.setChecked(true);
		}else if(level==1){
			modeButton.setChecked(true);
		}else if(level==2) {
			modeRadioThird.setChecked(true);
		}
		 // Loading is silent and does not reload. Because displayMode starts at 2, a saved level
		 // of 2 returns early and skips flushCache.
		 setPageMode(level, false, false);

		// With no saved value, type 1 is used, which means portrait.
		int readModePortrait =  prefs.getInt("readmode_type", 1);

		if(readModePortrait == 1){
			longitudeTextView.setTextColor(getResources().getColor(R.color.ks_yellow));
			landscapeModeText.setTextColor(getResources().getColor(R.color.text_normal_color));
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			longitudeTextView.setTextColor(getResources().getColor(R.color.text_normal_color));
			landscapeModeText.setTextColor(getResources().getColor(R.color.ks_yellow));
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// -1 means no brightness was saved, and lightLevel keeps its value.
		pendingIndex = prefs.getInt(lightKey, -1);
		if (pendingIndex != -1) {
			lightLevel = pendingIndex;
		}

		// The read mode is loaded and applied before the pending position, so the position goes to
		// the right view.
		readMode = prefs.getInt(readModeKey, 0);
		applyReadMode(readMode, false);
		applyPendingPosition();

	}

	protected boolean setPageMode(int level,boolean reloadCurr,boolean showTip){

		//检查网络
		if(showTip && appContext.checkNetworkAndTip()){
			return false;
		}

		// Returns false and changes nothing if the network tip was shown, the level is already
		// active, or a loading dialog is still up. True means the quality was switched.
		if (displayMode == level) {
			return false;
		}

		if((loadingDialog!= null && loadingDialog.isShowing()))
			return false;


		// The cache is flushed before displayMode changes, so nothing cached under the old quality
		// is kept.
		flushCache();

		displayMode = level;

		if (reloadCurr) {

			showLoading();

			//刷新适配器
			if(pagerAdapter != null){
				pagerAdapter.setPicQuality(displayMode);
			}
			if(listAdapter != null){
				listAdapter.setQuality(displayMode);
			}
		}

		return true;

	}

	protected void saveLightLevel(int lightLevel) {
		final SharedPreferences.Editor prefs = getPrefs().edit();
		prefs.putInt(lightKey, lightLevel);
		// commit() writes synchronously and returns only after the value is stored.
		prefs.commit();
	}

	protected SharedPreferences getPrefs(){
		// Mode 0 is Context.MODE_PRIVATE.
		return getSharedPreferences(dataKey,
				0);
	}

	protected void resetPanels(){
		applyPanelState(true, true);
	}

	protected void showPanel(boolean animate) {
		applyPanelState(animate, false);
	}

	protected void applyPanelState(boolean showTopBar, boolean showBottomBar) {
		// Only a hidden bottom bar does anything here. showPanel always passes false, so it always
		// closes the barrage input.
		if(!showBottomBar){
			hideBarrageInput();
		}
	}

	protected void selectColor(int position){
		// Repeating the current position does nothing. Otherwise only the chosen marker is
		// VISIBLE; the others go INVISIBLE and keep their layout space.
		if( chapterIndex2 != position) {
			chapterIndex2 = position;

			int visible;

			final int length = bottomViews.length;

			for(int i = 0; i < length; i++) {

				visible = i == position ? View.VISIBLE : View.INVISIBLE;
				bottomViews[i].setVisibility(visible);
			}
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	protected void startEditing() {

		isEditing = true;

		selectColor(0);
	}

	protected void hideInput(boolean clearText){
		hideInputAndClear(false, clearText);
	}

	protected void hideInputAndClear(boolean hideControls, boolean clearText) {
		AppUtils.hideSoftInput(this);
		if(clearText){
			barrageInput.setText("");
			danmaEditLandscape.setText("");
		}
		if(hideControls){
			hideControls();
		}
		// Editing always ends here, whether or not the text was cleared.
		isEditing = false;

	}

	/**
	 * 发送弹幕
	 */
	protected void submitDanmu() {
		if(appContext.isUserLogged()) {
			if(TextUtils.isEmpty(appContext.getSessionToken())){
				AppUtils.handleEmptyToken(ImagePagerActivity.this);
			}else {
				String text;
				// chapterPage 1 reads the portrait input. Any other value reads the landscape
				// input.
				if(chapterPage == 1){
					text = barrageInput.getText().toString();
				}else{
					text = danmaEditLandscape.getText().toString();
				}

				// While danmaku are off, playback is resumed first. The text is sent later as
				// message 1 after delayMillis, which is 100 ms by default, instead of being posted
				// at once.
				if(!autoPlayController.isPlaying()) {
					// 弹幕未开启时先开启，延时后再发送
					resumeAutoPlay();
					String sss = new String(text);
					Message message = autoPlayHandler.obtainMessage(1,sss);
					autoPlayHandler.sendMessageDelayed(message, delayMillis);
				}else{
					postDanmu(text);
				}

				// When offline, the typed text is kept. Input is cleared only when connected. Both
				// branches hide the keyboard and end editing.
				if(!appContext.isNetworkConnected()){
					hideInputAndClear(false, false);
				}else{
					hideInputAndClear(false, true);
				}
			}
		} else {
			AppUtils.openActivity(activity, LoginUI.class);
		}
	}

	/**
	 * 提交弹幕
	 */
	protected void postDanmu(String text) {

		if(currentImage== null) {
			return;
		}
		if (!StringUtils.isEmpty(text)) {
			// 插入一条自己弹幕
			final master.flame.danmaku.danmaku.model.BaseDanmaku danmu = autoPlayController.createDanmaku(text);
			if (danmu != null) {
				// The colour is read once and used for the local danmaku, the send request and the
				// cached entry.
				final int rgb = getCurrentPageId();
				danmu.textColor = rgb;

				autoPlayController.sendDanmaku(danmu, currentImage.getId(), bookId, appContext.getUserId(), rgb, 0, 0, 0, 0, new PageAdapter.DanmuSendCallback() {

					@Override
					public void onResult(final master.flame.danmaku.danmaku.model.BaseDanmaku danmu, GetScoreInfo time, int status, String message) {
						// Status 0 is success. Any other status shows the server message instead.
						if (status == 0){
							if (autoPlayController != null) {
								if (danmu != null) {
									autoPlayController.addDanmaku(danmu);
								}
							}
							// The cache append runs off the main thread and only for a non-zero
							// image id.
							if (currentImage != null
									&& currentImage.getId() != 0) {
								// 把发送成功的弹幕追加到本地缓存
								new Thread(new Runnable() {

									@Override
									public void run() {
										ArrayList<DanmuBean> array = appContext
												.getApiClient().getDanmuCache(
														currentImage.getId());
										// An entry is appended only when a non-empty cache already
										// exists. Its first element holds the whole list as JSON,
										// which is parsed, extended and saved back in full.
										if (array != null
												&& array.size() != 0) {
											String json = array.get(0)
													.getContent();

											Gson gson = new Gson();
											ArrayList<DanmuBean> list = gson
													.fromJson(
															json,
															new TypeToken<ArrayList<DanmuBean>>() {
															}.getType());
											DanmuBean db = new DanmuBean();
											db.setUser_id(appContext.getUserId());
											db.setCid(chapterId);
											db.setComic_id(bookId);
											db.setContent(danmu.text);
											db.setImgid(currentImage.getId());
											db.setRgb(rgb);
											db.setTime(System
													.currentTimeMillis());
											list.add(db);

											appContext
													.getApiClient()
													.saveDanmuCache(bookId,
															chapterId,
															currentImage.getId(),
															gson.toJson(list)
																	.toString());
										}
									}
								}).start();

							}
							if(chapterInfoHelper != null){
								chapterInfoHelper.onEvent("普漫阅读器->发送弹幕", 401);
							}
							onPageLoaded();
							// 如果返回值不为null,显示积分赠送信息

							if (time != null) {
								AppUtils.showScore(time, activity);

								AppContext ac = AppUtils.getAppContext(activity);
								// 上一次增加积分的时间修改为 服务器回传的时间
								ac.getScoreTask().setTime(time.getTime());
								ac.saveScoreTask();
							}
						}else{
							AppUtils.showToast(ImagePagerActivity.this, message,0x00);
						}
					}
				});
			}
		}

	}
}
