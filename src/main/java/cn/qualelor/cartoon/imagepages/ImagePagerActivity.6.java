package cn.qualelor.cartoon.imagepages;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.danmu.PageAdapter;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.dialog.CollectRemindDialog;
import cn.qualelor.cartoon.dialog.ScreenShotDialog;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.widget.LoadingAnimDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reading-page activity. It watches text changes in both danmu input fields, layout passes of the
 * window's decor view, and editor actions.
 */
public class ImagePagerActivity extends com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity implements
		TextWatcher, ViewTreeObserver.OnGlobalLayoutListener, TextView.OnEditorActionListener {
	public static final String IMAGES_KEY = "images";
	EditText mEditText;
	EditText danmaEditLandscape;
	TextView tv_send;
	LinearLayout bottomLayout2Lay;
	LinearLayout autoMenu;
	LinearLayout bottomMenu;
	View mContentView;
	int currentPage;
	protected String bookName;
	protected boolean dialogCancelable;
	String sourceTag;
	protected com.nostra13.universalimageloader.core.DisplayImageOptions options;
	CollectRemindDialog collectDialog;
	protected Activity activity;
	protected int chapterIndex2;
	protected int lastIndex;
	TextView collectText;
	TextView textView_bottom;
	TextView editorButton;
	private RelativeLayout brightnessBar;
	private LinearLayout brightnessLayout;
	private LinearLayout brightnessLayoutLandscape;
	private ImageView brightnessIcon;
	private ImageView brightnessIconLandscape;
	private TextView brightnessText;
	private TextView brightnessTextLandscape;
	private TextView prizeView;
	private EventTracker2 chapterInfoHelper;
	private ScreenShotDialog bottomDialog;
	private String bookKey;
	private String cacheKey;
	private View backLayout;
	private LinearLayout torLay;
	private RelativeLayout topLay;
	private LinearLayout botLay;
	private ImageView screenshotView;
	private RelativeLayout imagePagerRoot;
	private RelativeLayout botLayLandscape;
	private Animation barrageShowAnim;
	private Animation noteShowAnim;
	private Animation barrageHideAnim;
	private Animation noteHideAnim;
	private Animation panelShowAnim;
	private Animation panelHideAnim;
	private Animation commentInAnim;
	private Animation commentOutAnim;
	private AppContext appContext;
	private TextView longitudeTextView;
	private TextView landscapeModeText;
	private TextView verticalModeText;
	private TextView horizontalModeText;
	private CartoonBookDetailInfo bookDetail;
	private TextView endTV;
	private ListView barrageList;
	private RelativeLayout rl_edit;
	private LinearLayout collectLayout;
	private LinearLayout collectLayoutLandscape;
	private CheckBox autoPlayCheck;
	private CheckBox collectCheckBoxBottom;
	private LinearLayout catalogLayout2;
	private LinearLayout catalogLayout;
	private ImageView backgroundImage;
	ViewPager.OnPageChangeListener pageChangeListener;
	PageAdapter autoPlayController;
	master.flame.danmaku.ui.widget.DanmakuView danmakuView;
	View contentView2;
	TextView danmaCountText;
	TextView danmaCountTextBottom;
	RelativeLayout progressLayout;
	TextView progress_txt;
	TextView progress_num;
	RadioButton danmuSwitch;
	TextView name_txt;
	TextView chapter_txt;
	RadioGroup rg_huazhi;
	RadioButton modeRadioThird;
	RadioButton modeButton;
	RadioButton qualityAutoButton;
	boolean barrageShown2;
	int currentMode;
	/**
	 * Top offset in dp passed to setSelectionFromTop when either catalog button scrolls the
	 * chapter list to the current chapter.
	 */
	private int scrollOffsetDp = 115;
	int currentChapterId = -1;
	/**
	 * Starts at 1 so the first quality callback is not tracked. That callback comes from the
	 * setChecked call in initViews, not from a tap. The value only ever increases.
	 */
	private int pageStep = 1;
	int chapterPage = 1;
	int bookId = -1;
	int chapterId = -1;
	ArrayList<CartoonBookChapterInfo> chapterList = null;
	LoadingAnimDialog loadingDialog = null;
	private boolean isSwitching = false;
	protected View[] pageViews = new View[6];
	/**
	 * Selects the quality button: 0 = rbtn_high, 1 = rbtn_normal, 2 = rbtn_liuchang. These match
	 * the type values used in the rg_huazhi listener.
	 */
	protected int displayMode = 2;
	/**
	 * When true, the catalog buttons count the chapter position from the other end of the list
	 * before scrolling.
	 */
	private boolean chapterSortDescending = true;
	private Handler autoPlayHandler = null;
	private boolean isHintShown = false;
	/**
	 * Acts only when readMode is 1. It switches to 0, reapplies the mode and refreshes the end
	 * hint. A tap while readMode is already 0 does nothing.
	 */
	private View.OnClickListener fullscreenOffListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (readMode == 1) {
				readMode = 0;
				applyReadMode(readMode, true);
				updatePageEndHint();
			}
		}
	};

	/**
	 * Tracks the tap, then shows the danmu input if it is hidden and hides it if shown, based on
	 * barrageShown2.
	 */
	private class BarrageClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("漫画阅读页_弹幕按钮", "漫画阅读页_弹幕按钮");
			EventTracker.track(ImagePagerActivity.this, map, "event_cartoon_details_barrage_pv",
					"event_cartoon_details_barrage_uv", 222);
			//切换弹幕输入框
			if (barrageShown2) {
				hideBarrageInput();
			} else {
				showBarrageInput();
			}
		}
	}

	enum FlyState{
		Fly_Idle,Fly_Open,Fly_Close;
	}

	/**
	 * Preconditions: the content view must already be set, or every findViewById here returns
	 * null. appContext, dialogCancelable and displayMode must also be assigned first, because they
	 * are read below.
	 */
	private void initViews() {
		imagePagerRoot=(RelativeLayout)findViewById(R.id.image_pager_rl);
		backLayout = findViewById(R.id.back_layout);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// If the checkbox is checked, the activity finishes at once. Otherwise
				// checkReadRecord handles leaving.
				clearPendingState();
				if(!autoPlayCheck.isChecked()){
					checkReadRecord();
				}else{
					finish();
				}
			}
		});
		endTV=(TextView)findViewById(R.id.image_pager_snack_tv);
		endTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(null != chapterInfoHelper){
					chapterInfoHelper.trackClick("漫画尾页->点击尾页小条", 571);
				}
				openComments(true);
			}
		});

		// Cancelability comes from dialogCancelable as it stands at this moment. Changing the
		// field later does not affect this dialog.
		loadingDialog=new LoadingAnimDialog(this,true,dialogCancelable);
		loadingDialog.setMyCallBacklistener(new LoadingAnimDialog.MyCallBacklistener() {
			@Override
			public void finish() {
				// Closing the loading dialog is routed through the back button's own listener. The
				// dismiss comes first so that path runs with no dialog showing.
				if(loadingDialog!=null && loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				backLayout.performClick();
			}
		});

		torLay = (LinearLayout) findViewById(R.id.layout_topmenu);
		botLay = (LinearLayout) findViewById(R.id.layout_bottommenu);
		// An empty click listener makes the view clickable. Taps on the bar are then consumed and
		// never reach the views behind it. The same applies to the three listeners below.
		botLay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击后不隐藏
			}
		});
		botLayLandscape = (RelativeLayout) findViewById(R.id.layout_bottommenu_landspace);
		botLayLandscape.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//点击后不隐藏
			}
		});
		topLay = (RelativeLayout) findViewById(R.id.top_menu_rl);
		topLay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击后不隐藏
			}
		});
		bottomLayout2Lay = (LinearLayout) findViewById(R.id.layout_bottom2);
		bottomLayout2Lay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击后不隐藏
			}
		});

		screenshotView=(ImageView) findViewById(R.id.iv_screenshot);
		screenshotView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isSwitching stays true until onDanmuChanged, onSaveDone or onClose clears it.
				// Every tap builds a fresh ScreenShotDialog.
				hideControlsAnimated(false);
				isSwitching = true;
				if(bottomDialog != null){
					bottomDialog = null;
				}
				bottomDialog = new ScreenShotDialog(ImagePagerActivity.this,danmakuView,imagePagerRoot,bookId,bookName,chapterId,chapter_txt.getText().toString());
				bottomDialog.setListener(new ScreenShotDialog.ScreenShotListener() {

					@Override
					public void onShareDone() {
						// The dialog is dismissed immediately, but playback state and controls are
						// restored 200 ms later. The Handler is bound to the looper of the thread
						// that calls onShareDone.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								if (appContext.isSaveDanmaShow()) {
									resumeAutoPlay();
								}else{
									pauseAutoPlay();
								}
								showControls();
							}
						}, 200);
						dismissDialog(bottomDialog);
					}

					@Override
					public void onDanmuChanged(boolean isShow) {
						isSwitching=false;
						// Works only when a controller exists and the saved danmu preference is
						// on. Otherwise this callback changes nothing except isSwitching.
						if (autoPlayController != null) {
							if (appContext.isSaveDanmaShow()) {
								hideBarrageInput();
								if (isShow) {
									resumeAutoPlay();
									// The 2 ms delay makes startPlayback run on a later
									// message-loop pass than resumeAutoPlay.
									new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {
											startPlayback();
										}
									}, 2);
								}else{
									pauseAutoPlay();
								}
							}
						}
					}

					@Override
					public void onSaveDone() {	
						isSwitching=false;
						if (!appContext.isSaveDanmaShow()) {
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									pauseAutoPlay();
								}
							}, 2);
						}else{
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									resumeAutoPlay();
								}
							}, 2);
						}
						dismissDialog(bottomDialog);
					}

					@Override
					public void onClose() {
						isSwitching=false;
						if (!appContext.isSaveDanmaShow()) {
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									pauseAutoPlay();
								}
							}, 2);
						}else{
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									resumeAutoPlay();
								}
							}, 2);
						}
						dismissDialog(bottomDialog);
					}
				});
				bottomDialog.show();
				if(null != chapterInfoHelper){
					chapterInfoHelper.trackEvent("条（普）漫画截图", 547);
				}
			}
		});

		tv_send = (TextView) findViewById(R.id.tv_send);
		tv_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitDanmu();
			}

		});
		mEditText = (EditText) findViewById(R.id.danma_edit);
		mEditText.addTextChangedListener(this);
		danmaEditLandscape = (EditText) findViewById(R.id.danma_edit_landspace);
		danmaCountText = (TextView) findViewById(R.id.danma_num_tv);
		danmaCountTextBottom = (TextView) findViewById(R.id.danma_num_landspace_tv);
		danmaEditLandscape.addTextChangedListener(this);
		editorButton = (TextView) findViewById(R.id.iv_bianjiqi);

		modeButton = (RadioButton) findViewById(R.id.rbtn_normal);
		modeRadioThird = (RadioButton) findViewById(R.id.rbtn_liuchang);
		qualityAutoButton = (RadioButton) findViewById(R.id.rbtn_high);
		rg_huazhi = (RadioGroup) findViewById(R.id.rg_huazhi);//添加画质
		rg_huazhi.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Skips tracking while pageStep is still 1, i.e. for the programmatic check below.
				if(pageStep!= 1){
					HashMap<String, String> map1 = new HashMap<String, String>();
					map1.put("漫画阅读页_选择画质按钮","漫画阅读页_选择画质按钮");
					EventTracker.track(ImagePagerActivity.this, map1, "event_cartoon_details_picture_pv", "event_cartoon_details_picture_uv", 225);
				}
                pageStep++;
				// An unmatched id leaves type at -1, and -1 is still passed to setPageMode and
				// saved.
				int type = -1;
				if (checkedId == R.id.rbtn_liuchang) {//流畅
					type = 2;
				}else if (checkedId == R.id.rbtn_normal) {//普通
					type = 1;
				}else if (checkedId == R.id.rbtn_high) {//高清
					type = 0;
				}
				// Both branches apply the mode the same way. Only where the choice is stored
				// differs: the Wi-Fi setting or the mobile setting.
				if (appContext.getNetworkType()==1) {//网络类型 1 为 wifi
					setPageMode(type,true,true);

					appContext.setSaveWifiQuality(type);

				} else {
					setPageMode(type,true,true);
					appContext.setSaveMobileQuality(type);
				}			
			}
		});
		// The listener is registered before this, so setChecked fires it once. That call applies
		// setPageMode, saves the quality for the current network type and raises pageStep to 2. A
		// displayMode outside 0..2 checks nothing.
		if (displayMode==0) {
			qualityAutoButton.setChecked(true);
		} else if(displayMode==1){
			modeButton.setChecked(true);
		}else if(displayMode==2){
			modeRadioThird.setChecked(true);
		}
		torLay.setVisibility(View.GONE);
		botLay.setVisibility(View.GONE);
		botLayLandscape.setVisibility(View.GONE);
		// Snapshots the current text of both danmu inputs. The settings buttons below take the
		// same snapshot.
		bookKey = mEditText.getText().toString();
		cacheKey = danmaEditLandscape.getText().toString();
		bottomLayout2Lay.setVisibility(View.GONE);
		editorButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("漫画阅读页_评论按钮","漫画阅读页_评论按钮");
				EventTracker.track(ImagePagerActivity.this, map, "event_cartoon_details_comment_pv", "event_cartoon_details_comment_uv", 224);
				// currentChapterId changes only when the chapter is found and its lock_type is not
				// 1. Otherwise it keeps its previous value, initially -1.
				if (chapterList!=null && chapterList.size()!=0) {
					int index = findChapterIndex(chapterId);
					if(index>-1&&chapterList.get(index).getLock_type()!=1){
						currentChapterId = chapterId;
					}
				}
				openComments(false);
			}

		});

		// All four bottom-bar animations share one listener, animationListener.
		barrageShowAnim = AnimationUtils.loadAnimation(appContext,
				R.anim.push_bottom_in);
		barrageShowAnim.setAnimationListener(animationListener);
		barrageHideAnim = AnimationUtils.loadAnimation(appContext,
				R.anim.push_bottom_out);
		barrageHideAnim.setAnimationListener(animationListener);
		noteShowAnim = AnimationUtils.loadAnimation(appContext,
				R.anim.push_bottom_foot_in);
		noteShowAnim.setAnimationListener(animationListener);

		noteHideAnim = AnimationUtils.loadAnimation(appContext,
				R.anim.push_bottom_foot_out);
		noteHideAnim.setAnimationListener(animationListener);


		// When the show animation ends, the portrait bottom menu is set to GONE even if the
		// landscape button started it.
		panelShowAnim = AnimationUtils.loadAnimation(appContext,R.anim.bottom_setting_foot_in);
		panelShowAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bottomLayout2Lay.setVisibility(View.VISIBLE);
				botLay.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		panelHideAnim = AnimationUtils.loadAnimation(appContext, R.anim.bottom_setting_foot_out);
		panelHideAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bottomLayout2Lay.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		// commentInAnim and commentOutAnim chain into each other, and isHintShown is read at every
		// animation end. In-end with the hint on leaves endTV visible; with it off, the out
		// animation starts. Out-end with the hint on restarts the in animation; with it off, endTV
		// is hidden. A flag change made mid-animation therefore takes effect at the next end.
		commentInAnim = AnimationUtils.loadAnimation(appContext, R.anim.cartoon_read_bottom_comment_in_anim);
		commentInAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(isHintShown){
					endTV.setVisibility(View.VISIBLE);
				}else{
					endTV.startAnimation(commentOutAnim);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		commentOutAnim = AnimationUtils.loadAnimation(appContext, R.anim.cartoon_read_bottom_comment_out_anim);
		commentOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				if(isHintShown){
					endTV.startAnimation(commentInAnim);
				}else{
					endTV.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		catalogLayout2 = (LinearLayout) findViewById(R.id.rl_mulu);
		catalogLayout2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("漫画阅读页_目录按钮","漫画阅读页_目录按钮");
				EventTracker.track(ImagePagerActivity.this, map, "event_cartoon_details_catalog_pv", "event_cartoon_details_catalog_uv", 220);
				//弹出目录
				toggleChapterPopup();
				if (barrageList!=null) {
					// The range check uses the position against bookDetail's chapter list size.
					if(bookDetail!=null&&getChapterPosition(chapterId)>=0&&getChapterPosition(chapterId)<bookDetail.getChapterList().size()){
						int chapterPostion = getChapterPosition(chapterId);
						int target;
						// Worked example for descending order: with 10 chapters, position 1 gives
						// target 10 and position 10 gives target 1 (size + 1 - position). An empty
						// or null chapterList falls back to the plain position.
						if(chapterSortDescending){
							if(chapterList != null && chapterList.size() > 0){
								target = chapterList.size()+1 - chapterPostion;
							}else{
								target = chapterPostion;
							}
						}else{
							target = chapterPostion;
						}
						// The selected row is placed scrollOffsetDp (115 dp) below the list's top
						// edge, converted to pixels for this screen.
						barrageList.setSelectionFromTop(target,(int) DensityUtils.dpToPx(ImagePagerActivity.this, scrollOffsetDp));
					}
				}
			}

		});
		catalogLayout = (LinearLayout) findViewById(R.id.rl_mulu_landspace);
		catalogLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("漫画阅读页_目录按钮","漫画阅读页_目录按钮");
				EventTracker.track(ImagePagerActivity.this, map, "event_cartoon_details_catalog_pv", "event_cartoon_details_catalog_uv", 220);
				//弹出目录
				toggleChapterPopup();
				if (barrageList!=null) {
					if(bookDetail!=null&&getChapterPosition(chapterId)>=0&&getChapterPosition(chapterId)<bookDetail.getChapterList().size()){
						int chapterPostion = getChapterPosition(chapterId);
						int target;
						// The landscape button mirrors against bookDetail's chapter list size, not
						// chapterList's.
						if(chapterSortDescending&& (bookDetail!=null || bookDetail.getChapterList() != null || bookDetail.getChapterList().size() > 0)){
							target = bookDetail.getChapterList().size()+1 - chapterPostion;
						}else{
							target = chapterPostion;
						}
						barrageList.setSelectionFromTop(target,(int) DensityUtils.dpToPx(ImagePagerActivity.this, scrollOffsetDp));
					}
				}
			}

		});
		longitudeTextView = (TextView) findViewById(R.id.tv_vertical);
		landscapeModeText = (TextView) findViewById(R.id.tv_landspace);
		longitudeTextView.setOnClickListener(longitudeClickListener);
		landscapeModeText.setOnClickListener(transverseClickListener);
		//设置
		autoMenu = (LinearLayout) findViewById(R.id.rl_setting);
		autoMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("漫画阅读页_设置按钮", "漫画阅读页_设置按钮");
				EventTracker.track(ImagePagerActivity.this, map, "event_cartoon_details_setup_pv","event_cartoon_details_setup_uv", 219);
				// Both bottom bars become INVISIBLE. Only the portrait bar plays the hide
				// animation here.
				botLay.setVisibility(View.INVISIBLE);
				botLayLandscape.setVisibility(View.INVISIBLE);
				bookKey = mEditText.getText().toString();
				cacheKey = danmaEditLandscape.getText().toString();
				bottomLayout2Lay.setVisibility(View.VISIBLE);
				bottomLayout2Lay.startAnimation(panelShowAnim);
				botLay.startAnimation(noteHideAnim);

			}
		});
		bottomMenu = (LinearLayout) findViewById(R.id.rl_setting_landspace);
		bottomMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("漫画阅读页_设置按钮", "漫画阅读页_设置按钮");
				EventTracker.track(ImagePagerActivity.this, map, "event_cartoon_details_setup_pv","event_cartoon_details_setup_uv", 219);
				botLay.setVisibility(View.INVISIBLE);
				botLayLandscape.setVisibility(View.INVISIBLE);
				bookKey = mEditText.getText().toString();
				cacheKey = danmaEditLandscape.getText().toString();
				bottomLayout2Lay.setVisibility(View.VISIBLE);
				bottomLayout2Lay.startAnimation(panelShowAnim);
				// The landscape button animates its own bar instead of botLay.
				botLayLandscape.startAnimation(noteHideAnim);
			}
		});
		verticalModeText = (TextView) findViewById(R.id.tv_vertical_move);
		horizontalModeText = (TextView) findViewById(R.id.tv_landspace_move);
		verticalModeText.setOnClickListener(fullscreenOnListener);
		horizontalModeText.setOnClickListener(fullscreenOffListener);
		// what 0 turns the page. what 1 posts msg.obj as danmu text, so senders must put a String
		// there. Any other what is ignored.
		autoPlayHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						nextPage();
						break;
					case 1:
						postDanmu((String) msg.obj);
						break;
					default:
						break;
				}
			}
		};

		// Built with the application context and not attached here. Tapping it removes it from
		// brightnessBar.
		backgroundImage = new ImageView(appContext);

		backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		brightnessBar = (RelativeLayout)findViewById(R.id.ac_image_page_id);
		backgroundImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				brightnessBar.removeView(backgroundImage);	
			}
		});

		mContentView = getWindow().getDecorView();
		// The activity's onGlobalLayout now runs on every layout pass of the whole window. Nothing
		// in initViews removes it.
		mContentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		rl_edit = (RelativeLayout) findViewById(R.id.rl_edit);
		collectLayout = (LinearLayout) findViewById(R.id.ll_collect);
		collectLayoutLandscape = (LinearLayout) findViewById(R.id.ll_collect_landspace);
		autoPlayCheck=(CheckBox) findViewById(R.id.updateImg);
		collectText = (TextView) findViewById(R.id.updateTxt);
		textView_bottom = (TextView) findViewById(R.id.updateTxt_landspace);
		collectCheckBoxBottom = (CheckBox) findViewById(R.id.updateImg_landspace);
		collectLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleCollection();
			}
		});

		collectLayoutLandscape.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleCollection();
			}
		});

		prizeView = (TextView) findViewById(R.id.tv_share_jiang);

		brightnessLayout = (LinearLayout) findViewById(R.id.ll_brightness);
		brightnessLayoutLandscape = (LinearLayout) findViewById(R.id.ll_brightness_landspace);
		brightnessIcon = (ImageView) findViewById(R.id.iv_brightness);
		brightnessIconLandscape = (ImageView) findViewById(R.id.iv_brightness_landspace);
		brightnessText = (TextView) findViewById(R.id.tv_brightness);
		brightnessTextLandscape = (TextView) findViewById(R.id.tv_brightness_landspace);
		// The label and icon show the mode a tap switches to. In night mode they offer "日间", and
		// otherwise "夜间".
		if(appContext.isNightMode()){
			brightnessText.setText("日间");
			brightnessTextLandscape.setText("日间");
			brightnessIcon.setImageResource(R.drawable.icon_read_daytime);
			brightnessIconLandscape.setImageResource(R.drawable.icon_read_daytime);
		}else{
			brightnessText.setText("夜间");
			brightnessTextLandscape.setText("夜间");
			brightnessIcon.setImageResource(R.drawable.icon_read_night);
			brightnessIconLandscape.setImageResource(R.drawable.icon_read_night);
		}
		brightnessLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleNightMode();
			}
		});
		brightnessLayoutLandscape.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleNightMode();
			}
		});
		progressLayout = (RelativeLayout) findViewById(R.id.Layout_progress);
		progressLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showControls();
			}
		});
		progress_txt = (TextView) findViewById(R.id.progress_txt);
		progress_num = (TextView) findViewById(R.id.progress_num);
		name_txt = (TextView) findViewById(R.id.name_txt);
		chapter_txt = (TextView) findViewById(R.id.chapter_txt);



		// Runs after every view field above has been bound.
		initDanmuViews();
		initPendingPosition();

	}
}
