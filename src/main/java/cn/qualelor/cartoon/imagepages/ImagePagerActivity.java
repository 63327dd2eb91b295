/*
 * Runs the comic reader screen: a chapter's images appear either one page at a time in a ViewPager
 * (readMode 0) or as a continuous AutoListView (readMode 1), and both views draw from the single
 * imageList. ImagePageLoader fetches a chapter online or from local downloads and reports through
 * the callbacks set in setupPageListener. Those callbacks pass each batch to renderImages, which
 * puts it in front of, into or after the list according to the load direction. A locked chapter's
 * preview goes on to handlePayment and the unlock, buy or recharge dialogs. The activity also
 * keeps a barrage layer (PageAdapter with recordWriter), the slide-out catalog, collection state,
 * brightness and night mode, share rewards and comment counts in step with the current chapter,
 * and saves reading progress on exit. onCreate must read the intent extras first, because bookId
 * and chapterId drive every later request.
 */
package cn.qualelor.cartoon.imagepages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ChapterListAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CartoonDownloadData;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.api2.DownloadTask;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.bean.ChangeGoodsBean;
import cn.qualelor.cartoon.bean.ConfirmBuyChapterBean;
import cn.qualelor.cartoon.bean.DanmuBean;
import cn.qualelor.cartoon.bean.EventBusMessage;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.bean.ReadedChapterRecordBean;
import cn.qualelor.cartoon.bean.ShareRuleInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.BitmapSaver;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.common.EncryptMD5CustomAES;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.danmu.PageAdapter;
import cn.qualelor.cartoon.dialog.BuyDialog;
import cn.qualelor.cartoon.dialog.CoinDialog;
import cn.qualelor.cartoon.dialog.CollectRemindDialog;
import cn.qualelor.cartoon.dialog.PayLockDialog;
import cn.qualelor.cartoon.dialog.PushPermissionDialog;
import cn.qualelor.cartoon.dialog.ScreenShotDialog;
import cn.qualelor.cartoon.dialog.ShareDialog2;
import cn.qualelor.cartoon.event.ReadTimeRecorder;
import cn.qualelor.cartoon.event.ShareRefreshEvent;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.CartoonChapterObj;
import cn.qualelor.cartoon.qcbean.PayIdent;
import cn.qualelor.cartoon.qcbean.Payinfo;
import cn.qualelor.cartoon.qcbean.SecrtInfo;
import cn.qualelor.cartoon.request.CollectCountTask;
import cn.qualelor.cartoon.request.ShareUrlRequest;
import cn.qualelor.cartoon.service.BrightnessReceiver;
import cn.qualelor.cartoon.ui.ReadStateHelper;
import cn.qualelor.cartoon.ui.cartoon.ReadFinishdActivity;
import cn.qualelor.cartoon.ui.collect.CollectManager;
import cn.qualelor.cartoon.ui.comment.CartoonAllCommentActivity;
import cn.qualelor.cartoon.ui.download.DownCartoonWaitQueue;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.pay.PayLauncher;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.umeng.UmengEventStats;
import cn.qualelor.cartoon.umeng.UmengPageStats;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util.TouchDragDetector;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.widget.AutoListView;
import cn.qualelor.cartoon.widget.LoadingAnimDialog;
import cn.qualelor.cartoon.widget.ShareDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.http.HttpClient;
import com.http.callback.JsonResponseCallback;
import com.http.callback.ResultCallback2;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.viewpagerindicator.TouchViewPager;
import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import okhttp3.Call;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides hosting the sliding catalog, the activity is the TextWatcher for both barrage inputs,
 * the global-layout listener that detects the soft keyboard on the decor view, and the
 * editor-action listener that lets the keyboard's send key post a barrage.
 */
public class ImagePagerActivity extends com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity implements TextWatcher,
		ViewTreeObserver.OnGlobalLayoutListener, TextView.OnEditorActionListener
{

	/**
	 * Tap handler for a barrage button. Neither showBarrageInput nor hideBarrageInput changes a
	 * view: they only flip barrageInputShown, and showing also re-syncs the two barrage switches
	 * with the adapter's shown state.
	 */
	private class BarrageClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			HashMap<String,String> eventMap = new HashMap<>();
			eventMap.put("漫画阅读页_弹幕按钮", "漫画阅读页_弹幕按钮");
			EventTracker.trackEvent(ImagePagerActivity.this,eventMap,"event_cartoon_details_barrage_pv",
						   "event_cartoon_details_barrage_uv",222);
			// Each tap is recorded before the panel toggles. barrageInputShown decides whether the
			// input opens or closes.
			if(barrageInputShown) {
				hideBarrageInput();
			} else{
				showBarrageInput();
			}
		}
	}

	/**
	 * Catalog state. Picking another chapter in the catalog sets Fly_Close, and the data-set
	 * observer registered in showChapterPopup sets it back to Fly_Idle on every adapter change.
	 */
	enum FlyState {
        Fly_Idle, Fly_Open, Fly_Close
    }

	private static final int FLAG_ONE = 1;
	private static final int NO_PAGE = -1;
	private static final int DEFAULT_ZERO = 0;
	private static boolean isBarrageOn;
	private static final String stateKeyPosition = "STATE_POSITION";
	private static final String bookNameKey = "bookname";
	private static final String bookThumbKey = "bookthumb";
	private static final String authorKey = "author";
	private static final int MODE_LONGITUDINAL = 0;
	private static final int MODE_TRANSVERSE = 1;
	public static final String TAG = "ImagePagerActivity";
	public static final String IMAGES_KEY = "images";
	private static final int MAX_ALPHA = 255;
	private static final int MIN_MARGIN = 10;
	private static final int FULL_ALPHA = 255;
	private static final int STATE_SHOWN = 1;
	/**
	 * Static, so it is shared by every instance of this activity; onResume resets it to false.
	 */
	private static boolean isAutoPlaying;
	private static final int STATE_HIDDEN = 0;
	EditText barrageInput;
	EditText danmaEditLandscape;
	TextView sendText;
	LinearLayout bottomLayout2;
	LinearLayout bottomLayout;
	LinearLayout barrageInputLayout;
	BookImageInfo currentImage;
	View contentView;
	/**
	 * Set to -1 in initDanmuViews next to selectedColorIndex.
	 */
	int lastIndex;
	protected String bookName;
	protected String bookThumb;
	protected String authorName;
	protected boolean isFromDown;
	PageAdapter danmuAdapter;
	/**
	 * Loads the current image's barrage entries into danmuAdapter when the pager settles or
	 * goToPage runs, and writes them after each loaded batch; released in onDestroy.
	 */
	DownloadRecordWriter recordWriter;
	String imagesJson;
	protected com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
	/**
	 * Pay prompt data from the most recent onPayRequired. onActivityResult overwrites its coin
	 * with the balance returned by the payment screen and then replays handlePayment with it.
	 */
	PayDialogBean payBean;
	/**
	 * autoPay, barrageShown and chapterIndex keep the clear, isHistory and pos arguments of the
	 * last pay prompt. The dialog listeners and onActivityResult read these fields, not the method
	 * arguments, because the dialogs are built once and reused.
	 */
	boolean autoPay;
	/**
	 * Holds the "isfromdown" extra. When true, loadChapters builds the catalog from local download
	 * data, and the loading dialog is created with this flag.
	 */
	boolean dialogCancelable;
	int payIndex;
	RequestQueue requestCall;
	private View normalReadLayout;
	private View bottomBarView;
	private AutoListView chapterListView;
	private ImagePageAdapter listAdapter;
	private TouchViewPager imagePager;
	boolean danmuLoaded;
	CollectRemindDialog collectDialog;
	protected Activity activity;
	protected int brightnessValue;
	protected int systemBrightness;
	protected LinearLayout colorLayout;
	protected String[] pageNames;
	TextView collectText;
	TextView collectTextBottom;
	TextView pageNumberText;
	TextView readProgressText;
	PushPermissionDialog confirmDialog;
	private RelativeLayout rootLayout;
	private int lastBrightness;
	private int brightnessMode;
	private LinearLayout brightnessLayout;
	private LinearLayout brightnessLayoutLandscape;
	private ImageView brightnessIcon;
	private ImageView brightnessIconLandscape;
	private TextView brightnessText;
	private TextView brightnessTextLandscape;
	private TextView prizeView;
	private ShareRuleInfo shareRule;
	private EventTracker2 eventTracker;
	private int scrollOffset;
	private BrightnessHelper brightnessHelper;
	private ReadTimeRecorder readTimeRecorder;
	private BrightnessReceiver brightnessReceiver;
	private long lastClickTime;
	private PublishCooldown publishCooldown;
	private ScreenShotDialog bottomDialog;
	private int lightLevel;
	private String portraitDraft;
	private String landscapeDraft;
	private View backLayout;
	private LinearLayout topMenu;
	private RelativeLayout commentListRoot;
	private LinearLayout bottomBarPortrait;
	private ImageView screenshotView;
	private RelativeLayout imagePagerRoot;
	private RelativeLayout bottomBarLandscape;
	private Animation topMenuShowAnim;
	private Animation bottomBarShowAnim;
	private Animation topMenuHideAnim;
	private Animation bottomBarHideAnim;
	private Animation panelShowAnim;
	private Animation panelHideAnim;
	private Animation commentInAnim;
	private Animation commentOutAnim;
	private AppContext appContext;
	private TextView commentBadge;
	private TextView longitudeTextView;
	private TextView landscapeModeText;
	private TextView verticalModeText;
	private TextView horizontalModeText;
	private int autoSpeedLevel;
	private BuyDialog menuDialog;
	private CoinDialog goodsPayDialog;
	private ShareDialog2 fontDialog;
	private PayLockDialog coinPayDialog;
	private CartoonBookDetailInfo bookDetail;
	/**
	 * Set to -1 by scrollPage before loading the previous chapter and to 1 before the next one or
	 * a catalog jump. In renderImages' merge case 0, -1 inserts each new image at its batch
	 * position and any other value appends it.
	 */
	private int chapterLoadState;
	private int chapterCount;
	/**
	 * Re-entry guard for loadChapter. It is cleared when a batch renders, when no data comes back,
	 * when a pay dialog is shown and on most early exits.
	 */
	private boolean loading;
	private TextView endHintText;
	private ShareDialog shareDialog;
	private View headerView;
	private ListView barrageList;
	private TextView chapterInfoText;
	private RelativeLayout chapterSortLayout;
	private RelativeLayout anchorLayout;
	private ImageView chapterSortImage;
	private TextView chapterSortText;
	private ChapterAdapter chapterAdapter;
	private LinearLayout collectLayout;
	private LinearLayout collectLayoutLandscape;
	private CheckBox collectCheckBox;
	private CheckBox collectCheckBoxBottom;
	private LinearLayout catalogLayout;
	private LinearLayout catalogLayoutLandscape;
	private ImageView backgroundImage;
	ViewPager.OnPageChangeListener pageChangeListener;
	ChapterListAdapter chapterListAdapter;
	master.flame.danmaku.ui.widget.DanmakuView danmuView;
	View danmuLayoutView;
	View danmuSettingView;
	TextView danmaCountText;
	TextView progressText;
	RelativeLayout progressLayout;
	TextView bookNameView;
	TextView shareButton;
	Button sendButton;
	LinearLayout settingButtonLandscape;
	RadioButton danmuSwitch;
	TextView qualityText;
	TextView lightText;
	RadioGroup modeGroup;
	RadioButton modeButton;
	RadioButton modeRadioSecond;
	RadioButton modeRadioThird;
	/**
	 * Despite its name, this holds the hasPos flag that the pay dialogs pass back into
	 * loadChapter.
	 */
	boolean barrageShown;
	int chapterIndex;
	int imageIndex;
	private int scrollOffsetDp = 115;
	/**
	 * The page list for both reading modes. It is handed to both adapters at construction, and
	 * renderImages calls notifyDataSetChanged on the active adapter after every merge.
	 */
	private List<BookImageInfo> imageList = new ArrayList<BookImageInfo>();
	/**
	 * 0 shows the ViewPager (normal_readmode_layout) and 1 shows the scrolling AutoListView
	 * (stock_readmode_layout). onPause always drops back to 0 without saving it.
	 */
	private int readMode = MODE_LONGITUDINAL;
	/**
	 * List-mode pull direction, read in onNoData: 0 after a pull-down refresh (previous chapter),
	 * 1 after a load-more (next chapter).
	 */
	private int loadDirection = 1;
	/**
	 * Chapter whose comments were last opened from the comment button, set only for chapters whose
	 * lock type is not 1. updateChapterInfo refetches the comment count whenever the current
	 * chapter's cid differs from it.
	 */
	int currentChapterId = -1;
	/**
	 * Counts quality radio changes. The first change comes from setChecked in initViews, while the
	 * value is still 1, so it is not tracked as a user tap.
	 */
	private int pageStep = 1;
	int autoSpeed =15;
	/**
	 * 1 while the screen is portrait and 2 while landscape, as set by onConfigurationChanged. It
	 * picks the portrait or landscape bar, checkbox and barrage input throughout the class.
	 */
	int chapterPage = 1;
	/**
	 * Number of orientation switches that have shown the full-screen background guide image. It is
	 * stored in appContext, and the guide stops appearing once the count reaches 2.
	 */
	int inputMode =0;
	/**
	 * 100 ms. It is the barrage adapter's delay option and also the wait before posting a barrage
	 * that was typed while the barrage layer was off.
	 */
	long delayMillis = 100;
	boolean controlsShown=false;
	boolean isEditing = false;
	/**
	 * Index into imageList of the page on screen. It is saved under STATE_POSITION and restored in
	 * onCreate.
	 */
	private int currentIndex =0;
	/**
	 * Page count used by adjustPageIndex: the size of the last free batch, the lock page count of
	 * a locked preview, or the current image's total after goToPage.
	 */
	int pageOffset =0;
	int bookId =-1;
	int chapterId=-1;
	/**
	 * From the "cpos" extra, 1 when the extra is absent. It is passed to ImagePageLoader for the
	 * first load only.
	 */
	int chapterSortIndex = -1;
	/**
	 * True while the rendered batch is a locked preview. saveReadingRecord, saveReadingProgress
	 * and loadHistory do nothing while it is set, so a preview is never recorded as read. It
	 * starts true.
	 */
	private boolean historyLoaded = true;
	ArrayList<CartoonBookChapterInfo> chapterList = null;
	LoadingAnimDialog loadingDialog = null;
	/**
	 * When false, the next onResume skips the dialog dismiss and reload and sets it back to true.
	 * Pay dialogs clear it before opening comments so the dialog is still there on return, and an
	 * EventBus code 7 message sets it true again.
	 */
	private boolean canFinish =true;
	/**
	 * Set when the screenshot dialog opens so the following onResume leaves the controls visible;
	 * the dialog callbacks clear it.
	 */
	private boolean isSwitching = false;
	FlyState flyState = FlyState.Fly_Idle;
	protected String logTag = TAG;
	/**
	 * colorButtons, colorMarks and colorValues are parallel arrays of six slots.
	 */
	protected View[] colorButtons = new View[6];
	protected View[] colorMarks = new View[6];
	protected int[] colorValues = new int[6];
	protected int qualityLevel = 2;
	protected String dataKey = "image_pager_data";
	protected String qualityKey = "quality_key";
	protected String lightKey = "light_key";
	protected String readModeKey = "readmode_key";
	/**
	 * Brightness level read from and written to preferences under lightKey, offset by
	 * BRIGHTNESS_MIN; -1 means none stored.
	 */
	private int pendingIndex = NO_PAGE;
	private boolean isFirstLoad = true;
	/**
	 * Values written under "readmode_type": loadReadSettings treats 1 as portrait and any other
	 * value as landscape.
	 */
	private int longitudeMode = 1;
	private int transverseMode = 2;
	private Handler autoPlayHandler = null;
	/**
	 * Timer thread for auto page turning. Its task only posts message 0 to autoPlayHandler, so the
	 * page change itself runs on the main thread.
	 */
	private Timer autoPlayTimer = null;
	private TimerTask autoPlayTask = null;
	private boolean autoPlaying = false;
	private boolean timerEnabled = true;
	private int hintDelay = 5000;
	/**
	 * Saved auto-page interval in seconds times 1000; it is used as both the first delay and the
	 * period of the timer.
	 */
	private int autoPlayDelay = 5000;
	/**
	 * Screen size captured once in onCreate; the tap-zone arithmetic in both readers uses these
	 * pixel values.
	 */
	DisplayMetrics displayMetrics = new DisplayMetrics();
	private boolean orientationChanged = false;
	ArrayList<CartoonBookChapterInfo> buyChapterList = new ArrayList<>();
	private int danmuPage = 0;
	/**
	 * Whether the end-of-chapter hint should stay up. The hint's in and out animations read it on
	 * each end, which makes them a small state machine.
	 */
	private boolean isHintShown = false;

    /**
     * Shared by the top and bottom show and hide animations. Show work happens on start so the bar
     * is visible while it animates in; hide work happens on end so it stays visible until it has
     * slid out.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            if (animation == topMenuShowAnim) {
                topMenu.setVisibility(View.VISIBLE);
            } else if (animation == bottomBarShowAnim) {
				// Portrait and landscape have separate inputs, each with its own draft. The input being
				// hidden saves its text first, then both drafts are written back, so typed text follows the
				// panel that is shown.
				if (chapterPage == 1) {
					bottomBarPortrait.setVisibility(View.VISIBLE);
					bottomBarLandscape.setVisibility(View.GONE);
					landscapeDraft = danmaEditLandscape.getText().toString();
				} else {
					bottomBarPortrait.setVisibility(View.GONE);
					bottomBarLandscape.setVisibility(View.VISIBLE);
					portraitDraft =barrageInput.getText().toString();
				}
				if(barrageInput != null && portraitDraft != null ){
					barrageInput.setText(portraitDraft);
				}
				if(danmaEditLandscape != null && landscapeDraft != null ){
					danmaEditLandscape.setText(landscapeDraft);
				}
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == topMenuHideAnim) {
                topMenu.setVisibility(View.GONE);
            } else if (animation == bottomBarHideAnim) {
				// Once the bottom bar has slid out, both bars are hidden, the keyboard is closed,
				// both inputs' text is kept as drafts, and the current brightness level is written
				// to preferences.
				bottomBarPortrait.setVisibility(View.GONE);
				bottomBarLandscape.setVisibility(View.GONE);
				bottomBarLandscape.setVisibility(View.GONE);
				hideSoftKeyboard();
				portraitDraft =barrageInput.getText().toString();
				landscapeDraft = danmaEditLandscape.getText().toString();
				saveLightLevel(pendingIndex);
            }
        }
    };

	/**
	 * Portrait button. Stores 1 under "readmode_type", which loadReadSettings reads on each
	 * resume, recolours the two labels and requests portrait.
	 */
	private View.OnClickListener longitudeClickListener =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideControls();
			getRequestedOrientation();
			HashMap<String,String> eventMap = new HashMap<>();
			eventMap.put("漫画阅读页_纵屏按钮", "漫画阅读页_纵屏按钮");
			saveReadModeType(longitudeMode);
			longitudeTextView.setTextColor(getResources().getColor(R.color.ks_yellow));
			landscapeModeText.setTextColor(getResources().getColor(R.color.text_normal_color));
			EventTracker.trackEvent(ImagePagerActivity.this,eventMap,"event_cartoon_details_longitudinal_pv",
						   "event_cartoon_details_longitudinal_uv",218);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	};
	/**
	 * Landscape button. Stores 2 under "readmode_type" and requests landscape; loadReadSettings
	 * will keep landscape for any value other than 1.
	 */
	private View.OnClickListener transverseClickListener =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideControls();
			getRequestedOrientation();
			saveReadModeType(transverseMode);
			longitudeTextView.setTextColor(getResources().getColor(R.color.text_normal_color));
			landscapeModeText.setTextColor(getResources().getColor(R.color.ks_yellow));
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			HashMap<String,String> eventMap = new HashMap<>();
			eventMap.put("漫画阅读页_横屏按钮", "漫画阅读页_横屏按钮");
			EventTracker.trackEvent(ImagePagerActivity.this,eventMap,"event_cartoon_details_transverse_pv",
						   "event_cartoon_details_transverse_uv",217);
		}
	};
	/**
	 * Switches from the scrolling list (1) back to the pager (0), saves the mode, starts the
	 * auto-page timer and re-evaluates the end-of-chapter hint, which only pager mode shows.
	 */
	private View.OnClickListener horizontalModeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (readMode == MODE_TRANSVERSE) {
				readMode = MODE_LONGITUDINAL;
				applyReadMode(readMode, true);
				startAutoTimer();
				updatePageEndHint();
			}
		}
	};
	/**
	 * Switches from the pager (0) to the scrolling list (1). The timer task is cancelled so no
	 * more page-turn messages are posted; the Timer object itself is kept. The hint is hidden
	 * because list mode never shows it.
	 */
	private View.OnClickListener verticalModeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(readMode == MODE_LONGITUDINAL){
				readMode = MODE_TRANSVERSE;
				applyReadMode(readMode, true);
				if(autoPlayTask != null){
					autoPlayTask.cancel();
					autoPlayTask = null;
				}
				if(endHintText.getVisibility() == View.VISIBLE){
					endHintText.startAnimation(commentOutAnim);
				}
				isHintShown = false;
			}
		}
	};
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Detects the soft keyboard by comparing the root view height with the visible frame. When it
	 * covers more than a third of the screen, the decor view scrolls so the input row
	 * (anchorLayout) plus 2 dp sits just above the keyboard, and the colour palette replaces the
	 * landscape setting button.
	 */
	@Override
	public void onGlobalLayout() {
		final Rect r = new Rect();
		contentView.getWindowVisibleDisplayFrame(r);
		int screenHeight = contentView.getRootView().getHeight();
		// Pixels hidden below the visible frame. Example: root 1920, r.bottom 1200 gives 720, more
		// than 1920/3 = 640, so the keyboard is treated as open.
		int heightDiffer = screenHeight - r.bottom;

		// 软键盘弹出时上移内容，使输入区域保持可见
		if (heightDiffer > getWindowManager().getDefaultDisplay().getHeight() / 3) {
			int offset = 0;
			int[] location = new int[2];
			anchorLayout.getLocationInWindow(location);
			// scrollOffset is added back because the anchor's window position already includes the
			// current scroll. Example: anchor top 1250, height 80, 2 dp = 4, r.bottom 1200, no
			// scroll gives 134; on the next layout the anchor sits at 1116, and 1116+80+4-1200+134
			// is again 134, so the offset stays stable.
			offset = location[1] + anchorLayout.getHeight() + (int) DensityUtils.dpToPx(this, 2.0F) - r.bottom + scrollOffset;
			if (offset > 0) {
				// 滑动
				contentView.scrollTo(0, offset);
				scrollOffset = offset;
			}
			settingButtonLandscape.setVisibility(View.GONE);
			colorLayout.setVisibility(View.VISIBLE);
		} else {
			// 恢复
			contentView.scrollTo(0, 0);
			scrollOffset = 0;
			settingButtonLandscape.setVisibility(View.VISIBLE);
			colorLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Caps each barrage input at 20 characters. The Editable is compared by identity to tell which
	 * input changed. setText fires this watcher again with 20 characters, which passes the check,
	 * so the cut happens once. Example: a 23-character paste keeps the first 20, puts the cursor
	 * at the end and shows a toast.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String text = null;
		if (s != null && s.length() > 20) {
			EditText edit = (s == danmaEditLandscape.getText()) ? danmaEditLandscape : barrageInput;
			text = s.subSequence(0, 20).toString();
			edit.setText(text);
			edit.setSelection(text.length());
			AppUtils.showToast(activity, "最多输入20个字哦");
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		int length = barrageInput.getText().length();
		danmaEditLandscape.getText().length();
		if (length > 0) {
			sendText.setTextColor(getResources().getColor(R.color.ks_yellow));

		} else {
			sendText.setTextColor(getResources().getColor(R.color.copyrights));

		}

	}

	/**
	 * Resolves the images URL before opening the reader. Online, the reader opens from the request
	 * callback, with the URL passed on success or ApiUrls.imagesUrl on error, so the launch happens
	 * later. Offline, it opens at once with ApiUrls.imagesUrl.
	 */
	public static void launchWithLogin(int bookId, int cid, int cpos, Context context,
									   String bookName, String thumb, String author, boolean isFromDown) {
		// A null or empty name becomes "". The final copy is what the request callbacks capture.
		final String bookNameCopy = (bookName == null || bookName.isEmpty()) ? "" : new String(bookName);
		// Online, the images URL comes from ShareUrlRequest, and the reader starts only once it
		// answers, with the URL on success or ApiUrls.imagesUrl on error.
		if(AppContext.getInstance().isNetworkConnected()) {
			new ShareUrlRequest(context, 0, new ShareUrlRequest.UrlCallback() {
				@Override
				public void onUrlReceived(String realUrl) {
					launchReader(bookId, cid, cpos, context, realUrl, bookNameCopy, thumb, author, isFromDown);
				}

				@Override
				public void onUrlError(String realUrl) {
					launchReader(bookId, cid, cpos, context, ApiUrls.imagesUrl, bookNameCopy, thumb, author, isFromDown);
				}
			}).start();
		} else {
			launchReader(bookId, cid, cpos, context, ApiUrls.imagesUrl, bookNameCopy, thumb, author, isFromDown);
		}
	}

	/**
	 * Packs the extras that readIntentExtras reads back. The author extra is left out when null,
	 * so readIntentExtras keeps authorName unchanged in that case.
	 */
	public static void launchReader(int bookId, int cid, int cpos, Context context,
									String images, String bookName, String thumb, String author, boolean isFromDown) {
		Intent intent = new Intent(context, ImagePagerActivity.class);
		intent.putExtra("id", bookId);
		intent.putExtra("cpos", cpos);
		intent.putExtra("cid", cid);
		intent.putExtra(IMAGES_KEY, images);
		intent.putExtra(bookNameKey, bookName);
		intent.putExtra(bookThumbKey, thumb);
		if(author != null) {
			intent.putExtra(authorKey, author);
		}
		intent.putExtra("isfromdown", isFromDown);
		context.startActivity(intent);
	}

	/**
	 * Passes a full detail object instead of the book id and names. readIntentExtras then takes
	 * the book id, title, thumb and author from it and computes the resume page from the stored
	 * read state. The context check skips the launch when context is null.
	 */
	public static void launchFromDetail(CartoonBookDetailInfo detailInfo, int cid, int cpos,
									   Context context, String images,boolean isFromDown) {
		if(context != null) {
			Intent intent = new Intent(context, ImagePagerActivity.class);
			intent.putExtra("CartoonBookDetailInfo", detailInfo);
			intent.putExtra("cpos", cpos);
			intent.putExtra("cid", cid);
			intent.putExtra(IMAGES_KEY, images);
			intent.putExtra("isfromdown", isFromDown);
			context.startActivity(intent);
		}
	}


	/**
	 * Orders chapters by getChapterIndex, smallest first, by subtracting the two indexes. Both
	 * arguments are cast, so the list must hold CartoonBookChapterInfo only.
	 */
	public class ChapterIndexAscComparator implements
	        java.util.Comparator<Object> {
		public int compare(Object object1, Object object2) {// 实现接口中的方法
			CartoonBookChapterInfo p1 = (CartoonBookChapterInfo) object1; // 强制转换
			CartoonBookChapterInfo p2 = (CartoonBookChapterInfo) object2;
			return p1.getChapterIndex() - p2.getChapterIndex();
		}
	}

	/**
	 * Same subtraction reversed, largest chapter index first. The catalog uses this as its default
	 * order.
	 */
	public class ChapterIndexDescComparator implements
	        java.util.Comparator<Object> {
		public int compare(Object object1, Object object2) {// 实现接口中的方法
			CartoonBookChapterInfo p1 = (CartoonBookChapterInfo) object1; // 强制转换
			CartoonBookChapterInfo p2 = (CartoonBookChapterInfo) object2;
			return p2.getChapterIndex() - p1.getChapterIndex();
		}
	}

	/**
	 * Older-style request for the barrage count of one image id. The result is stored only if
	 * currentImage still has that id, because the user may have turned the page before the answer
	 * arrived.
	 */
	class DanmaCountTask extends RequestTask {
		int id;

		public DanmaCountTask(Context context, int id) {
			super(context);
			this.id = id;
		}

		@Override
		protected String buildRequest() throws ApiException {
			return sendRequest(ApiUrls.DANMA_COUNT + "?cid=" + id);
		}

		@Override
		protected String handleResponse(String response, Message req)
				throws ApiException {
			return parseResponse(response, req);
		}

		@Override
		protected void onSuccess(Message msg) {
			super.onSuccess(msg);
			ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
			try {
				JSONObject jsonObject = holder.getJson();
				if (jsonObject.has("data")) {
					JSONObject data = jsonObject.getJSONObject("data");
					// A JSON null "row_sum" counts as 0 barrages.
					int rowSum = data.isNull("row_sum") ? 0 : data
							.getInt("row_sum");
					String str = rowSum + "";
					if (currentImage != null && currentImage.getId() == id) {
						currentImage.setDanmaCount(rowSum);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The shared response holder is reset after use, whether or not parsing succeeded.
			holder.reset();
		}

		@Override
		protected void onResponse(Message msg) {

		}

		@Override
		protected void onError(Message msg) {

		}
	}

	private static final int NO_POSITION = -1;
	public static final String EXTRA_IMAGES = "images";

	LinearLayout menuLayout;
	LinearLayout toolLayout;
	int          carId;
	protected String bookDesc;

	/**
	 * Fetches chapter images online (startLoad) or from downloads (loadChapterImages); its
	 * callbacks are wired in setupPageListener before the first load.
	 */
	ImagePageLoader chapterLoader;
	ImagePagerAdapter pagerAdapter;
	/**
	 * The "images" extra, defaulting to ApiUrls.DEFAULT_IMAGES. It is passed to both page
	 * adapters.
	 */
	String sourceTag;

	protected com.nostra13.universalimageloader.core.DisplayImageOptions imageLoader;
	RequestQueue requestQueue;
	protected int pageIndex;
	private int chapterDirection;
	Button actionButton;
	TextView labelView;
	TextView hintView;
	int x;
	int y;
	int loadCount = 15;
	long refreshDelay = 100L;

	/**
	 * Image quality level: 0 high, 1 normal, 2 smooth, the same mapping as the quality radio
	 * buttons. onCreate picks the Wi-Fi or mobile saved value.
	 */
	protected int displayMode = 2;
	private int autoPlayPeriod = 5000;

	ArrayList<CartoonBookChapterInfo> chapterInfos = new ArrayList<CartoonBookChapterInfo>();

	/**
	 * Page to resume within the chapter. The read-state code stores a 0-based value (chapter page
	 * minus 1), while updatePageIndex stores the 1-based page it shows.
	 */
	private int currentImageIndex = 0;
	/**
	 * 1 selects BuyDialog and CoinDialog; any other value selects ShareDialog2 and PayLockDialog.
	 * It starts at 1.
	 */
	int dialogStyle = 1;
	TextView chapterNameView;
	View containerView;
	RadioButton firstRadio;
	RadioGroup radioGroup;
	RadioButton secondRadio;
	int position;

	int pendingPage;


	private int loadOffset;

	View danmuOpLayout;

	TextView danmaCountTextBottom;

	/**
	 * Flag that showBarrageInput and hideBarrageInput flip; most page changes and control toggles
	 * clear it.
	 */
	boolean barrageInputShown;

	int pageNum;
	int lastChapterId = -1;

	TextView chapterTitleView;

	/**
	 * While true, the timer task skips posting page turns. showControls and onPause (when
	 * isAutoLoop is false) set it; hideControls and onResume clear it.
	 */
	private boolean autoPlayPaused = false;

	private boolean isAutoLoop = true;

	private String extraInfo;
	boolean isLoadingChapter;

	int pageNumber;
	int pageHeight;
	int lastPosition = -1;
	long scrollDelay = 100L;
	LinearLayout settingButton;
	int currentPage;
	protected com.nostra13.universalimageloader.core.DisplayImageOptions options;
	protected int selectedColorIndex;
	TextView editorButton;
	private RelativeLayout topLay;
	private LinearLayout catalogLayoutPortrait;
	RadioGroup rg_huazhi;
	RadioButton qualityAutoButton;
	int displayWidth;
	/**
	 * Catalog order, descending by default. The catalog row for the current chapter is mirrored
	 * while it is true.
	 */
	private boolean chapterSortDescending = true;
	int readPosition;
	protected String chapterName;
	Button barrageButton;
	RadioButton danmuSwitchLandscape;
	int displayHeight;
	private boolean danmuEnabled = false;
	int totalPages;
	protected com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
	protected int lastChapterIndex;
	TextView chapterTitleText;
	RadioGroup danmuSwitchGroup;
	RadioButton firstOptionButton;
	RadioButton secondOptionButton;
	protected View[] optionViews = new View[6];
	protected View[] optionIconViews = new View[6];

	/**
	 * Stored brightness levels are this much below the window brightness. Example: system
	 * brightness 130 is stored as 120 and applied as 130 again.
	 */
	private static final int BRIGHTNESS_MIN = 10;
	View shadeView;
	private String imageName;

	/**
	 * Setup order matters here. readIntentExtras fills bookId and chapterId before any request.
	 * The pager and list adapters are built before initViews, which creates loadingDialog, because
	 * showLoading and the first load use it. initSlidingMenu then loads the catalog. The first
	 * chapter load uses the download status: 0 means not downloaded, which loads from the network
	 * only when online. Anything else reads the local images.
	 */
	@Override
	public void onCreate(Bundle saveBundle) {

		super.onCreate(saveBundle);
		activity = this;
		setContentView(R.layout.ac_image_pager);
		requestQueue = new RequestQueue(this);
		imageLoader = AppContext.getDisplayOptions(this);
		ActivityStack.getInstance().addActivity(this);
		
		appContext = AppUtils.getAppContext(this);
		// Creates the shared BrightnessHelper instance that initPendingPosition and
		// applyPendingPosition later reach through peekInstance.
		BrightnessHelper.getInstance(appContext);
		// Example: a saved auto-page value of 5 gives a 5000 ms first delay and a 5000 ms period.
		autoPlayDelay = appContext.getSaveAutoPage()*1000;
		autoPlayPeriod = autoPlayDelay;
		eventTracker = new EventTracker2(this);	
		readTimeRecorder = new ReadTimeRecorder(this);
		publishCooldown = new PublishCooldown();
		publishCooldown.setIntervalMillis(500L);
		
		// Subscribes changeNum to the event bus; onDestroy unregisters it.
		EventBus.getDefault().register(this);
		
		HashMap<String, String> eventMap = new HashMap<>();
		eventMap.put("进入漫画阅读页", "进入漫画阅读页");
		EventTracker.trackPvUv(this,eventMap,"event_cartoon_details_pv", "event_cartoon_details_uv", 215);
		
		MobclickAgent.onEvent(this, "event_cartoon_details");
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		// Restores how many orientation guides have been shown, so the guide is not repeated
		// across launches.
		inputMode = appContext.getOrientationCount();
		
		LinearLayout bottomMenu = (LinearLayout) findViewById(R.id.bottom_menu);
		LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.layout_bottom2);
		// mutate gives these views their own drawable state, so the 216/255 alpha (about 85%) is
		// not applied to other views sharing the same background drawable.
		bottomMenu.getBackground().mutate().setAlpha(216);  
		bottomLayout.getBackground().mutate().setAlpha(216);
		
		shareButton = (TextView) findViewById(R.id.ibtn_share);
		commentBadge = (TextView) findViewById(R.id.tv_comment_num);
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				HashMap<String, String> eventMap = new HashMap<>();
				eventMap.put("漫画阅读页_分享按钮", "漫画阅读页_分享按钮");
				EventTracker.trackPvUv(ImagePagerActivity.this,eventMap,"event_cartoon_details_share_pv", "event_cartoon_details_share_uv", 223);
				
				share();
			}
		});
		// Must run before the STATE_POSITION restore and before the loader starts, because it
		// fills bookId, chapterId, the names and possibly bookDetail.
		readIntentExtras();
			
		// A saved STATE_POSITION restores the pager index; the "cpos" extra read just before is kept.
		if (saveBundle != null) {
			currentIndex = saveBundle.getInt("STATE_POSITION");
		}

		confirmDialog = new PushPermissionDialog(this);

		// Collect prompt shown on exit. Collecting adds the book, tracks which prompt was used,
		// and finishes only when a read-chapter record exists; cancelling finishes at once.
		collectDialog = new CollectRemindDialog(this, new CollectRemindDialog.CollectRemindListener() {
			@Override
			public void onCollect() {

				addToCollection(appContext.getUserId());
				ReadedChapterRecordBean bean = appContext.getApiClient().getReadedChapterRecord(bookId);
				if(bean != null){
					int isshown3 = bean.getIsshown3();
					int isshown10 = bean.getIsshown10();
					if(isshown3==1 && isshown10==0) {
						MobclickAgent.onEvent(ImagePagerActivity.this, "event_collect_popup_3_button");
						EventTracker.trackEvent(ImagePagerActivity.this, "event_collect_popup_3_button",0,null);
					}
					if(isshown10==1) {
						MobclickAgent.onEvent(ImagePagerActivity.this, "event_collect_popup_10_button");
						EventTracker.trackEvent(ImagePagerActivity.this, "event_collect_popup_10_button",0,null);
					}
					finish();
				}

			}

			@Override
			public void onCancel() {
				finish();
			}
		});
		
		// The listener is attached right after construction so no load result can arrive without
		// handlers.
		chapterLoader = new ImagePageLoader(appContext);
		setupPageListener();

		// Network type 1 is Wi-Fi; quality is saved separately for Wi-Fi and mobile data.
		if (appContext.getNetworkType() == 1) {
			displayMode = appContext.getSaveWifiQuality();
		} else {
			displayMode = appContext.getSaveMobileQuality();
		}

		// These two fields take the display height and width in pixels.
		brightnessValue = getResources().getDisplayMetrics().heightPixels;
		lastBrightness = getResources().getDisplayMetrics().widthPixels;

		initViewPager();
		initListView();
		initViews();
		loadShareRule();//获取免费分享设置
		showContent();
		showLoading();
		initSlidingMenu();

		loadCollectState(bookId);
		
		// Not downloaded and offline: no load starts here, so the page list stays empty until a
		// later chapter load.
		if(CartoonHelper.getDownloadStatusText(bookId,chapterId,this)==0) {//没下载,读取网络图片
			if(appContext.isNetworkConnected()) {
				chapterLoader.startLoad(bookId, chapterId, chapterSortIndex, chapterDirection, true, false);
				loadingDialog.setIsfromdown(false);
			}
		}else {
			chapterLoader.loadChapterImages(bookId, chapterId, chapterSortIndex ,chapterDirection,true, false);
			loadingDialog.setIsfromdown(true);
		}
		
		
		// The stored read position and the server detail are fetched only for a non-zero book id.
		if(bookId!=0) {
			loadReadProgress();
		}
		
		recordWriter = new DownloadRecordWriter(this);		
		
		// A separate helper object from the shared instance created above; it applies the current
		// brightness and is released in onDestroy.
		brightnessHelper = new BrightnessHelper();
		brightnessHelper.applyBrightness(this, false, false);
		
		// Listens for the "changeBrightness" broadcast that toggleNightMode sends and re-applies
		// brightness, so the night mode change reaches this window.
		brightnessReceiver = new BrightnessReceiver();
		brightnessReceiver.setListener(new BrightnessReceiver.BrightnessListener(){			
			@Override
			public void onBrightnessChanged(int brightness) {				
				if(brightnessHelper!=null){					
					brightnessHelper.applyBrightness(activity, false, false);
				}
			}
		});
		
		IntentFilter filter = new IntentFilter() ;
		filter.addAction("changeBrightness");
		registerReceiver(brightnessReceiver,filter);
	}
	

	/** 获取免费分享赠送彩豆提醒 */
	private void loadShareRule() {
		
		HttpClient.get().url(ApiUrls.SHARE_RULE_URL)
				.addParam("userid", String.valueOf(appContext.getUserId()))
				.sign(true, null).build().execute(new JsonResponseCallback(activity,
				ShareRuleInfo.class) {

			@Override
			public void onResponse(Object response, int id) {
				showShareRule((ShareRuleInfo) response, id);
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				super.onError(call, e, id);
			}

			public void showShareRule(ShareRuleInfo result, int id) {
				super.onResponse(result, id);
				if (result != null) {

					if(result.getPrize() == 1){//显示免费分享提醒
						prizeView.setVisibility(View.VISIBLE);
					}else{
						prizeView.setVisibility(View.GONE);
					}				
					
					shareRule = result;

				}
			}

		});

	}
	
	/**
	 * Reads the launch extras into fields. The "bookthumb" extra goes into bookDesc. With a
	 * serialized detail object, the book id, title, thumb and author come from it and the resume
	 * page from the stored read state. Without one, loadBookDetail builds a stub from the extras.
	 * Example: stored cid 57 equals chapterId 57 with chapter page 4, so currentImageIndex is 3.
	 */
	private void readIntentExtras() {		
		Bundle bundle = getIntent().getExtras();
		bookId = bundle.getInt("id");		
		chapterId = bundle.getInt("cid");
		 
		chapterSortIndex = bundle.getInt("cpos", 1);		
		if(bundle.getString("bookname")!=null){
			bookName = bundle.getString("bookname");
		}
		if(bundle.getString("bookthumb")!=null){
			bookDesc = bundle.getString("bookthumb");
		}
		if(bundle.getString("author")!=null){
			authorName = bundle.getString("author");
		}
		
		dialogCancelable =bundle.getBoolean("isfromdown",false);
		
		sourceTag = bundle.getString("images", ApiUrls.DEFAULT_IMAGES);
		
		if(bundle.getSerializable("CartoonBookDetailInfo")!=null) {
			bookDetail = (CartoonBookDetailInfo) bundle.getSerializable("CartoonBookDetailInfo");					
			bookId = bookDetail.getBookid();
			bookName = bookDetail.getTitle();
			bookDesc = bookDetail.getThumb();
			authorName = bookDetail.getAuthor();
			CartoonBookReadStateInfo r = appContext.getApiClient().getReadState(appContext.getUserId(), bookDetail.getBookid());
			if (r!=null&&r.getCid()>0 && r.getCid() == chapterId && r.getChapterpage()>0) {						
				currentImageIndex = r.getChapterpage()-1;									
			}else {
				currentImageIndex = 0;
			}
		}else {
			loadBookDetail();
		}
		
	}

	/**
	 * Connects loader results to rendering: free batches go to renderImages as non-history, empty
	 * results end the list's pull states, and a locked chapter renders its preview pages and then
	 * continues into the payment flow.
	 */
	private void setupPageListener() {

		chapterLoader.setListener(new ImagePageLoader.LoadCallback() {
			@Override
			public void onLoaded(ImagePageLoader loader, JSONObject result,
					List<BookImageInfo> beans, int loadState,
					boolean clearImages) {

				renderImages(false, clearImages,
						beans, null, false, 0,loadState);

				if (currentImage != null && danmuAdapter!=null){
					recordWriter.write(bookId, chapterId, currentImage.getId(), danmuAdapter, beans);
				}
				
			}

			// No data: the loading flag is released, and in list mode the pull gesture matching
			// loadDirection is completed so the list stops spinning.
			@Override
			public void onNoData(ImagePageLoader loader) {
				loading = false;
				if (readMode == 1) {
					if (loadDirection == 0) {// 下拉
						chapterListView.onRefreshComplete();
					} else if (loadDirection == 1) { // 上拉
						chapterListView.onLoadComplete();
					}
				}
			}

			@Override
			public void onPayRequired(PayDialogBean payDialogBean,
					int imagePos, int loadState, boolean clearImages,
					boolean needReadStat) {
				payBean = payDialogBean;
				
				// With needReadStat the loader's position is 1-based, so it is shifted down by
				// one. Example: imagePos 5 becomes 4.
				int position = needReadStat ? (imagePos - 1) : imagePos;
				if (payDialogBean != null
						&& payDialogBean.getLock_data() != null
						&& payDialogBean.getLock_data().getData() != null) {
					List<BookImageInfo> items = payDialogBean
							.getLock_data().getData();
					int multimode_pages = payDialogBean.getLock_data()
							.getPage();
					EncryptMD5CustomAES md5CustomAES = new EncryptMD5CustomAES();
					// Every preview image takes the chapter id from its car id, the lock data's
					// page count as its total, and a decoded image field; chapterId therefore ends
					// up as the last item's car id.
					for (BookImageInfo item : items) {
						carId = item.getCarid();
						chapterId = item.getCarid();
						item.setTotal(multimode_pages);
						// 解密
						String istr = item.getImage();
						istr = md5CustomAES.decode(istr,
								"AES_KEY_PLACEHOLDER");
						item.setImage(istr);
					}
					renderImages(true, clearImages, items,
							payDialogBean, needReadStat, position,
							loadState);
					updateChapterInfo();
				}else{
					AppUtils.showToast(
							ImagePagerActivity.this, "出错啦，请更新至最新版本",
							Toast.LENGTH_SHORT);
					ImagePagerActivity.this.finish();
				}
				
			}
		});
	}

	/**
	 * Merges one loaded batch into imageList and positions the active view. history means a locked
	 * preview: scrolling is frozen, the barrage layer is paused and the flow continues into
	 * handlePayment. Otherwise the saved barrage setting is applied, score reporting runs and the
	 * loading flag is cleared. A null or empty batch changes only chapterDirection and
	 * historyLoaded.
	 */
	private void renderImages(boolean history,
			boolean clear, List<BookImageInfo> items,
			PayDialogBean dialogBean, boolean isHistory, int pos, int loadState) {
		// The load state is kept in chapterDirection and picks the merge: -1 puts the batch in front, 0
		// merges it without duplicates, and 1 appends it.
		this.chapterDirection = loadState;
		this.historyLoaded = history;
		if (items != null && items.size() > 0) {
			// The whole batch is taken to belong to the chapter of its first image.
			chapterId = items.get(0).getCarid();
			BookImageInfo aBean = null;
						
			if (clear)
				imageList.clear();

			if (readMode == 1) {
				if(history){
					if(chapterListView!=null){
						chapterListView.setNoScroll(true);
					}
				}else {
					loading = false;
					if(chapterListView!=null){
						chapterListView.setNoScroll(false);
					}
				}
			
				// The list merge follows the same three cases as the pager branch below: -1 put in
				// front, 0 merge without duplicates, 1 append.
				switch (chapterDirection) {
				case -1:
					chapterListView.onRefreshComplete();
					int size = items.size();
					for (int i = 0; i < size; i++) {
						aBean = items.get(i);
						// Inserting at i keeps the batch's order ahead of the old content.
						// Example: [A, B] plus [x, y] becomes [x, y, A, B].
						imageList.add(i, aBean);
					}
					chapterListView.setResultSize(imageList.size());
					listAdapter.notifyDataSetChanged();

					if (history) {
						chapterListView.setSelection(0);
						currentIndex = 0;						
					} else {
						// A free previous chapter opens on its last image, so reading continues
						// backwards without a jump.
						chapterListView.setSelection(size - 1);
						currentIndex = size - 1;
					}
					break;
				case 0:
				{					
					size = items.size();
					for (int i = 0; i < size; i++) {
						boolean imageNotExists = true;
						aBean = items.get(i);
						// Duplicate check by image id, a scan of the whole list for each new
						// image, so reloading the same chapter adds nothing.
						for (BookImageInfo imageBean : imageList) {
							if (imageBean.getId() == aBean.getId()) {
								imageNotExists = false;
								break;
							}
						}
						if (imageNotExists) {
							switch (chapterLoadState) {
							case -1:
								imageList.add(i, aBean);
								break;
							default:
								imageList.add(aBean);
								break;
							}
						}
					}							
					chapterListView.setResultSize(imageList.size());
					listAdapter.notifyDataSetChanged();
					// Only when the list holds just this batch (a fresh load) does the view jump
					// to the resume page.
					if (imageList.size() == items.size()) {						
						chapterListView.setSelection(currentImageIndex + 1);
						currentIndex = currentImageIndex;
					}
					
				}
					break;
				case 1:
					chapterListView.onLoadComplete();
					int imageSize = imageList.size();
					imageList.addAll(items);
					chapterListView.setResultSize(imageList.size());
					listAdapter.notifyDataSetChanged();
					if (history) {
						// A locked appended chapter selects one past the old size. Example: 20
						// images before gives setSelection(21) and currentIndex 21.
						imageSize = imageSize + 1;
						chapterListView.setSelection(imageSize);
						currentIndex = imageSize;
					}
					break;

				default:
					break;
				}

			} else if (readMode == 0) {
				if(history){
					if(imagePager!=null) {
						imagePager.setNoScroll(true);
					}
				}else{
					if(imagePager!=null) {						
						imagePager.setNoScroll(false);
					}
				}
				switch (chapterDirection) {
				case -1:

					int size = items.size();
					for (int i = 0; i < size; i++) {
						aBean = items.get(i);
						imageList.add(i, aBean);
					}
					pagerAdapter.notifyDataSetChanged();					
					// The target is the old current page's new index minus one, the last page of
					// the prepended chapter. Example: currentIndex 0 and 12 new pages give item
					// 11. When the sum is 0, setCurrentItem(0) on a pager already at 0 would not
					// report a page change, so the listener is called directly.
					if (currentIndex + size - 1 == 0) {
						pageChangeListener.onPageSelected(0);
					} else {
						if (history){
							imagePager.setCurrentItem(0);
						}else {
							imagePager.setCurrentItem((currentIndex + size - 1),false);
						}
					}
					break;
				case 0:
				{
					size = items.size();
					for (int i = 0; i < size; i++) {
						boolean imageNotExists = true;
						aBean = items.get(i);
						for (BookImageInfo imageBean : imageList) {
							if (imageBean.getId() == aBean.getId()) {
								imageNotExists = false;
								break;
							}
						}
						if (imageNotExists) {
							switch (chapterLoadState) {
							case -1:
								imageList.add(i, aBean);
								break;
							default:
								imageList.add(aBean);
								break;
							}
						}
					}
					pagerAdapter.notifyDataSetChanged();
					if (imageList.size() == items.size()) {						
						imagePager.setCurrentItem(currentImageIndex,false);
					}										
				}						
					break;
				case 1:
					imageList.addAll(items);
					pagerAdapter.notifyDataSetChanged();
					// A fresh chapter opens on the resume page. Otherwise the pager steps one past
					// the current page, onto the first appended page when the old page was the
					// last.
					if (imageList.size() == items.size()) {						
						imagePager.setCurrentItem(currentImageIndex,false);	
					} else{						
						imagePager.setCurrentItem(currentIndex + 1,false);
					}
					break;

				default:
					break;
				}
			}

			if (history) {
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						pauseDanmu();
					}
				}, 1000);				
				// A locked preview counts the chapter's full lock page count, not the preview
				// size.
				pageOffset = dialogBean.getLock_data().getPage();
			} else {
				// The barrage layer follows the saved show setting after a free batch; the 100 ms
				// and 1000 ms posts let the new pages settle first.
				if (appContext.isSaveDanmaShow()) {
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							resumeDanmu();
						}
					}, 100);
				} else {
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							pauseDanmu();
						}
					}, 1000);
				}
				pageOffset = items.size();
			}

			refreshPage();

			if (history)
				handlePayment(dialogBean, clear, isHistory, pos);
			else {
				fetchScore();
				loading = false;
			}
		}
	}
	
	/**
	 * Decides how a locked chapter is paid for. Coins available are coin plus limit_coin. With a
	 * sale discount the price is scaled. Example: price 60, discount_sale 0.8 needs 48; 30 + 20 =
	 * 50 is enough, so is_auto 0 shows the unlock dialog and any other is_auto buys directly via
	 * fetchPayInfo. Too few coins shows the recharge dialog when logged in and the unlock dialog
	 * otherwise.
	 */
	private void handlePayment(PayDialogBean dialogBean,boolean clear, boolean isHistory, int pos){
		int price = dialogBean.getPrice();
		int base = dialogBean.getCoin();
		int auto = dialogBean.getLimit_coin();
		auto += base;
		if (dialogBean.getDiscount_sale() > 0) {
			double discount_sale = dialogBean.getDiscount_sale();
			if (auto >= price * discount_sale) {
				if (dialogBean.getIs_auto() == 0) {
					showUnlockDialog(auto, discount_sale,
							clear, isHistory, pos);	
				}  else{
					fetchPayInfo(dialogBean.getIs_auto(), clear,
							isHistory, pos);
				}
			 } else {
				 if (appContext.isUserLogged()) {//已经登录
						showPayDialog(auto, clear, isHistory,
								pos,  discount_sale); // 有折扣支付
				}else{
						showUnlockDialog(auto, discount_sale,
								clear, isHistory, pos);
				}
			}
		} else { // 原价
			// Without a sale the full price is compared, and the plain discount value is only
			// passed on to the dialog.
			double discount = dialogBean.getDiscount();
			if (auto >= price) {				
				if(dialogBean.getIs_auto()==0){
					showUnlockDialog(auto, discount,
							clear, isHistory, pos);
				}else {
						fetchPayInfo(dialogBean.getIs_auto(),
								clear, isHistory, pos);
				}
			} else {
				if (appContext.isUserLogged()) {//已经登录
					showPayDialog(auto, clear, isHistory,
							pos, discount);
				} else{
					showUnlockDialog(auto, discount, clear,
							isHistory, pos);
				}
				
			}
		}
	}

	/**
	 *显示解锁弹窗 
	 */
	private void showUnlockDialog(final int chapterId,final double chapterCoin,final boolean autoPay,final boolean barrageShown,int chapterIndex){
		// The parameter named chapterId receives the coin total from handlePayment and is bound to
		// the dialog as text. Both unlock dialogs are built on first use. Their unlock callbacks
		// post refresh code 7 and reload the current chapter (direction 0) with the saved fields.
		this.autoPay = autoPay;
		this.barrageShown = barrageShown;
		this.chapterIndex = chapterIndex;
		if(menuDialog == null){
			if(menuDialog == null){
				menuDialog = new BuyDialog(this);
			}
			final int index = chapterIndex;
			menuDialog.setListener(new BuyDialog.BuyDialogListener() {

				@Override
				public void onUnlock(ArrayList<Integer> pageList) {
					postRefreshMessage();
					pageList.get(0).intValue();
					Toast.makeText(ImagePagerActivity.this, "解锁成功", Toast.LENGTH_SHORT).show(); 
					//重新加载漫画
					loadChapter(0, ImagePagerActivity.this.autoPay, ImagePagerActivity.this.barrageShown, ImagePagerActivity.this.chapterIndex);
				}

				@Override
				public void onCancel() {
					// canFinish is cleared so the onResume after returning from comments keeps
					// this dialog open instead of reloading.
					canFinish = false;
					openComments(false);
				}

				@Override
				public void onClose() {
					menuDialog.dismiss();
					finish();
				}
			});
			menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Back dismisses the dialog and closes the reader; returning false still lets
					// the dialog see the key.
					if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() ==0){
						menuDialog.dismiss();
						finish();
					}
					return false;
				}
			});
		}
		
		if(fontDialog == null){
			fontDialog = new ShareDialog2(this);
			final int index = chapterIndex;
			fontDialog.setListener(new ShareDialog2.UnlockGiftListener() {

				@Override
				public void onUnlock(ArrayList<Integer> pageList) {
					postRefreshMessage();
					pageList.get(0).intValue();
					Toast.makeText(ImagePagerActivity.this, "解锁成功", Toast.LENGTH_SHORT).show();
					//重新加载漫画
					loadChapter(0, ImagePagerActivity.this.autoPay, ImagePagerActivity.this.barrageShown, ImagePagerActivity.this.chapterIndex);
				}

				@Override
				public void onCancel() {
					canFinish = false;
					openComments(false);
				}

				@Override
				public void onClose() {
					fontDialog.dismiss();
					finish();
				}
			});
			fontDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() ==0){
						fontDialog.dismiss();
						finish();
					}
					return false;
				}
			});
		}
		
		
		// Without a saved position the chapter comes from chapterDirection: previous, current or
		// next.
		if(!barrageShown){
			chapterIndex = getTargetChapterIndex();
		}
		// Only indexes from 1 to size-1 replace chapterInfos here; other indexes leave its earlier
		// content.
		if(chapterList != null && chapterIndex < chapterList.size() && chapterIndex>0){
			chapterInfos.clear();
			chapterInfos.add(chapterList.get(chapterIndex));
		}
		
		if(dialogStyle == 1){
			//Dialog
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
						
				@Override
				public void run() {
					// The 100 ms post, the finishing check and the catch keep the dialog from
					// opening on a closing activity; any failure closes the reader.
					try{
						if(!ImagePagerActivity.this.isFinishing()){
							loading = false;
							menuDialog.show();
							menuDialog.bindData(""+chapterId, chapterCoin,payBean);
							String count = commentBadge.getText().toString();
							if(!TextUtils.isEmpty(count)){
								menuDialog.updateCommentCount(count);
							}
						}
					}catch(Exception e){
						finish();
					}
				}
			}, 100L);
		
		}else{
			//Dialog2
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
						
				@Override
				public void run() {
					try{
						if(!ImagePagerActivity.this.isFinishing()){
							loading = false;
							fontDialog.show();
							fontDialog.bindData(""+chapterId, chapterCoin,payBean);
							String count = commentBadge.getText().toString();
							if(!TextUtils.isEmpty(count)){
								fontDialog.updateCommentCount(count);
							}
						}
					}catch(Exception e){
						finish();
					}
				}
			}, 100L);
		}
	}
	/**
	 *显示购买页弹窗 
	 */
	private void showPayDialog(final int chapterId,final boolean autoPay,final boolean barrageShown,final int chapterIndex,final double chapterCoin){
		// Recharge path. Both recharge dialogs are built once. Their buy callbacks start payment
		// with request code 100, which onActivityResult handles, or open login for guests.
		if(goodsPayDialog == null){
			goodsPayDialog = new CoinDialog(this);
			goodsPayDialog.setListener(new CoinDialog.CoinDialogListener() {

				@Override
				public void onPay(String goodId, int coin) {
					
					if(appContext.isUserLogged()){
						PayLauncher payLauncher = new PayLauncher();
						payLauncher.startPay(ImagePagerActivity.this, appContext.getChannel(), ""+goodId,coin,100);
					}else{
						startActivity(new Intent(ImagePagerActivity.this,LoginUI.class));
					}
					
				}

				@Override
				public void onCancel() {
					canFinish = false;
					openComments(false);
				}

				@Override
				public void onClose() {
					goodsPayDialog.dismiss();
					finish();
				}
			});
			
			goodsPayDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() ==0){
						goodsPayDialog.dismiss();
						finish();
					}
					return false;
				}
			});
			
		}
		if(coinPayDialog == null){
			coinPayDialog = new PayLockDialog(this);
			coinPayDialog.setListener(new PayLockDialog.OnPayLockListener() {

				@Override
				public void onLockClick(String goodId,int coin) {
					
					if(appContext.isUserLogged()){
						PayLauncher payLauncher = new PayLauncher();
						payLauncher.startPay(ImagePagerActivity.this, appContext.getChannel(), ""+goodId,coin,100);
					}else{
						startActivity(new Intent(ImagePagerActivity.this,LoginUI.class));
					}
					
				}

				@Override
				public void onCommentClick() {
					canFinish = false;
					openComments(false);
				}

				@Override
				public void onBackClick() {
					coinPayDialog.dismiss();
					finish();
				}
			});
			
			coinPayDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() ==0){
						coinPayDialog.dismiss();
						finish();
					}
					return false;
				}
			});
		}
		
		this.autoPay = autoPay;
		this.barrageShown = barrageShown;
		this.chapterIndex = chapterIndex;
		int index = chapterIndex;
		if(!barrageShown){
			index = getTargetChapterIndex();
		}
		// chapterInfos becomes the target chapter when the index is in range, otherwise it is left
		// empty.
		chapterInfos.clear();
		if(chapterList != null && index>=0){
			if(index < chapterList.size()){
				chapterInfos.add(chapterList.get(index));
			}
		}
		
		if(dialogStyle == 1){
		}
		// Logged in: the exchange goods list is requested first, and the dialog is shown with it
		// from a Handler posted 100 ms after parsing. A guest sees the dialog without a list, and
		// only when it is not already showing.
		if(appContext.isUserLogged()){
			//已登录时请求兑换列表
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("userid", appContext.getUserId());
			params.put("ui", 0);
			params.put("ui_id", 0);
			if(requestQueue == null){
				requestQueue = new RequestQueue(this);
			}
			RequestBuilder builder = new RequestBuilder(this);
			String url = ApiUrls.GOODS_CHANGE_URL;
			builder.setParams(params);
			builder.setUrl(url);
			RequestCallback callback = new RequestCallback() {
				
				@Override
				protected HttpResponse parseResponse(String jsonString,
						HttpResponse response) throws Exception {

					Gson gson = new Gson();
					Type type = new TypeToken<BaseBean<ChangeGoodsBean>>() {}.getType();  
					BaseBean<ChangeGoodsBean> changeGoodsBean = gson.fromJson(jsonString, type);
					ChangeGoodsBean data = changeGoodsBean.getData();
					final ArrayList changeGoods = data.getData();
					if(changeGoods != null){
						if(dialogStyle == 1){
							//Dialog
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
										
								@Override
								public void run() {
									try{
										if(!ImagePagerActivity.this.isFinishing()){
											loading = false;
											goodsPayDialog.show();
											goodsPayDialog.setPayList(changeGoods);
											String chapterIdStr = (""+chapterId);
											goodsPayDialog.bindData(chapterIdStr,chapterInfos,payBean,chapterCoin);
											//评论数
											String commentCount = commentBadge.getText().toString();
											if(!TextUtils.isEmpty(commentCount)){
												goodsPayDialog.updateCommentCount(commentCount);
											}
										}
									}catch(Exception e){
										finish();
									}
								}
							}, 100L);
						
						}else{
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
										
								@Override
								public void run() {
									try{
										if(!ImagePagerActivity.this.isFinishing()){
											loading = false;
											coinPayDialog.show();
											coinPayDialog.setPayList(changeGoods);
											String chapterIdStr = (""+chapterId);
											coinPayDialog.bindData(chapterIdStr,chapterInfos,payBean,chapterCoin);
											String commentCount = commentBadge.getText().toString();
											if(!TextUtils.isEmpty(commentCount)){
												coinPayDialog.updateCommentCount(commentCount);
											}
										}
									}catch(Exception e){
										finish();
									}
								}
							}, 100L);
						}
					}
					
					// parseResponse returns null; the dialog work above is its only output.
					return null;
				}
				
				@Override
				public void onStart(RequestError error) {
					
				}
				
				@Override
				public void onSuccess(Object progress, RequestError error) {
					
				}
				
				@Override
				public void onFailure(HttpResponse response, RequestError error) {
					
				}
				
				@Override
				public void onError(HttpResponse response, RequestError error) {
					
				}
				
				@Override
				public void onFinish(boolean success, RequestError error) {
					
				}
			};
			requestQueue.add(builder, callback);
		}else{
			if(dialogStyle == 1){
				if(goodsPayDialog != null){
					if(!goodsPayDialog.isShowing() && !ImagePagerActivity.this.isFinishing()){
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
									
							@Override
							public void run() {
								try{
									if(!ImagePagerActivity.this.isFinishing()){
										loading = false;
										goodsPayDialog.show();
									}
								}catch(Exception e){
									finish();
								}
							}
						}, 100L);
					}
				}
			
			}else{
				if(coinPayDialog != null){
					if(!coinPayDialog.isShowing()){
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
									
							@Override
							public void run() {
								try{
									if(!ImagePagerActivity.this.isFinishing()){
										loading = false;
										coinPayDialog.show();
									}
								}catch(Exception e){
									finish();
								}
							}
						}, 100L);
					}
					
				}
			}
			
		}
	}

	/**
	 * 打开全部评论页面
	 * @param showCommentBox 评论数为0时是否显示评论输入框
	 */
	private void openComments(boolean showCommentBox) {
		// A badge that does not parse as a number counts as 0 comments. With zero comments and
		// showCommentBox, the page opens with its input box only for a logged-in user with a
		// stored mobile number; otherwise a login tip or the login screen appears.
		Intent intent = new Intent(ImagePagerActivity.this,CartoonAllCommentActivity.class);
		intent.putExtra("bookid",bookId);
		if(bookDetail != null){
			intent.putExtra("bookinfo", bookDetail);
		}
		intent.putExtra("chapterid", chapterId);
		intent.putExtra("chaptername", chapterNameView.getText().toString());
		int commentCount =0;
		try{
			commentCount = Integer.parseInt(commentBadge.getText().toString());
		}catch(Exception e){
			
		}
		
		intent.putExtra("type", 0);
		if(commentCount == 0){
			if(showCommentBox){
				if(appContext.isUserLogged()){
					String token = appContext.getMobile();
					if(TextUtils.isEmpty(token)){
						//重新登录
						AppUtils.showLoginTip(ImagePagerActivity.this);
					}else{
						intent.putExtra("isShowCommentBox", showCommentBox);
						startActivity(intent);
					}
				}else{
					AppUtils.jumpTo(ImagePagerActivity.this, LoginUI.class);
				}
			}else{
				startActivity(intent);
			}
		}else{
			startActivity(intent);
		}
	}

	/**
	 * 支付回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Share results are forwarded first. Request code 100 is the payment screen: its
		// "cur_coin" result becomes the new balance, and handlePayment runs again with the saved
		// arguments so the chapter can unlock without another tap.
		super.onActivityResult(requestCode, resultCode, data);
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		if(requestCode == 100){
			if(data != null){
				String curCoin = data.getStringExtra("cur_coin");
				if(curCoin!=null){
					int curNumber = Integer.parseInt(curCoin);
					payBean.setCoin(curNumber);
				}
				
				
				Toast.makeText(this, "充值成功", Toast.LENGTH_SHORT).show();
				//使用保存的参数重新处理支付
				handlePayment(payBean, autoPay, barrageShown, chapterIndex);
			}
		}
	}
	/**
	 * 发送支付请求
	 */
	private void fetchPayInfo(final int autoPayState,final boolean toggleHide,final boolean entryState,final int chapterid){
		//检测网络
		if(!appContext.isNetworkConnected()){
			Toast.makeText(this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
		}else{
			// chapterid carries the pos argument; without entryState (isHistory) the target comes
			// from chapterDirection instead.
			int chapterIndex = chapterid;
			if(!entryState){
				chapterIndex = getTargetChapterIndex();
			}
			if(chapterInfos != null){
				chapterInfos.clear();
				if(chapterList!=null && chapterIndex >=0){
					chapterInfos.add(chapterList.get(chapterIndex));
				}
			}
			SecrtInfo secrtInfo = new SecrtInfo(appContext.getUserId());
			Gson gson = new Gson();
			String secretJson = gson.toJson(secrtInfo);
			final EncryptMD5CustomAES aes = new EncryptMD5CustomAES();
			String secretEncode = aes.encode(secretJson, "YOUR_AES_KEY_16B");

			HashMap<String, Object> parameter = new HashMap<String, Object>();
			parameter.put("ident_type", 0);
			parameter.put("en_secrt", secretEncode);
			parameter.put("userid", appContext.getUserId());
			parameter.put("ui", 0);
			parameter.put("ui_id", 0);
			
			parameter.put("sign", QuickAsy.getSign(parameter));
			Type type = new TypeToken<BaseBean<Payinfo>>() {}.getType();
			HttpRequest3 request = new HttpRequest3(requestQueue, this, ApiUrls.PAY_INFO_URL, 2, parameter, type, false, new HttpRequest3.ApiCallback() {
				
				@Override
				public void onSuccess(Object result, String url, int whatOne,
						int whatTwo, int raw) {
					Payinfo payinfo = (Payinfo) result;
					//返回加密后的数据，解密后用于订阅章节
					String pay_ident = payinfo.getPay_ident();
					String decode = aes.decode(pay_ident, "YOUR_AES_KEY_16B");
					confirmBuyChapter(decode,autoPayState,toggleHide,entryState,chapterid);
				}
				
				@Override
				public void onError(HttpResponse response) {
					loading = false;
				}
				
				@Override
				public void onException(RequestError error) {
					loading = false;
				}
			});
			request.setMode(1);
			request.execute();
		}
	}

	
	/**
	 *订阅章节请求 
	 */
	private void confirmBuyChapter(String decode,final int autoState,final boolean toggleHide,final boolean entryState,final int chapterid) {
		// Step two: the decoded pay identifier is re-encrypted and sent with the target chapter as
		// a JSON array in "cid", signed with the confirm key. Success posts refresh code 7 and
		// reloads the current chapter. Error code 23 also reloads; other errors only clear the
		// loading flag.
		PayIdent payIdent = new PayIdent(decode);
		Gson gson = new Gson();
		String payIdentJson = gson.toJson(payIdent);
		EncryptMD5CustomAES aes = new EncryptMD5CustomAES();
		String encode = aes.encode(payIdentJson, "YOUR_AES_KEY_16B");
		String chapterJson = gson.toJson(chapterInfos);

		HashMap<String, Object> parameter = new HashMap<String, Object>();

		parameter.put("ident_type", 0);
		parameter.put("en_secrt", encode);
		parameter.put("userid", appContext.getUserId());
		parameter.put("cid",chapterJson);
		parameter.put("auto", autoState);
		parameter.put("ui", 0);
		parameter.put("ui_id", 0);
		parameter.put("sign", QuickAsy.getSign(parameter,"confirm_buy_chapter"));
		Type type = new TypeToken<BaseBean<ConfirmBuyChapterBean>>() {}.getType();
		HttpRequest3 request = new HttpRequest3(requestQueue, this, ApiUrls.CONFIRM_BUY_URL, 2, parameter, type, false, new HttpRequest3.ApiCallback() {
			
			@Override
			public void onSuccess(Object result, String url, int whatOne,
					int whatTwo, int raw) {
				int success = 0;
				//请求发送成功
				postRefreshMessage();
				loading = false;
				ConfirmBuyChapterBean bean = (ConfirmBuyChapterBean) result;
				bean.getCid();
				loadChapter(success,toggleHide,entryState,chapterid);
			}
			
			@Override
			public void onError(HttpResponse response) {
				loading = false;
				if(response != null){
					if(response.getCode() == 23){
						loadChapter(0,toggleHide,entryState,chapterid);
					}
					Logger.log("error", response.getCode()+response.getMessage());
				}
			}
			
			@Override
			public void onException(RequestError error) {
				loading = false;
			}
		});
		request.setMode(1);
		request.execute();
	}

	/**
	 * Sets up pager mode. Page selection moves currentImage, chapterId and the indicators.
	 * Dragging past either end loads the neighbouring chapter. Taps are split into thirds across
	 * the screen, and the adapter's load callbacks drive the loading dialog.
	 */
	private void initViewPager() {
		normalReadLayout = findViewById(R.id.normal_readmode_layout);
		imagePager = (TouchViewPager) findViewById(R.id.pager);
		pageChangeListener = new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				// Page changes update the current page, close the barrage input and hide the
				// controls, so every swipe starts from a clean screen.
				currentIndex = position;
				if ((imageList != null) && (imageList.size() != 0)) {
					currentImage = imageList
							.get(currentIndex);
					currentImage.getIndex();
					updatePageIndex(currentImage.getPage(),
							currentImage.getTotal());

					chapterId = currentImage.getCarid();
					if (chapterAdapter != null) {
						chapterAdapter.setCurrentCid(chapterId);
					}
					updateChapterInfo();

					hideInputAndClear(false, false);
					hideBarrageInput();
					onPageLoaded();
					if (controlsShown) {
						hideControls();

					}
					updatePageEndHint();
				}
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int state) {
				// ViewPager scroll states: 0 idle, 1 dragging, 2 settling. When idle, the current
				// image's entry is loaded into danmuAdapter.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					if ((currentImage != null) && (danmuAdapter != null)) {
						recordWriter.load(bookId, chapterId,
								currentImage.getId(), danmuAdapter, null);
					}
				} else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					if (endHintText.getVisibility() == View.VISIBLE) {
						endHintText.startAnimation(commentOutAnim);
					}
					isHintShown = false;
				} else if (state == ViewPager.SCROLL_STATE_SETTLING) {
					updatePageEndHint();
				}

			}
		};
		imagePager.addOnPageChangeListener(pageChangeListener);
		imagePager
				.setOnScorllImageListener(new TouchViewPager.OnScrollImageListener() {

					@Override
					public void onScrollImage(TouchDragDetector detector) {
						// Only a single-finger drag counts. Direction 2 on the last page continues
						// forward with scrollPage(1); direction 3 on page 0 goes back with
						// scrollPage(-1).
						if ((detector.isDragging())
								&& (!detector.hasMultiplePointers())) {
							if (detector.getDirection() == 2) {
								if (imagePager.getCurrentItem() == -1
										+ imagePager.getAdapter().getCount()) {
									scrollPage(1);
								}
							} else {
								if ((detector.getDirection() != 3)
										|| (imagePager.getCurrentItem() != 0)) {
									return;
								}
								scrollPage(-1);
							}

						}
					}
				});
		// Keeps two pages on each side loaded beside the visible one.
		imagePager.setOffscreenPageLimit(2);
		pagerAdapter = new ImagePagerAdapter(this, imageList, chapterPage,
				sourceTag, displayMode,
				new ImagePagerAdapter.PagerActionListener() {

					@Override
                    public boolean onLongClick(View view) {
						if (controlsShown) {
							hideControls();
						}
						return false;
					}

					@Override
                    public void onTap(View view, float x, float y) {
						// A tap first closes the controls, then closes editing, and only then acts
						// as a page turn.
						if (controlsShown) {
							hideControls();
						} else if (isEditing) {
							hideInputAndClear(true, false);
						} else {
							Log.d("ViewTapPos:", "x:" + x + ",y:" + y);
							int scrnHeight = displayMetrics.heightPixels;
							int scrnWidth = displayMetrics.widthPixels;
							int orientation = ImagePagerActivity.this
									.getRequestedOrientation();
							// tap zones: previous page, controls, next page
							if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
								// Portrait zones by width. Example: 1080 px gives previous below
								// 270, controls strictly between 270 and 810, and next otherwise,
								// so a tap at exactly 270 turns forward.
								if ((x > 0) && (x < scrnWidth * 0.25)) {
									scrollPage(-1);
								} else if ((x > scrnWidth * 0.25)
										&& (x < scrnWidth * 0.75)) {
									showControls();
								} else {
									scrollPage(1);
								}
							} else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
								// Landscape splits x at thirds of the stored heightPixels with
								// strict bounds, so a tap exactly on a boundary does nothing.
								if ((x > 0) && (x < scrnHeight * 0.333)) {
									scrollPage(-1);
								} else if ((x > scrnHeight * 0.333)
										&& (x < scrnHeight * 0.666)) {
									showControls();
								} else if (x > scrnHeight * 0.666) {
									scrollPage(1);
								}
							}

						}
					}

					@Override
                    public void onLoadComplete(String imageUri,
							View view, Bitmap arg2) {

					}

					@Override
                    public void onPageChanged() {
						showLoading();
					}

					@Override
                    public void onLoadFailed() {
						hideLoading();
					}
				});
		imagePager.setAdapter(pagerAdapter);
	}

	/**
	 * Sets up scroll mode. The page under the screen's vertical middle becomes the current page.
	 * Taps scroll half a screen or show the controls. Pulling down or up loads the previous or
	 * next chapter through loadChapter.
	 */
	private void initListView() {
		bottomBarView = findViewById(R.id.stock_readmode_layout);
		chapterListView = (AutoListView) findViewById(R.id.listviewer);
		chapterListView.setOnScrollPagerListener(new AutoListView.OnScrollPagerListener() {

			public void onScroll(AbsListView view) {
				// The probe line is half the stored screen height. Example: 1920 px probes y = 960
				// and selects the child whose top and bottom span it.
				int action = (int) (displayMetrics.heightPixels * 0.5);
				int start = view.getChildCount();
				int i = 0;
				// find the child crossing the vertical middle of the screen
				while (true) {
					if (i > start) {
						i = -1;
						break;
					}
					View itemView = view.getChildAt(i);
					if (itemView != null) {
						int top = itemView.getTop();
						int bottom = itemView.getBottom();
						if ((top <= action) && (bottom >= action)) {
							break;
						}
					}
					i++;
				}
				if (i != -1) {
					View itemView = view.getChildAt(i);

					int pos = -1;
					if (itemView != null) {
						pos = view.getPositionForView(itemView);
					}
					if (pos != -1) {
						// The list position goes to goToPage, which treats it as a 1-based page.
						goToPage(pos);
					}
				}
			}
		});

		chapterListView.setOnViewTapListener(new AutoListView.OnViewTapListener() {

			public boolean onSingleTapConfirmed(MotionEvent e) {
				float x = e.getRawX();
				float y = e.getRawY();
				if (controlsShown) {
					hideControls();
				} else if (isEditing) {
					hideInputAndClear(true, false);
				} else {
					Log.d("ViewTapPos:", "x:" + x + ",y:" + y);
					int height = displayMetrics.heightPixels;
					int width = displayMetrics.widthPixels;
					int orientation = ImagePagerActivity.this
							.getRequestedOrientation();
					if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
						// Portrait: the centre box (middle half of the width and middle third of
						// the height) shows the controls; other taps scroll half a screen up or
						// down over 1000 ms, depending on the half that was tapped.
						if ((x > width * 0.25) && (x < width * 0.75)
								&& (y > height * 0.333)
								&& (y < height * 0.666)) {
							showControls();
						} else if (y < height * 0.5) {
							chapterListView.smoothScrollBy(
									-(int) (height * 0.5), 1000);
						} else if (y > height * 0.5) {
							chapterListView
									.smoothScrollBy((int) (height * 0.5), 1000);
						}
					} else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
						if ((y > 0) && (y < width * 0.333)) {
							chapterListView.smoothScrollBy(-(int) (width * 0.5),
									1000);
						} else if ((y > width * 0.333) && (y < width * 0.666)) {
							showControls();
						} else if (y > width * 0.666) {
							chapterListView
									.smoothScrollBy((int) (width * 0.5), 1000);
						}
					}
				}
				return false;
			}

			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				if (controlsShown) {
					hideControls();
				}
				return false;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onLongPress(MotionEvent e) {
			}
		});
		chapterListView.setOnRefreshListener(new AutoListView.OnRefreshListener() {
			public void onRefresh() {
				// A pull-down loads the previous chapter; if loadChapter refuses, the refresh
				// spinner is ended here.
				if (readMode == 1) {
					loadDirection = 0;
					loadOffset = -1;
					if (!loadChapter(-1, false, false, 0)) {
						chapterListView.onRefreshComplete();
					}
				}
			}
		});
		chapterListView.setOnLoadListener(new AutoListView.OnLoadListener() {
			public void onLoad() {
				if (readMode == 1) {
					loadDirection = 1;
					loadOffset = 0;
					saveReadingRecord();
					// The position is saved before moving on; a refused load also resets the
					// list's result size to 0.
					if (!loadChapter(1, false, false, 0)) {
						chapterListView.onLoadComplete();
						chapterListView.setResultSize(0);

					}
				}
			}
		});

		listAdapter = new ImagePageAdapter(this, imageList,
				chapterPage, sourceTag, displayMode,
				new ImagePageAdapter.ImageLoadListener() {
					public void onImageLoaded(String imageUri, View view,
							Bitmap loadedImage) {
					}

					public void onFinished() {
						hideLoading();

					}

					public void onLoadingStarted() {
						showLoading();
					}
				});
		chapterListView.setAdapter(listAdapter);
	}

   /**
    * pageNo is 1-based: page 3 selects imageList index 2. Zero, negatives and numbers past the
    * list end are ignored. Selecting the current page again skips the update but still hides the
    * controls when they are shown.
    */
   public void goToPage(int pageNo) {
		if (pageNo > 0) {
			if (currentIndex != pageNo - 1) {
				if (pageNo - 1 >= imageList.size()) {
					return;
				}
				currentIndex = (pageNo - 1);
				currentImage = imageList.get(currentIndex);
				currentImage.getIndex();
				chapterId = currentImage.getCarid();
				if (chapterAdapter != null) {
					chapterAdapter.setCurrentCid(chapterId);
				}
				// The current image's chapter total becomes the page count adjustPageIndex works
				// with.
				pageOffset = currentImage.getTotal();
				updatePageIndex(currentImage.getPage(),
						currentImage.getTotal());
				updateChapterInfo();
				if ((currentImage != null) && (danmuAdapter != null)) {
					recordWriter.load(bookId, chapterId,
							currentImage.getId(), danmuAdapter, null);
				}
				hideInputAndClear(true, false);
				hideBarrageInput();
				onPageLoaded();
			}
			if (controlsShown) {
				hideControls();

			}
		}
	}

	/**
	 * chapterList is created here because loadChapterList clears it unconditionally. The local
	 * download data is used when dialogCancelable (opened from downloads) is set or there is no network; otherwise the chapter
	 * list comes from loadChapterListFromServer.
	 */
	public void loadChapters() {
		// loadChapterList calls clear on chapterList, so it must exist before either branch runs.
		if (chapterList == null) {
			chapterList = new ArrayList<CartoonBookChapterInfo>();
		}
		if (dialogCancelable) {
			loadChapterList();
        }else {
            if(appContext.isNetworkConnected()){
            loadChapterListFromServer();
            }else{
	        	loadChapterList();
            }
		}
	}

	/**
	 * Shows the current chapter's name, short name and cached comment count. The count is
	 * refreshed from the server whenever currentChapterId differs from the chapter's cid. Nothing
	 * happens while the catalog is empty or the chapter is not in it.
	 */
	private void updateChapterInfo() {
		if ((chapterList == null) || (chapterList.size() == 0)) {
			return;
		}
		int idx = findChapterIndex(chapterId);
		if (idx > -1) {
			CartoonBookChapterInfo info = chapterList
					.get(idx);
			info.getLock_type();
			if (info != null) {
				chapterNameView.setText(info.getName());
				progressText.setText(info.getChaper_nameOmit());
				showCommentCount(info.getComment_nums());
			}
			if (currentChapterId != info.getCid()) {
				loadCommentCount(info);
			}
		}
	}

	/**
	 * Asks the server for the current chapter's comment count. A non-numeric value counts as 0;
	 * the result is cached on the chapter info and shown. A failed request hides the badge.
	 */
	private void loadCommentCount(final CartoonBookChapterInfo info) {
		int user_id = AppUtils.getInstance(this).getUserId();
		HttpRequest2 request = new HttpRequest2(this, null,
				new HttpRequest2.SuccessCallback() {

					@Override
	                public void onSuccess(Object rsp) {
						String jsonStr = (String) rsp;
						JSONObject rspJson;
						try {
							rspJson = new JSONObject(jsonStr);
							if (rspJson.has("data")) {
								JSONObject dataJson = rspJson.getJSONObject("data");
								if (dataJson.has("comment_num")) {
									int count = 0;
									try {
										count = Integer.parseInt(dataJson
												.getString("comment_num"));
									} catch (Exception localException) {
									}
									if (info != null) {
										info.setComment_nums(count);
									}
									showCommentCount(count);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});
		request.setErrorCallback(new HttpRequest2.ErrorCallback() {

			@Override
            public void onError(HttpResponse rsp) {
				commentBadge.setVisibility(View.GONE);
			}

		});
		request.setUrl(ApiUrls.COMMENT_COUNT);
		request.addParam("userid", Integer.valueOf(user_id));
		request.addParam("bookid", Integer.valueOf(bookId));
		request.addParam("chapterid", Integer.valueOf(chapterId));
		request.execute();
	}

	/**
	 * Formats the count for the badge, the end-of-chapter hint and whichever pay dialog is
	 * showing, checked in a fixed order with the first match updated. Example: 150 becomes "99+";
	 * 0 hides the badge and shows the no-comments hint; a negative count only hides the badge.
	 */
	private void showCommentCount(int count) {
		if (count >= 0) {
			commentBadge.setVisibility(View.VISIBLE);
			String text = count > 99 ? "99+" : String.valueOf(count);
			if (count == 0) {
				if (commentBadge.getVisibility() == View.VISIBLE) {
					commentBadge.setVisibility(View.GONE);
				}
				endHintText.setText("本章暂无评论，快去组成评论吧");
			} else {
				if (commentBadge.getVisibility() == View.GONE) {
					commentBadge.setVisibility(View.VISIBLE);
				}
				endHintText.setText(Html
				        .fromHtml("本章完，去看看 <font color='#FFC107'>" + text
				                + "</font> 条评论吧"));
			}
			commentBadge.setText(text);
			if (menuDialog != null && menuDialog.isShowing()) {
				menuDialog.setCommentCount(text);
			} else if (fontDialog != null && fontDialog.isShowing()) {
				fontDialog.setCommentCount(text);
			} else if (goodsPayDialog != null && goodsPayDialog.isShowing()) {
				goodsPayDialog.setCommentCount(text);
			} else if (coinPayDialog != null && coinPayDialog.isShowing()) {
				coinPayDialog.updateCommentCount(text);
			}
		} else {
			commentBadge.setVisibility(View.GONE);
		}
	}

	/**
	 * Matches on the chapter's ordinal chapterIndex, not its cid, and returns its position in
	 * chapterList, or -1.
	 */
	private int indexOfChapter(int chapterId) {
		int idx = -1;
		if (chapterList != null) {
			for (int i = 0; i < chapterList.size(); i++) {
				CartoonBookChapterInfo info = chapterList
						.get(i);
				int chapterIdx = info.getChapterIndex();
				if (chapterIdx == chapterId) {
					return i;
				}
			}
		}
		return idx;
	}

	/**
	 * Sends the read-coin claim as a GET and reads data.get_coin from the reply; the queue is
	 * started here explicitly.
	 */
	private void claimReadCoin(Context context) {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userid", appContext.getUserId());
		params.put("bookid", bookId);
		params.put("ui", 0);
		params.put("ui_id", 0);

		RequestBuilder requestBuilder = new RequestBuilder(context);
		requestBuilder.setPost(false);
		requestBuilder.setUrl(ApiUrls.GET_COIN);
		requestBuilder.setParams(params);

		RequestCallback callback = new RequestCallback() {
			@Override
			protected HttpResponse parseResponse(String data,
			        HttpResponse httpResponse) throws Exception {
				String dataStr = new JSONObject(data).getString("data");
				if (dataStr != null) {
					String coinStr = new JSONObject(dataStr).getString("get_coin");
					if (coinStr != null) {
						Integer.parseInt(coinStr);
					}
				}
				return null;
			}

			@Override
			public void onStart(RequestError call) {
			}

			@Override
			public void onSuccess(Object result, RequestError call) {
			}

			@Override
			public void onFailure(HttpResponse httpResponse, RequestError call) {
			}

			@Override
			public void onError(HttpResponse httpResponse, RequestError call) {
			}

			@Override
			public void onFinish(boolean flag, RequestError call) {
			}
		};
		requestQueue.add(requestBuilder, callback);
		requestQueue.start();
	}

	/**
	 * Rebuilds the catalog from local download data: the normal group first, then the download
	 * group, skipping each group's default item. Cid, name, page count and chapter index come from
	 * each task, and the catalog adapter gets the list sorted by chapter index, highest first.
	 */
	protected void loadChapterList() {
		chapterList.clear();
		if (bookDetail != null) {
			bookDetail.getChapterList().clear();
		}
		CartoonDownloadData downloadData = DownCartoonWaitQueue
				.getInstance().getOrCreateDownData(bookId, this);

		int count = downloadData.getNormalGroup().getCount();
		DownloadTask task = null;
		for (int i = 0; i < count; i++) {
			task = downloadData.getNormalGroup().getItemAt(i);
			if (!task.isDefaultItem()) {
				CartoonBookChapterInfo chapterInfo = new CartoonBookChapterInfo();
				chapterInfo.setCid(task.getId());
				chapterInfo.setName(task.getName());
				chapterInfo.setTotal(task.getPageCount());
				chapterInfo.setChapterIndex(task.getChapterIndex());
				chapterList.add(chapterInfo);

			}

		}
		count = downloadData.getDownloadGroup().getCount();
		for (int i = 0; i < count; i++) {
			task = downloadData.getDownloadGroup().getItemAt(i);
			if (!task.isDefaultItem()) {
				CartoonBookChapterInfo chapterInfo = new CartoonBookChapterInfo();
				chapterInfo.setCid(task.getId());
				chapterInfo.setName(task.getName());
				chapterInfo.setTotal(task.getPageCount());
				chapterInfo.setChapterIndex(task.getChapterIndex());
				chapterList.add(chapterInfo);

			}

		}
		if (bookDetail != null) {
			bookDetail.setChapterList(chapterList);
		}
		if (chapterAdapter != null) {
			List<CartoonBookChapterInfo> list = new ArrayList<CartoonBookChapterInfo>();
			list.addAll(chapterList);
			Collections.sort(list, new ChapterIndexDescComparator());
			chapterAdapter.setChapters(list);
			chapterAdapter.notifyDataSetChanged();
		}
		refreshUi();
	}

	/**
	 * Fetches the catalog from the server, creating a detail stub when none exists. The parameters
	 * are copied into a second map only to compute the signature. On success, chapter indexes are
	 * renumbered 1..n in server order, so the third chapter gets index 3. An empty reply keeps the
	 * previous list.
	 */
	protected void loadChapterListFromServer() {
		if (bookDetail == null) {
			bookDetail = new CartoonBookDetailInfo();
			if (bookId != -1)
				bookDetail.setBookid(bookId);
		}
		bookDetail.setView_type(0);
		final HashMap<String, Object> map = new HashMap<>();
		int userId = appContext.getUserId();
		HttpRequest2 obtain = new HttpRequest2(this, CartoonChapterObj.class,
				new HttpRequest2.SuccessCallback() {
					@Override
					public void onSuccess(Object msg) {
						CartoonChapterObj bookChapter = (CartoonChapterObj) msg;
						if (bookChapter != null) {
							ArrayList<CartoonBookChapterInfo> mChapterList = bookChapter.getData();
							if (bookDetail != null && mChapterList != null
									&& mChapterList.size() != 0) {
								bookDetail.getChapterList().clear();
								bookDetail
										.setChapterList(mChapterList);
								chapterList.clear();
								chapterList.addAll(mChapterList);
								for (int i = 0; i < chapterList.size(); i++) {
									chapterList.get(i).setChapterIndex(i + 1);
								}
								if (chapterAdapter != null) {
									List<CartoonBookChapterInfo> ids = new ArrayList<CartoonBookChapterInfo>();
									ids.addAll(chapterList);
									Collections.sort(ids,new ChapterIndexDescComparator());
									chapterAdapter.setChapters(ids);
									chapterAdapter.notifyDataSetChanged();
								}
								refreshUi();
							}
						}
					}
				});

		obtain.setErrorCallback(new HttpRequest2.ErrorCallback() {
			@Override
			public void onError(HttpResponse msg) {
			}
		});
		obtain.setUrl(ApiUrls.CHAPTER_LIST_URL);
		obtain.addParam("id", bookId);
		obtain.addParam("userid", userId);
		obtain.addParam("view_type", 0);
		obtain.addParam("ui", 0);
		obtain.addParam("ui_id", 0);


		map.put("id", bookId);
		map.put("userid", userId);
		map.put("view_type", 0);
		map.put("ui", 0);
		map.put("ui_id", 0);


		String sign = QuickAsy.getSign(map,"get_chapter_list240");
		obtain.addParam("sign", sign);
		obtain.execute();
	}



	/**
	 * Content is built from the detail, chapter id and current image index. The share dialog is
	 * created on the first share with the share rule known at that moment.
	 */
	private void share() {
		// Sharing needs a loaded page, because the current image's index is part of the content.
		if (currentImage == null) {
			return;
		}
		ShareContent shareContent = ShareContentFactory.create(bookDetail, chapterId+"", this, currentImage.getIndex()+"");
		if(shareDialog==null){
			shareDialog = new ShareDialog(this, new ShareAction(this),shareRule);
			shareDialog.setOnShareListener(new UMShareListener() {

				@Override
				public void onStart(SHARE_MEDIA arg0) {
				}

				@Override
				public void onResult(SHARE_MEDIA platform) {
					AppUtils.showToast(ImagePagerActivity.this, "分享成功");
					requestShareReward(platform.toString());
				}

				@Override
				public void onError(SHARE_MEDIA arg0, Throwable arg1) {
					AppUtils.showToast(ImagePagerActivity.this, "分享失败");
				}

				@Override
				public void onCancel(SHARE_MEDIA arg0) {
					AppUtils.showToast(ImagePagerActivity.this, "取消分享");
				}
			});
		}
		shareDialog.setUmengContent(shareContent);
		shareDialog.show();

	}

	/**
	 * Logged-in users only: reports the platform shared to. A reply with get_score shows the
	 * reward, updates the VIP level, hides the prize hint and broadcasts ShareRefreshEvent;
	 * get_coins defaults to 0.
	 */
	private void requestShareReward(String platform) {
		if(AppUtils.getAppContext(this).isUserLogged()){
			int userId = AppUtils.getAppContext(this).getUserId();
			HttpRequest2 obtain = new HttpRequest2(this, null, new HttpRequest2.SuccessCallback() {
				@Override
				public void onSuccess(Object msg) {
					String result = (String)msg;
					try {
						JSONObject json = new JSONObject(result);
						if(json.has("data")){
							JSONObject jo = json.getJSONObject("data");
							int get_coins = 0;
							if(jo.has("get_coins")){
								get_coins = jo.getInt("get_coins");
							}
							if(jo.has("get_score")){
								JSONObject get_score = jo.getJSONObject("get_score");
								GetScoreInfo info = new GetScoreInfo();
								info.parseJson(get_score);
								if(info!=null){
									AppUtils.showScoreReward(info,get_coins,activity);
									appContext.updateVipLevel(info.getExp_lv_id());
									prizeView.setVisibility(View.GONE);
									EventBus.getDefault().post(new ShareRefreshEvent());
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			obtain.setUrl(ApiUrls.SHARE_REWARD_URL);
			obtain.setPost(true);
			obtain.addParam("userid", userId);
			obtain.addParam("bid", bookId);
			obtain.addParam("platform", platform);
			obtain.setSigned(true);
			obtain.execute();
		}
	}

	private void initSlidingMenu(){

		setBehindContentView(R.layout.dialog);
		setSlidingActionBarEnabled(false);

		SlidingMenu sliding = getSlidingMenu();
		// right-side menu
		sliding.setMode(1);
		sliding.setFadeDegree(0.35f);
		// no touch gesture above the content
		sliding.setTouchModeAbove(2);

		updateMenuOffset(true);
		setupMenu();
	}

	/**
	 * The behind offset is the width of content left visible. Example: 1080 px portrait leaves
	 * 540, so the catalog is half the screen; 1920 px landscape leaves 1280, so the catalog is a
	 * third.
	 */
	private void updateMenuOffset(boolean isDialog) {
		int width = AppUtils.getDisplay(this).getWidth();

		int x = width;
		if (isDialog) {
			x = x / 2;
		} else {
			x = x * 2 / 3;
		}
		getSlidingMenu().setBehindOffset(x);
	}


	/**
	 * Scroll mode is dropped back to pager mode without saving it. Reading time is whole seconds
	 * since onResume. Example: 125,400 ms saves 125 s; sessions under one second are not saved.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (!isAutoLoop){
			autoPlayPaused = true;
		}
	    if (readMode == 1) {
			readMode=0;
			applyReadMode(readMode, false);
        }

		allowScreenOff();


		long now = System.currentTimeMillis();
		long diff = (now - lastClickTime) / 1000;
		if (readTimeRecorder != null && bookId > 0) {
			if (diff > 0)
				readTimeRecorder.saveReadTime(bookId, diff);
		}

		UmengPageStats.onPause(activity, logTag);
		UmengEventStats.onPause(activity, logTag);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		flushCache();
		allowScreenOff();
	}



	/**
	 * keepScreenOn and allowScreenOff set and clear the window flag that stops the screen timing
	 * out.
	 */
	private void keepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void allowScreenOff() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Exit path: stops the barrage adapter, saves the reading position and read record, then
	 * clears the image memory cache.
	 */
	private void releaseAndSave(){
		if(danmuAdapter!=null){
			danmuAdapter.stop();
		}
		saveReadingRecord();
		saveReadingProgress();
		flushCache();
	}
	/**
	 * Nothing is saved while a locked preview is shown. A stored last-read chapter above 80 clears
	 * the read state first. The chapter name is the one whose cid equals chapterId, and the
	 * chapter count comes from bookDetail, or 0 when it has none.
	 */
	private void saveReadingRecord(){
		if(!historyLoaded){
			int userId = appContext.getUserId();
			int readChapter = ReadStateHelper.getLastReadChapter(appContext, userId);
			if(readChapter>80){
				ReadStateHelper.clearReadState(appContext, userId);
			}
			String cName = "";
			if(chapterList!=null&&chapterList.size()!=0){
				for(CartoonBookChapterInfo ci:chapterList){
					cName = chapterId == ci.getCid()?ci.getName():cName;
				}
			}
			if(currentImage!=null){

				if(bookDetail != null && bookDetail.getChapterList() != null && bookDetail.getChapterList().size() > 0){
					//更新阅读进度
					ReadStateHelper.saveBookProgress(appContext, userId, bookId, chapterId, getChapterPosition(chapterId), bookName, bookDesc,
							0, cName, false,currentImageIndex,bookDetail.getChapterList().size());
				}else{
					//更新阅读进度
					ReadStateHelper.saveBookProgress(appContext, userId, bookId, chapterId, getChapterPosition(chapterId), bookName, bookDesc,
							0, cName, false,currentImageIndex,0);
				}
			}
		}
	}

	/**
	 * 1-based position of the chapter in bookDetail's list, or 0 when absent or the list is empty.
	 * Example: a cid at index 4 returns 5.
	 */
	private int getChapterPosition(int chapterId){
		int position = 0;
		if(bookDetail!=null&&bookDetail.getChapterList()!=null&&bookDetail.getChapterList().size()>0){
			int size = bookDetail.getChapterList().size();
			for(int i=0;i<size;i++){
				position = chapterId == ((CartoonBookChapterInfo)bookDetail.getChapterList().get(i)).getCid()?i+1:position;
			}
		}
		return position;
	}

	/**
	 * Submits the read record for the current chapter, skipped while a locked preview is shown.
	 */
	private void saveReadingProgress(){
		if(!historyLoaded){
			int userId = appContext.getUserId();
			//提交阅读进度
			ReadStateHelper.saveReadRecord(appContext, userId, bookId, chapterId, bookName, bookDesc, false);
		}
	}

	private void flushCache(){
		AppUtils.getAppContext(this).getImageLoader().clearMemoryCache();
	}

	/**
	 * Re-reads settings and collection state and restarts the read timer. Returning with canFinish
	 * set and a logged-in user means a login or payment may have happened, so the open pay dialog
	 * for this orientation is dismissed and the chapter reloaded. A cleared canFinish skips that
	 * once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		appContext = AppContext.getInstance();

		isAutoPlaying = false;

		UmengPageStats.onResume(activity, logTag);

		UmengEventStats.onResume(activity, logTag);
		autoPlayPaused = false;
		//当前是否在加载数据
		if(!isSwitching&&controlsShown){
			hideControls();
		}else{
			isSwitching = false;
		}

		loadReadSettings();
		loadCollectState(bookId);
		if(readTimeRecorder!=null){
			readTimeRecorder.start();
		}
		lastClickTime = System.currentTimeMillis();

		if(canFinish){
			if(appContext.isUserLogged()){
				// chapterPage decides which dialog pair is checked. After a logged-in return, the
				// open dialog is dismissed and the chapter is reloaded.
				if(chapterPage == 1){
					if(goodsPayDialog!=null&&goodsPayDialog.isShowing()){
						dismissDialog(goodsPayDialog);
						loadChapter(chapterDirection,false,false,0);
					}else if(menuDialog!=null&&menuDialog.isShowing()){
						dismissDialog(menuDialog);
						loadChapter(chapterDirection,false,false,0);
					}
				}else{
					if(coinPayDialog!=null&&coinPayDialog.isShowing()){
						dismissDialog(coinPayDialog);
						loadChapter(chapterDirection,false,false,0);
					}else if(fontDialog!=null&&fontDialog.isShowing()){
						dismissDialog(fontDialog);
						loadChapter(chapterDirection,false,false,0);
					}
				}
			}
		}else{
			canFinish = true;
		}
		updatePageEndHint();
	}

	/**
	 * dismiss is attempted only when showing and its errors are swallowed; cancel runs either way.
	 */
	private void dismissDialog(Dialog dialog){
		if(dialog!=null){
			try{
				if(dialog.isShowing()){
					dialog.dismiss();
				}
			}catch (Exception e){
			}

			dialog.cancel();
		}
	}

	/**
	 * Teardown mirrors onCreate: event bus, brightness helper and receiver, timer, barrage
	 * adapter, pager adapter, every dialog, queued requests and the record writer are released.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		if(autoPlayHandler!=null)autoPlayHandler = null;
		if(brightnessHelper!=null){
			brightnessHelper.release(false);
			brightnessHelper = null;
		}
		stopAutoTimer();
		hideLoading();
		AppUtils.onActivityDestroyed(this);
		imageList.clear();


		if(brightnessReceiver!=null){
			unregisterReceiver(brightnessReceiver);
			brightnessReceiver = null;
		}
		if(danmuAdapter!=null){
			danmuAdapter.stop();
			danmuAdapter = null;
		}


		if(pagerAdapter!=null){
			pagerAdapter.release();
			pagerAdapter = null;
		}
		dismissDialog(shareDialog);
		dismissDialog(goodsPayDialog);
		dismissDialog(coinPayDialog);
		dismissDialog(menuDialog);
		dismissDialog(fontDialog);
		dismissDialog(confirmDialog);
		dismissDialog(collectDialog);
		dismissDialog(bottomDialog);

		ActivityStack.getInstance().removeActivity(this);
		if(requestQueue!=null){
			requestQueue.cancelAll();
			requestQueue.stop();
			requestQueue = null;
		}
		if(recordWriter!=null){
			recordWriter.release();
		}
		System.gc();
	}

	/**
	 * Re-reads the current image from currentIndex when it is in range. The page indicator moves
	 * only for free pages. It then refreshes the chapter info, saves progress and reports history.
	 */
	public void refreshPage(){
		if(chapterAdapter!=null){
			chapterAdapter.setCurrentCid(chapterId);
		}
		if(currentIndex>=0&&currentIndex<imageList.size()){
			currentImage = imageList.get(currentIndex);
		}
		if(currentImage!=null&&!historyLoaded){
			updatePageIndex(currentImage.getPage(), currentImage.getTotal());
		}

		if(pageOffset==imageList.size()){

		}
		onPageLoaded();
		refreshUi();
	}

	protected void refreshUi(){
		if (bookName != null) {
			bookNameView.setText(bookName);
		}
		updateChapterInfo();
		saveReadingProgress();
		loadHistory();
	}
	protected void onPageLoaded(){if (currentImage == null) {return;}}

	/**
	 * Requests the barrage count for the current image; without one the request carries no "cid".
	 * A code 0 reply stores the row sum on currentImage.
	 */
	private void loadDanmaCount(){
		
		HashMap params = new HashMap<>();
		if(currentImage!=null){
			params.put("cid",""+currentImage.getId());
		}
		HttpClient.get()
			.params(params)
				.url(ApiUrls.DANMA_COUNT_URL)
				.sign(true,null)
				.build()
				.execute(new ResultCallback2() {
					@Override
					public void onResponse(Object response, int id) {
						parseDanmaCount((String)response, id);
					}

					@Override
					public void onError(Call call, Exception e, int id) {

					}

					public void parseDanmaCount(String response, int id) {
						if (!TextUtils.isEmpty(response)) {
							JsonUtils jsonUtils = new JsonUtils();
							int code = jsonUtils.getJsonIntValue(response, "code");
							if (code == 0) {
								int data = jsonUtils.getRowSum(response);
								String s = data + "";
								if (currentImage != null) {
									if (currentImage.getId() == currentImage.getId()) {
										currentImage.setDanmaCount(data);
									}
								}
							}
						}
					}
				});
	}

	
	/**
	 * Besides the default state, the current pager index is stored under STATE_POSITION.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("STATE_POSITION", currentIndex);
	}


	// chapterDirection: -1 previous chapter, 0 current chapter, 1 next chapter
	private int getTargetChapterIndex() {
		int chapterIndex = 0;
		switch (chapterDirection) {
		case -1:
			chapterIndex = getPrevChapterIndex();
			break;
		case 0:
			chapterIndex = findChapterIndex(chapterId);
			break;
		case 1:
			chapterIndex = getNextChapterIndex();
			break;
		default:
			chapterIndex = findChapterIndex(chapterId);
			break;
		}
		return chapterIndex;
	}

	/**
	 * Returns chapterList's position for a cid; an empty list or chapterId -1 gives -1 without
	 * scanning.
	 */
	protected int findChapterIndex(int chapterId) {
		if (chapterList.size() <= 0 || chapterId == -1) {
			return -1;
		}
		for (int i = 0; i < chapterList.size(); i++) {
			if (chapterId == chapterList.get(i).getCid()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * -1 for the first chapter or an unknown one.
	 */
	protected int getPrevChapterIndex() {
		int currentIndex = findChapterIndex(chapterId);
		if (currentIndex != -1 && currentIndex > 0) {
			return currentIndex - 1;
		} else {
			return -1;
		}
	}

	/**
	 * -1 for the last chapter or an unknown one.
	 */
	protected int getNextChapterIndex() {
		int totalChapterCount = chapterList.size();
		int currentIndex = findChapterIndex(chapterId);
		if (currentIndex != -1 && currentIndex + 1 < totalChapterCount) {
			return currentIndex + 1;
		} else {
			return -1;
		}
	}

	/**
	 * The loading flag rejects overlapping calls. This method clears it when no previous or
	 * next chapter exists or when no network load can start; on other paths it stays set. A null or empty chapterList is
	 * refused with a toast.
	 */
	protected boolean loadChapter(int direction, boolean autoPlay, boolean hasPos, int currentChapterIndex) {
		if(loading||chapterList==null||chapterList.size()<=0){
			AppUtils.showToast(this,"请稍候再试",Toast.LENGTH_SHORT);
			return false;
		}
		loading = true;
		this.chapterDirection = direction;
		int targetIndex;
		// With hasPos, currentChapterIndex is used directly as a 0-based chapterList index, and
		// the direction is ignored when picking the chapter.
		if (hasPos) {
			// With hasPos the saved pay position is used as-is, so no neighbour lookup happens.
			targetIndex = currentChapterIndex;
		} else {
			targetIndex = getTargetChapterIndex();
		}
		if (targetIndex != -1) {

			chapterList.get(targetIndex).getLock_type();
			int newChapterId = chapterList.get(targetIndex).getCid();
			int newChapterIndex = chapterList.get(targetIndex).getChapterIndex();

			int resId = CartoonHelper.getDownloadStatusText(bookId,newChapterId,this);

			// Not downloaded, or still downloading, loads from the network only when online and
			// when the loader is idle; a busy loader or no network releases the loading flag.
			if(resId == 0 || resId==R.string.DOWN_LOADING){
				if (appContext.isNetworkConnected()) {
					if(!chapterLoader.isLoading()){
						chapterLoader.startLoad(bookId,newChapterId,newChapterIndex,this.chapterDirection,autoPlay,false);
					}else{
						loading = false;
					}
				}else{
					loading = false;
				}
				loadingDialog.setIsfromdown(false);
			}else{
				//本地加载
				if(resId ==R.string.Have_down_loaded){
					chapterId = newChapterId;
					chapterLoader.loadChapterImages(bookId, newChapterId, newChapterIndex, this.chapterDirection, autoPlay, false);
					loadingDialog.setIsfromdown(true);
				}
			}

		}
		// Reaching past the last chapter opens the finish page; past the first only shows a toast.
		if (this.chapterDirection == 1) {
			if (targetIndex == -1) {
				AppUtils.showToast(this, "已经是最后页了");
				openReadFinish();
				loading = false;
				return false;
			}
		} else if (this.chapterDirection == -1) {
			if (targetIndex == -1) {
				loading = false;
				AppUtils.showToast(this,"已经是最前页了");
				return false;
			}
		}
		// True means a target chapter existed, even when no load could be started.
		return targetIndex != -1;
	}
	/**
	 * Opens the reading-finished page with the current detail. push_set comes from the checkbox
	 * for the current orientation. The detail's chapter list is replaced with chapterList only
	 * when the detail already has one.
	 */
	public void openReadFinish(){
		if (bookDetail==null){
			return;
		}
	
		Intent intent = new Intent(this, ReadFinishdActivity.class);
		int orientation = getRequestedOrientation();
		boolean push_set = false;
		if(bookDetail!=null){

			if (chapterPage == 1) {
				push_set = collectCheckBox.isChecked();
			} else {
				push_set = collectCheckBoxBottom.isChecked();
			}
			if (chapterList != null && chapterList.size() > 0) {
				if (bookDetail.getChapterList().size() > 0) {
					bookDetail.setChapterList(chapterList);
				}
			}
			intent.putExtra("CartoonBookDetailInfo", bookDetail);

			intent.putExtra("push_set", push_set);
			intent.putExtra("orientation", orientation);
			intent.putExtra("chapter_id", chapterId);
			intent.putExtra("chaptername", chapterNameView.getText().toString());
			if(authorName!=null){
				intent.putExtra("author", authorName);
			}
			
			AppUtils.startActivity(this, ReadFinishdActivity.class, intent);
		}
	}
	/**
	 * Pager-mode page turn. Backwards from page 0 or forwards from the last page saves the
	 * position and loads the neighbouring chapter; any other turn moves the pager. Example:
	 * currentIndex 5 and offset -1 goes to page 4 with animation. It returns false only when a
	 * chapter load was refused.
	 */
	private boolean scrollPage(int offset) {
		boolean result = true;
		if (offset < 0) {
			if(imagePager.getCurrentItem()==0){
				chapterLoadState = -1;
				saveReadingRecord();
				result = loadChapter(-1,false, false, 0) && result;
			}else{
				int page = currentIndex + offset;
				imagePager.setCurrentItem(page,true);
				pagerAdapter.notifyDataSetChanged();
			}
		} else {
			if (currentIndex == imageList.size() - 1) {
				chapterLoadState = 1;
				saveReadingRecord();
				result = loadChapter(1,false,false, 0) && result;
			}else{
				int page = currentIndex + offset;
				imagePager.setCurrentItem(page,true);
				pagerAdapter.notifyDataSetChanged();
			}
		}
		return result;
	}
	
	private void showLoading() {
		if(loadingDialog!=null){
			loadingDialog.show();
		}
		// isLoadingChapter is set even when no dialog exists yet, but hideLoading clears it only
		// when a dialog exists.
		isLoadingChapter = true;
	}
	private void hideLoading(){
		if(loadingDialog!=null){
			if(loadingDialog.isShowing()){
				loadingDialog.disdialog();
			}			
			isLoadingChapter = false;
		}
	}

	/**
	 * Finds and wires every control of the reading screen: the bars, barrage inputs, quality
	 * group, animations, catalog buttons, orientation and mode buttons, night mode and collection.
	 * It then sets up the barrage views and the starting brightness level.
	 */
	private void initViews() {
		imagePagerRoot=(RelativeLayout)findViewById(R.id.image_pager_rl);
		backLayout = findViewById(R.id.back_layout);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Back first stops the timer and saves progress. An uncollected book then goes
				// through checkReadRecord, which may show the collect prompt instead of closing.
				clearPendingState();
				if(!collectCheckBox.isChecked()){
					checkReadRecord();
				}else{
					finish();
				}
			}
		});
		endHintText=(TextView)findViewById(R.id.image_pager_snack_tv);
		endHintText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(null != eventTracker){
					eventTracker.trackClick("漫画尾页->点击尾页小条", 571);
				}
				openComments(true);
			}
		});

		loadingDialog=new LoadingAnimDialog(this,true,dialogCancelable);
		// Cancelling the loading dialog takes the same exit path as the back button.
		loadingDialog.setMyCallBacklistener(new LoadingAnimDialog.MyCallBacklistener() {
			@Override
			public void finish() {
				if(loadingDialog!=null && loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				backLayout.performClick();
			}
		});

		topMenu = (LinearLayout) findViewById(R.id.layout_topmenu);
		bottomBarPortrait = (LinearLayout) findViewById(R.id.layout_bottommenu);
		// A click listener makes the bar consume taps, so touches on it do not reach the pages
		// underneath.
		bottomBarPortrait.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击后不隐藏
			}
		});
		bottomBarLandscape = (RelativeLayout) findViewById(R.id.layout_bottommenu_landspace);
		bottomBarLandscape.setOnClickListener(new View.OnClickListener() {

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
		bottomLayout2 = (LinearLayout) findViewById(R.id.layout_bottom2);
		bottomLayout2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击后不隐藏
			}
		});

		screenshotView=(ImageView) findViewById(R.id.iv_screenshot);
		screenshotView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passing false keeps the barrage layer still while the screenshot dialog is open;
				// the dialog callbacks restore it from the saved show setting.
				hideControlsAnimated(false);
				isSwitching = true;
				if(bottomDialog != null){
					bottomDialog = null;
				}
				bottomDialog = new ScreenShotDialog(ImagePagerActivity.this,danmuView,imagePagerRoot,bookId,bookName,chapterId,chapterNameView.getText().toString());
				bottomDialog.setListener(new ScreenShotDialog.ScreenShotListener() {

					@Override
					public void onShareDone() {
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								if (appContext.isSaveDanmaShow()) {
									resumeDanmu();
								}else{
									pauseDanmu();
								}
								showControls();
							}
						}, 200);
						dismissDialog(bottomDialog);
					}

					@Override
					public void onDanmuChanged(boolean isShow) {
						isSwitching=false;
						if (danmuAdapter != null) {
							if (appContext.isSaveDanmaShow()) {
								hideBarrageInput();
								if (isShow) {
									resumeDanmu();
									// The 2 ms delay makes stopDanmuScroll run on a later
									// message-loop pass than resumeDanmu.
									new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {
											stopDanmuScroll();
										}
									}, 2);
								}else{
									pauseDanmu();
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
									pauseDanmu();
								}
							}, 2);
						}else{
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									resumeDanmu();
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
									pauseDanmu();
								}
							}, 2);
						}else{
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									resumeDanmu();
								}
							}, 2);
						}
						dismissDialog(bottomDialog);
					}
				});
				bottomDialog.show();
				if(null != eventTracker){
					eventTracker.trackEvent("条（普）漫画截图", 547);
				}
			}
		});

		sendText = (TextView) findViewById(R.id.tv_send);
		sendText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitDanmu();
			}

		});
		barrageInput = (EditText) findViewById(R.id.danma_edit);
		barrageInput.addTextChangedListener(this);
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
				if(pageStep!= 1){
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("漫画阅读页_选择画质按钮","漫画阅读页_选择画质按钮");
					EventTracker.track(ImagePagerActivity.this, map, "event_cartoon_details_picture_pv", "event_cartoon_details_picture_uv", 225);
				}
                pageStep++;
				int type = -1;
				// Radio to quality level: smooth 2, normal 1, high 0. setPageMode returns early
				// when the level is unchanged, as it is for the setChecked call during setup.
				if (checkedId == R.id.rbtn_liuchang) {//流畅
					type = 2;
				}else if (checkedId == R.id.rbtn_normal) {//普通
					type = 1;
				}else if (checkedId == R.id.rbtn_high) {//高清
					type = 0;
				}
				if (appContext.getNetworkType()==1) {//网络类型 1 为 wifi
					setPageMode(type,true,true);

					appContext.setSaveWifiQuality(type);

				} else {
					setPageMode(type,true,true);
					appContext.setSaveMobileQuality(type);
				}			
			}
		});
		if (displayMode==0) {
			qualityAutoButton.setChecked(true);
		} else if(displayMode==1){
			modeButton.setChecked(true);
		}else if(displayMode==2){
			modeRadioThird.setChecked(true);
		}
		topMenu.setVisibility(View.GONE);
		bottomBarPortrait.setVisibility(View.GONE);
		bottomBarLandscape.setVisibility(View.GONE);
		portraitDraft = barrageInput.getText().toString();
		landscapeDraft = danmaEditLandscape.getText().toString();
		bottomLayout2.setVisibility(View.GONE);
		editorButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("漫画阅读页_评论按钮","漫画阅读页_评论按钮");
				EventTracker.track(ImagePagerActivity.this, map, "event_cartoon_details_comment_pv", "event_cartoon_details_comment_uv", 224);
				// The comment button marks this chapter in currentChapterId only when its lock
				// type is not 1.
				if (chapterList!=null && chapterList.size()!=0) {
					int index = findChapterIndex(chapterId);
					if(index>-1&&chapterList.get(index).getLock_type()!=1){
						currentChapterId = chapterId;
					}
				}
				openComments(false);
			}

		});

		topMenuShowAnim = AnimationUtils.loadAnimation(appContext,
				R.anim.push_bottom_in);
		topMenuShowAnim.setAnimationListener(animationListener);
		topMenuHideAnim = AnimationUtils.loadAnimation(appContext,
				R.anim.push_bottom_out);
		topMenuHideAnim.setAnimationListener(animationListener);
		bottomBarShowAnim = AnimationUtils.loadAnimation(appContext,
				R.anim.push_bottom_foot_in);
		bottomBarShowAnim.setAnimationListener(animationListener);

		bottomBarHideAnim = AnimationUtils.loadAnimation(appContext,
				R.anim.push_bottom_foot_out);
		bottomBarHideAnim.setAnimationListener(animationListener);


		panelShowAnim = AnimationUtils.loadAnimation(appContext,R.anim.bottom_setting_foot_in);
		panelShowAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bottomLayout2.setVisibility(View.VISIBLE);
				bottomBarPortrait.setVisibility(View.GONE);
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
				bottomLayout2.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		// commentInAnim and commentOutAnim chain into each other, and isHintShown is read at every
		// animation end. In-end with the hint on leaves endHintText visible; with it off, the out
		// animation starts. Out-end with the hint on restarts the in animation; with it off, endHintText
		// is hidden. A flag change made mid-animation therefore takes effect at the next end.
		commentInAnim = AnimationUtils.loadAnimation(appContext, R.anim.cartoon_read_bottom_comment_in_anim);
		commentInAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(isHintShown){
					endHintText.setVisibility(View.VISIBLE);
				}else{
					endHintText.startAnimation(commentOutAnim);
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
					endHintText.startAnimation(commentInAnim);
				}else{
					endHintText.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		catalogLayoutPortrait = (LinearLayout) findViewById(R.id.rl_mulu);
		catalogLayoutPortrait.setOnClickListener(new View.OnClickListener() {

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
						if(chapterSortDescending){
							if(chapterList != null && chapterList.size() > 0){
								target = chapterList.size()+1 - chapterPostion;
							}else{
								target = chapterPostion;
							}
						}else{
							target = chapterPostion;
						}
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
						// The landscape catalog mirrors using bookDetail's chapter count instead
						// of chapterList's.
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
		settingButton = (LinearLayout) findViewById(R.id.rl_setting);
		settingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("漫画阅读页_设置按钮", "漫画阅读页_设置按钮");
				EventTracker.track(ImagePagerActivity.this, map, "event_cartoon_details_setup_pv","event_cartoon_details_setup_uv", 219);
				bottomBarPortrait.setVisibility(View.INVISIBLE);
				bottomBarLandscape.setVisibility(View.INVISIBLE);
				portraitDraft = barrageInput.getText().toString();
				landscapeDraft = danmaEditLandscape.getText().toString();
				bottomLayout2.setVisibility(View.VISIBLE);
				bottomLayout2.startAnimation(panelShowAnim);
				bottomBarPortrait.startAnimation(bottomBarHideAnim);

			}
		});
		settingButtonLandscape = (LinearLayout) findViewById(R.id.rl_setting_landspace);
		settingButtonLandscape.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("漫画阅读页_设置按钮", "漫画阅读页_设置按钮");
				EventTracker.track(ImagePagerActivity.this, map, "event_cartoon_details_setup_pv","event_cartoon_details_setup_uv", 219);
				bottomBarPortrait.setVisibility(View.INVISIBLE);
				bottomBarLandscape.setVisibility(View.INVISIBLE);
				portraitDraft = barrageInput.getText().toString();
				landscapeDraft = danmaEditLandscape.getText().toString();
				bottomLayout2.setVisibility(View.VISIBLE);
				bottomLayout2.startAnimation(panelShowAnim);
				// The landscape button animates its own bar instead of bottomBarPortrait.
				bottomBarLandscape.startAnimation(bottomBarHideAnim);
			}
		});
		verticalModeText = (TextView) findViewById(R.id.tv_vertical_move);
		horizontalModeText = (TextView) findViewById(R.id.tv_landspace_move);
		verticalModeText.setOnClickListener(verticalModeListener);
		horizontalModeText.setOnClickListener(horizontalModeListener);
		// Runs on the main thread: message 0 turns the page for the auto timer, and message 1
		// posts the barrage text in obj after the layer was switched on.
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
		// rootLayout.
		backgroundImage = new ImageView(appContext);

		// Full-screen guide image that onConfigurationChanged adds to the root layout; tapping it
		// removes it again.
		backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		rootLayout = (RelativeLayout)findViewById(R.id.ac_image_page_id);
		backgroundImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rootLayout.removeView(backgroundImage);	
			}
		});

		contentView = getWindow().getDecorView();
		// The decor view reports layouts to onGlobalLayout, which tracks the keyboard.
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		anchorLayout = (RelativeLayout) findViewById(R.id.rl_edit);
		collectLayout = (LinearLayout) findViewById(R.id.ll_collect);
		collectLayoutLandscape = (LinearLayout) findViewById(R.id.ll_collect_landspace);
		collectCheckBox=(CheckBox) findViewById(R.id.updateImg);
		collectText = (TextView) findViewById(R.id.updateTxt);
		collectTextBottom = (TextView) findViewById(R.id.updateTxt_landspace);
		collectCheckBoxBottom = (CheckBox) findViewById(R.id.updateImg_landspace);
		collectLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both collect buttons call the same toggle, which updates the two checkboxes and
				// labels together.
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
		// The label names the mode a tap switches to: night shows "日间" and the day icon, day shows
		// "夜间" and the night icon.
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
				// A tap on the page indicator also opens the controls.
				showControls();
			}
		});
		progressText = (TextView) findViewById(R.id.progress_txt);
		pageNumberText = (TextView) findViewById(R.id.progress_num);
		bookNameView = (TextView) findViewById(R.id.name_txt);
		chapterNameView = (TextView) findViewById(R.id.chapter_txt);



		initDanmuViews();
		// Must come after the barrage views so the starting brightness level is known before
		// loadReadSettings runs.
		initPendingPosition();

	}

	private void toggleNightMode() {
		// Nothing switches unless publishCooldown.isReady passes. The helper is reset before each
		// switch.
		if(publishCooldown.isReady(ImagePagerActivity.this)){
			publishCooldown.reset();
			if(appContext.isNightMode()){
				appContext.setNightMode(false);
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
			if(brightnessHelper != null){
				brightnessHelper.applyBrightness(ImagePagerActivity.this, false, true);
			}

			//需要在阅读器内部发送广播，改变背景
			Intent intent = new Intent();
			intent.setAction("changeBrightness");
			intent.putExtra("isNight", appContext.isNightMode());
			sendBroadcast(intent);

			if(eventTracker != null){
				eventTracker.onEvent("普漫阅读器->夜间模式", 402);
			}
		}
	}

	/**
	 * 适配图片位置
	 *
	 * @return 阅读页的真实图片位置
	 */
	private int adjustPageIndex(int index) {
		// When the current image is missing or is not the first image's page, size - pageOffset is
		// added. Example: 30 images, pageOffset 12 and index 3 give 21.
		int size = imageList.size();
		if (currentImage == null
				|| currentImage.getIndex() != imageList.get(0).getIndex()) {
			return index + (size - pageOffset);
		}
		return index;
	}

	/**
	 * Builds the barrage adapter and view, 20 items per request, and forwards touches on the
	 * barrage layer to the active reader. It also wires the barrage and colour controls and
	 * applies the saved show and colour settings.
	 */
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
				// No current image gives an empty URL. Later pages (method > 0) pass the adapter's
				// last id as "endid"; the first page passes 0.
				if (currentImage == null) {
					return "";
				}
				if (method > 0) {
					return url + "?cid=" + currentImage.getId() + "&endid="
							+ adapter.getLastId();
				}
				return url + "?cid=" + currentImage.getId() + "&endid=0";
			}
		};
		danmuAdapter = new PageAdapter(this, false, options);
		danmuView = danmuAdapter.getDanmakuView();
		// 弹幕层的触摸事件转交给当前阅读模式的视图
		danmuView.getSelfView().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				if (readMode == 1) {
					result = chapterListView.dispatchTouchEvent(event);
				} else if (readMode == 0) {
					result = imagePager.dispatchTouchEvent(event);
				}
				return result;
			}
		});

		Display display = getWindowManager().getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();

		danmuLayoutView = findViewById(R.id.danma_layout_h);
		danmuOpLayout = findViewById(R.id.danma_op_layout);

		// Clears both barrage inputs and closes the keyboard at startup.
		hideInput(true);

		colorLayout = (LinearLayout) findViewById(R.id.color_layout);
		colorLayout.setVisibility(View.GONE);

		barrageInput.setOnEditorActionListener(this);
		danmaEditLandscape.setOnEditorActionListener(this);

		barrageButton = (Button) findViewById(R.id.edit_btn_h);
		danmuSwitch = (RadioButton) findViewById(R.id.iv_danmu);
		danmuSwitchLandscape = (RadioButton) findViewById(R.id.iv_danmu_landspace);

		resetPanels();

		if (appContext.isSaveDanmaShow()) {
			resumeDanmu();
		} else {
			pauseDanmu();
		}

		danmuEnabled = appContext.isClipDanmaColor();
		if (danmuAdapter != null) {
			danmuAdapter.setClipEnabled(danmuEnabled);
		}

		barrageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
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

		// The portrait switch toggles the layer from the adapter's playing state and saves the
		// choice; turning it on also pauses the scrolling 10 ms later.
		danmuSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideBarrageInput();
				if (danmuAdapter.isPlaying()) {
					pauseDanmu();
					appContext.setSaveDanmaShow(false);
					if(eventTracker != null){
						eventTracker.onEvent("普漫阅读器弹幕->关", 400);
					}
				} else {
					resumeDanmu();
					appContext.setSaveDanmaShow(true);
					// stopDanmuScroll is posted, so it runs on a later main-loop pass, after
					// resumeDanmu.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							stopDanmuScroll();
						}
					}, 10);
					if(eventTracker != null){
						eventTracker.onEvent("普漫阅读器弹幕->开", 399);
					}
				}
			}
		});

		// Landscape twin of the portrait switch, with a 1 ms delay before stopDanmuScroll.
		danmuSwitchLandscape.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideBarrageInput();
				if (danmuAdapter.isPlaying()) {
					pauseDanmu();
					appContext.setSaveDanmaShow(false);
					if(eventTracker != null){
						eventTracker.onEvent("普漫阅读器弹幕->关", 400);
					}
				} else {
					resumeDanmu();
					appContext.setSaveDanmaShow(true);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							stopDanmuScroll();
						}
					}, 1);
					if(eventTracker != null){
						eventTracker.onEvent("普漫阅读器弹幕->开", 399);
					}
				}
			}
		});

		View.OnClickListener listener = new View.OnClickListener() {

			// Each palette button selects its slot and tints the portrait input; only the portrait
			// input's text colour changes here.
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

		// colorButtons, colorMarks and colorValues share indices 0 to 5 in the same order as the
		// selectColor positions. colorValues holds resolved colours, not resource ids.
		Resources resources = getResources();
		colorButtons[0] = findViewById(R.id.color_btn1);
		colorMarks[0] = findViewById(R.id.color_k1);
		colorMarks[0].setVisibility(View.VISIBLE);
		colorValues[0] = resources.getColor(R.color.white);
		colorButtons[0].setOnClickListener(listener);

		colorButtons[1] = findViewById(R.id.color_btn2);
		colorMarks[1] = findViewById(R.id.color_k2);
		colorValues[1] = resources.getColor(R.color.blue_danmu);
		colorButtons[1].setOnClickListener(listener);

		colorButtons[2] = findViewById(R.id.color_btn3);
		colorMarks[2] = findViewById(R.id.color_k3);
		colorValues[2] = resources.getColor(R.color.gree_danmu);
		colorButtons[2].setOnClickListener(listener);
		colorButtons[3] = findViewById(R.id.color_btn4);
		colorMarks[3] = findViewById(R.id.color_k4);
		colorValues[3] = resources.getColor(R.color.yellow_danmu);
		colorButtons[3].setOnClickListener(listener);

		colorButtons[4] = findViewById(R.id.color_btn5);
		colorMarks[4] = findViewById(R.id.color_k5);
		colorValues[4] = resources.getColor(R.color.red_danmu);
		colorButtons[4].setOnClickListener(listener);

		colorButtons[5] = findViewById(R.id.color_btn6);
		colorMarks[5] = findViewById(R.id.color_k6);
		colorValues[5] = resources.getColor(R.color.pink_danmu);
		colorButtons[5].setOnClickListener(listener);

		// selectedColorIndex starts at -1 so the first selectColor(0) from startEditing is not skipped
		// as a repeat. Marker 0 is also made visible above.
		lastIndex = -1;
		// 表示当前选中
		selectedColorIndex = -1;
	}

	/**
	 * Runs on every resume. It restores the quality for the current network without reloading,
	 * requests the saved orientation, restores brightness from preferences and reapplies the saved
	 * reading mode.
	 */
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

		if (level==0) {
			qualityAutoButton.setChecked(true);
		}else if(level==1){
			modeButton.setChecked(true);
		}else if(level==2) {
			modeRadioThird.setChecked(true);
		}
		 setPageMode(level, false, false);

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

		// With nothing stored, pendingIndex becomes -1, and applyPendingPosition then leaves the
		// window brightness as it is.
		pendingIndex = prefs.getInt(lightKey, -1);
		if (pendingIndex != -1) {
			lightLevel = pendingIndex;
		}

		readMode = prefs.getInt(readModeKey, 0);
		applyReadMode(readMode, false);
		applyPendingPosition();

	}

	/**
	 * Returns true only when the quality actually changed. It refuses when showTip is set and
	 * checkNetworkAndTip returns true, when the level is unchanged, or while the loading dialog is
	 * up. The memory cache is cleared before the new level applies, and reloadCurr pushes it to
	 * both adapters.
	 */
	protected boolean setPageMode(int level,boolean reloadCurr,boolean showTip){

		//检查网络
		if(showTip && appContext.checkNetworkAndTip()){
			return false;
		}

		if (displayMode == level) {
			return false;
		}

		if((loadingDialog!= null && loadingDialog.isShowing()))
			return false;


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

	/**
	 * commit writes synchronously, so the value is on disk before this returns.
	 */
	protected void saveLightLevel(int lightLevel) {
		final SharedPreferences.Editor prefs = getPrefs().edit();
		prefs.putInt(lightKey, lightLevel);
		prefs.commit();
	}

	/**
	 * Mode 0 is MODE_PRIVATE; reader settings live in the "image_pager_data" file.
	 */
	protected SharedPreferences getPrefs(){
		return getSharedPreferences(dataKey,
				0);
	}

	protected void resetPanels(){
		applyPanelState(true, true);
	}

	protected void showPanel(boolean animate) {
		applyPanelState(animate, false);
	}

	/**
	 * Only a false showBottomBar has an effect: it clears the barrage input flag.
	 */
	protected void applyPanelState(boolean showTopBar, boolean showBottomBar) {
		if(!showBottomBar){
			hideBarrageInput();
		}
	}

	/**
	 * Repeat picks of the same slot are ignored. Otherwise exactly one marker of the six is shown.
	 * Example: position 3 shows marker 3 and hides 0, 1, 2, 4 and 5.
	 */
	protected void selectColor(int position){
		if( selectedColorIndex != position) {
			selectedColorIndex = position;

			int visible;

			final int length = colorMarks.length;

			for(int i = 0; i < length; i++) {

				visible = i == position ? View.VISIBLE : View.INVISIBLE;
				colorMarks[i].setVisibility(visible);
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

	/**
	 * Always closes the keyboard and ends editing; clearText empties both inputs, and hideControls
	 * also closes the controls.
	 */
	protected void hideInputAndClear(boolean hideControls, boolean clearText) {
		AppUtils.hideSoftInput(this);
		if(clearText){
			barrageInput.setText("");
			danmaEditLandscape.setText("");
		}
		if(hideControls){
			hideControls();
		}
		isEditing = false;

	}

	/**
	 * 发送弹幕
	 */
	protected void submitDanmu() {
		if(appContext.isUserLogged()) {
			if(TextUtils.isEmpty(appContext.getMobile())){
				AppUtils.handleEmptyToken(ImagePagerActivity.this);
			}else {
				String text;
				if(chapterPage == 1){
					text = barrageInput.getText().toString();
				}else{
					text = danmaEditLandscape.getText().toString();
				}

				if(!danmuAdapter.isPlaying()) {
					// 弹幕未开启时先开启，延时后再发送
					resumeDanmu();
					String sss = new String(text);
					Message message = autoPlayHandler.obtainMessage(1,sss);
					autoPlayHandler.sendMessageDelayed(message, delayMillis);
				}else{
					postDanmu(text);
				}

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
			final master.flame.danmaku.danmaku.model.BaseDanmaku danmu = danmuAdapter.createDanmaku(text);
			if (danmu != null) {
				final int rgb = getSelectedColor();
				final int imageId = currentImage.getId();
				final int danmuChapterId = chapterId;
				danmu.textColor = rgb;

				danmuAdapter.sendDanmaku(danmu, currentImage.getId(), bookId, appContext.getUserId(), rgb, 0, 0, 0, 0, new PageAdapter.DanmuSendCallback() {

					@Override
					public void onResult(final master.flame.danmaku.danmaku.model.BaseDanmaku danmu, GetScoreInfo time, int status, String message) {
						if (status == 0){
							if (danmuAdapter != null) {
								if (danmu != null) {
									danmuAdapter.addDanmaku(danmu);
								}
							}
							if (currentImage != null
									&& currentImage.getId() != 0) {
								// 把发送成功的弹幕追加到本地缓存
								new Thread(new Runnable() {

									@Override
									public void run() {
										// Runs on a new thread. It appends only when the image
										// already has a cache entry, parsing its JSON list, adding
										// the new barrage and saving the list back.
										ArrayList<DanmuBean> array = appContext
												.getApiClient().getDanmuCache(
														imageId);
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
											db.setCid(danmuChapterId);
											db.setComic_id(bookId);
											db.setContent(danmu.text);
											db.setImgid(imageId);
											db.setRgb(rgb);
											db.setTime(System
													.currentTimeMillis());
											list.add(db);

											appContext
													.getApiClient()
													.saveDanmuCache(bookId,
															danmuChapterId,
															imageId,
															gson.toJson(list)
																	.toString());
										}
									}
								}).start();

							}
							if(eventTracker != null){
								eventTracker.onEvent("普漫阅读器->发送弹幕", 401);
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

	protected int getSelectedColor() {
		// A negative index falls back to slot 0. The index must stay below 6, the size of colorValues.
		int colorIndex = this.selectedColorIndex < 0 ? 0 : this.selectedColorIndex;
		return this.colorValues[colorIndex];
	}

	/**
	 * Hides the controller and unchecks both switches. It then pauses a prepared, running
	 * controller through stopDanmuScroll.
	 */
	protected void pauseDanmu() {
		if (this.danmuAdapter != null) {
			this.danmuAdapter.hide();
			this.danmuSwitch.setChecked(false);
			this.danmuSwitchLandscape.setChecked(false);
			if (this.danmuAdapter.isPrepared()
					&& !this.danmuAdapter.isPaused()) {
				this.stopDanmuScroll();
			}
		}
	}

	/**
	 * Shows the layer and checks both switches; scrolling resumes only when the adapter is
	 * prepared and paused.
	 */
	protected void resumeDanmu() {
		if (this.danmuAdapter != null) {
			this.danmuAdapter.show();
			this.danmuSwitch.setChecked(true);
			this.danmuSwitchLandscape.setChecked(true);
			if (this.danmuAdapter.isPrepared()
					&& this.danmuAdapter.isPaused()) {
				this.startDanmuScroll();
			}
		}
	}

	/**
	 * Pauses only a prepared, running adapter, so repeated calls are harmless.
	 */
	protected void stopDanmuScroll() {
		if (this.danmuAdapter != null) {
			if (this.danmuAdapter.isPrepared()
					&& !this.danmuAdapter.isPaused()) {
				this.danmuAdapter.pause();
			}
		}
	}

	/**
	 * Resumes a prepared adapter whether or not it is paused.
	 */
	protected void startDanmuScroll() {
		if (this.danmuAdapter != null) {
			if (this.danmuAdapter.isPrepared()) {
				this.danmuAdapter.resume();
			}
		}
	}

	/**
	 * Both switches follow the adapter's shown state.
	 */
	protected void refreshPlayCheckState() {
		if (this.danmuAdapter != null) {
			if (this.danmuAdapter.isShown()) {
				this.danmuSwitch.setChecked(true);
				this.danmuSwitchLandscape.setChecked(true);
			} else {
				this.danmuSwitch.setChecked(false);
				this.danmuSwitchLandscape.setChecked(false);
			}
		}
	}

	/**
	 * 显示弹幕输入框
	 */
	protected boolean showBarrageInput() {
		if (this.barrageInputShown) {
			return false;
		} else {
			refreshPlayCheckState();
			barrageInputShown = true;
			return true;
		}
	}

	/**
	 * 隐藏弹幕输入框
	 */
	protected boolean hideBarrageInput() {
		if (this.barrageInputShown) {
			barrageInputShown = false;
			return true;
		} else {
			return false;
		}
	}

	protected void hideDanmuOpLayout(boolean anim) {
		danmuOpLayout.setVisibility(View.GONE);
	}

	private void nextPage() {
		this.scrollPage(1);
	}

	/**
	 * 描述：启动定时器
	 */
	private void startAutoTimer() {
		if (this.autoPlayTimer == null) {
			this.autoPlayTimer = new Timer();
		}

		if (this.autoPlayTask == null) {
			this.autoPlayTask = new TimerTask() {

				@Override
				public void run() {
					if (!autoPlayPaused) {
						sendPageMessage(0);
					}
				}
			};
		}

		if (this.autoPlayTimer != null && this.autoPlayTask != null) {
			this.autoPlayTimer.schedule(this.autoPlayTask, autoPlayDelay,
					autoPlayPeriod);
		}
		showAutoPlayState();
	}

	/**
	 * 描述：停止定时器
	 */
	private void stopAutoTimer() {
		// Both objects are cancelled and set to null, because a cancelled Timer cannot schedule
		// again; the next startAutoTimer builds fresh ones.
		if (this.autoPlayTimer != null) {
			this.autoPlayTimer.cancel();
			this.autoPlayTimer = null;
		}
		if (this.autoPlayTask != null) {
			this.autoPlayTask.cancel();
			this.autoPlayTask = null;
		}
		hideAutoPlayState();
	}

	/**
	 * 描述：发送消息到handler中
	 */
	public void sendPageMessage(int tp) {

		// Runs on the timer thread. It only posts the message type, so the page turn runs on the
		// handler's main-thread loop.
		if (this.autoPlayHandler != null) {
			Message msg = Message.obtain(this.autoPlayHandler, tp);
			this.autoPlayHandler.sendMessage(msg);
		}
	}

	/**
	 * Re-sorts a copy of the catalog and re-selects the current chapter 115 dp from the top.
	 * Descending mirrors the row. Example: 30 chapters and position 5 gives row 26, while
	 * ascending keeps row 5.
	 */
	public void sortChapterList() {

		List<CartoonBookChapterInfo> newList = new ArrayList<CartoonBookChapterInfo>();
		newList.addAll(this.chapterList);
		int curPos = getChapterPosition(this.chapterId);
		if (this.chapterSortDescending) {
			Collections.sort(newList, new ChapterIndexDescComparator());
			this.chapterSortImage
					.setImageResource(R.drawable.icon_read_unorder);
			this.chapterSortText.setText("倒序");
			curPos = newList.size() - curPos + 1;
		} else {
			Collections.sort(newList, new ChapterIndexAscComparator());
			this.chapterSortImage.setImageResource(R.drawable.icon_read_order);
			this.chapterSortText.setText("正序");
		}

		this.chapterAdapter.setChapters(newList);
		this.chapterAdapter.notifyDataSetChanged();
		this.barrageList.setSelectionFromTop(curPos, (int) DensityUtils.dpToPx(this,
				this.scrollOffsetDp));
	}

	private void toggleChapterPopup() {
		if (!getSlidingMenu().isMenuShowing()) {
			getSlidingMenu().showMenu();
		} else {
			hideChapterPopup();
		}
	}

	private void hideChapterPopup() {
		getSlidingMenu().showContent();
	}

	/**
	 * 描述：弹出选择列表的Popup
	 */
	public void showChapterPopup() {
		// The catalog is built once, on the first showControls; later calls only refresh the
		// chapter count line.
		if (this.chapterAdapter == null) {
			this.headerView = this.findViewById(R.id.pop_layout);
			this.headerView.getBackground().mutate().setAlpha(216);
			this.barrageList = (ListView) this.headerView
					.findViewById(R.id.chapterListItem);
			this.chapterInfoText = (TextView) this.headerView
					.findViewById(R.id.chapterInfoTxt);
			String chaptertInfo = "当前共有" + chapterList.size() + "章";
			this.chapterInfoText.setText(chaptertInfo);
			this.chapterSortImage = (ImageView) this.headerView
					.findViewById(R.id.chapterSortImg);
			this.chapterSortText = (TextView) this.headerView
					.findViewById(R.id.chapterSortTxt);
			this.chapterSortImage.setImageResource(R.drawable.icon_read_unorder);
			this.chapterSortText.setText("倒序");
			this.chapterSortDescending = true;
			List<CartoonBookChapterInfo> newList = new ArrayList<CartoonBookChapterInfo>();
			newList.addAll(this.chapterList);
			this.chapterAdapter = new ChapterAdapter(appContext, newList,
					this.bookId, this.chapterId);
			this.barrageList.setAdapter(this.chapterAdapter);
			// Every adapter change returns flyState to Fly_Idle, including the notify that follows
			// a chapter pick.
			this.chapterAdapter.registerDataSetObserver(new DataSetObserver() {

				@Override
				public void onChanged() {
					super.onChanged();
					switch (flyState) {
					default:
						flyState = FlyState.Fly_Idle;
					}
				}
			});

			this.chapterSortLayout = (RelativeLayout) this.headerView
					.findViewById(R.id.chapterSortLayout);
			this.chapterSortLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					chapterSortDescending = !chapterSortDescending;
					sortChapterList();
				}
			});

			this.headerView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int left = headerView.findViewById(R.id.pop_layout)
							.getLeft();
					int x = (int) event.getX();

					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						// 点击列表左侧空白处时收起目录
						if (x < left) {
							hideChapterPopup();
						}
						break;
					}
					return false;
				}
			});
			this.barrageList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Picking another chapter shows the loading dialog, sets
							// chapterLoadState to 1, loads it from the network or from downloads,
							// and resets the page indexes to 0. Not downloaded and offline starts
							// no load.
							showLoading();
							CartoonBookChapterInfo selectedItem = (CartoonBookChapterInfo) barrageList
									.getAdapter().getItem(position);
							if (null == selectedItem) {
								hideChapterPopup();
								Log.d("Item", "Error  get Error");
							} else {
								int itemChapterId = selectedItem.getCid();
								if (itemChapterId == chapterId) {
									hideChapterPopup();

								} else {
									int pos = findChapterIndex(itemChapterId);
									int status = CartoonHelper
											.getDownloadStatusText(bookId,
													itemChapterId,
													ImagePagerActivity.this);
									chapterLoadState = 1;
									if (status == 0
											|| status == R.string.DOWN_LOADING) {
										if (appContext.isNetworkConnected()) {
											chapterLoader.startLoad(bookId,
													itemChapterId, pos + 1, 1,
													true, true);
										}
										loadingDialog.setIsfromdown(false);
									} else if (status == R.string.Have_down_loaded) {
										chapterLoader.loadChapterImages(bookId,
												itemChapterId, pos + 1, 1,
												true, true);
										loadingDialog.setIsfromdown(true);
									}
									currentIndex = 0;
									currentImageIndex = 0;
									flyState = FlyState.Fly_Close;
									hideControls();
									resetChapterView();
									chapterAdapter.notifyDataSetChanged();
									chapterId = itemChapterId;

								}
							}
						}
					});
		} else {
			String chaptertInfo = "当前共有" + chapterList.size() + "章";
			this.chapterInfoText.setText(chaptertInfo);
		}

	}

	/**
	 * Example: page 7 of 20 shows "7/20" and stores 7 in currentImageIndex.
	 */
	public void updatePageIndex(int page, int total) {
		this.currentImageIndex = page;
		this.pageNumberText.setText(page + "/" + total);
		updatePageEndHint();
	}

	/**
	 * Pager mode only: the last page starts the hint's slide-in, and other pages slide it out if
	 * it is visible. Scroll mode hides it outright. Nothing happens before a page is loaded.
	 */
	private void updatePageEndHint() {
		if (null != this.currentImage) {
			if (this.readMode == 0) {
				this.endHintText.clearAnimation();
				if (this.currentImage.getPage() == this.currentImage.getTotal()) {
					this.endHintText.startAnimation(this.commentInAnim);
					isHintShown = true;
				} else {
					if (this.endHintText.getVisibility() == View.VISIBLE) {
						this.endHintText.startAnimation(this.commentOutAnim);
					}
					isHintShown = false;
				}
			} else {
				if (this.endHintText.getVisibility() == View.VISIBLE) {
					this.endHintText.setVisibility(View.GONE);
				}
				isHintShown = false;
			}
		}
	}

	private void saveReadModeType(int mode) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt("readmode_type", mode);
		editor.commit();
	}

	/**
	 * mode is used only for saving; the layout follows the readMode field, which callers set
	 * first. The list selects currentIndex + 1.
	 */
	public void applyReadMode(int mode, boolean isSaveType) {
		if (isSaveType) {
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putInt(this.readModeKey, mode);
			editor.commit();
		}
		if (this.readMode == 0) {
			verticalModeText.setTextColor(getResources().getColor(
					R.color.text_normal_color));
			horizontalModeText.setTextColor(getResources().getColor(
					R.color.ks_yellow));
			normalReadLayout.setVisibility(View.VISIBLE);
			bottomBarView.setVisibility(View.GONE);
			this.pagerAdapter.notifyDataSetChanged();
			imagePager.setCurrentItem(this.currentIndex);
		} else if (this.readMode == 1) {
			verticalModeText.setTextColor(getResources().getColor(
					R.color.ks_yellow));
			horizontalModeText.setTextColor(getResources().getColor(
					R.color.text_normal_color));
			bottomBarView.setVisibility(View.VISIBLE);
			normalReadLayout.setVisibility(View.GONE);
			chapterListView.setSelection(this.currentIndex + 1);
		}
	}

	/**
	 * Tracks orientation in chapterPage (2 landscape, 1 portrait) and passes it to both adapters.
	 * On an actual switch, the guide image for the new orientation and reading mode is shown while
	 * the stored count is below 2. Example: count 0 shows it and stores 1, count 1 shows it and
	 * stores 2, and after that it is not shown. The catalog width also changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横竖屏切换
			if (this.chapterPage == 2) {

			} else {
				ViewGroup group = (ViewGroup) findViewById(R.id.ac_image_page_id);
				if (this.readMode == 0) {
					Bitmap bitmap = BitmapSaver.readBitmap(this,
							R.drawable.landscape);
					backgroundImage.setImageBitmap(bitmap);
				} else if (this.readMode == 1) {
					Bitmap bitmap = BitmapSaver.readBitmap(this,
							R.drawable.landscape02);
					backgroundImage.setImageBitmap(bitmap);
				}
				if (inputMode >= 2) {

				} else {
					group.removeView(backgroundImage);
					group.addView(backgroundImage,
							new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT));
					inputMode++;
					this.appContext.setOrientationCount(inputMode);
				}
				this.showPanel(false);
				updateMenuOffset(false);

			}

			this.chapterPage = 2;
		} else {
			if (this.chapterPage == 1) {

			} else {
				ViewGroup group = (ViewGroup) findViewById(R.id.ac_image_page_id);
				if (this.readMode == 0) {
					Bitmap bitmap = BitmapSaver.readBitmap(this,
							R.drawable.portrait);
					backgroundImage.setImageBitmap(bitmap);
				} else if (this.readMode == 1) {
					Bitmap bitmap = BitmapSaver.readBitmap(this,
							R.drawable.portrait02);
					backgroundImage.setImageBitmap(bitmap);
				}
				if (inputMode >= 2) {

				} else {
					group.removeView(backgroundImage);
					group.addView(backgroundImage,
							new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT));
					inputMode++;
					this.appContext.setOrientationCount(inputMode);
				}

				this.showPanel(true);
				updateMenuOffset(true);
			}

			this.chapterPage = 1;
		}

		this.pagerAdapter.setDisplayMode(this.chapterPage);
		this.listAdapter.setDisplayMode(this.chapterPage);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * false only stops running animations; hiding is left to the hide animations' end callbacks.
	 */
	private void setBottomBarVisible(boolean isShow) {
		this.topMenu.clearAnimation();
		this.bottomBarPortrait.clearAnimation();
		if (isShow) {
			this.topMenu.setVisibility(View.VISIBLE);
			// chapterPage 1 (portrait) uses bottomBarPortrait, landscape uses bottomBarLandscape.
			if (this.chapterPage == 1) {
				this.bottomBarPortrait.setVisibility(View.VISIBLE);
			} else {
				this.bottomBarLandscape.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Opening the controls pauses auto page turning and barrage scrolling, builds or refreshes the
	 * catalog, and hides the barrage input, colour palette and end hint.
	 */
	private void showControls() {
		this.progressLayout.setVisibility(View.INVISIBLE);
		// The back and menu keys check controlsShown.
		controlsShown = true;
		autoPlayPaused = true;
		setBottomBarVisible(true);
		this.topMenu.startAnimation(this.topMenuShowAnim);
		if (this.chapterPage == 1) {
			this.bottomBarPortrait.startAnimation(this.bottomBarShowAnim);
		} else {
			this.bottomBarLandscape.startAnimation(this.bottomBarShowAnim);
		}
		hideBarrageInput();
		hideDanmuOpLayout(true);
		showEditPanel(false);
		showChapterPopup();
		stopDanmuScroll();
		if (this.endHintText.getVisibility() == View.VISIBLE) {
			this.endHintText.startAnimation(this.commentOutAnim);
			isHintShown = false;
		}
	}

	private void hideControls() {
		hideControlsAnimated(true);
	}

	/**
	 * The page indicator's visibility marks the controls as closed, so repeated calls do nothing.
	 * doTapPlay false leaves barrage scrolling paused.
	 */
	private void hideControlsAnimated(boolean doTapPlay) {
		if (this.progressLayout.getVisibility() != View.VISIBLE) {
			this.progressLayout.setVisibility(View.VISIBLE);
			controlsShown = false;
			autoPlayPaused = false;
			setBottomBarVisible(false);
			this.topMenu.startAnimation(this.topMenuHideAnim);
			if (this.chapterPage == 1) {
				if (this.bottomBarPortrait.getVisibility() == View.VISIBLE) {
					this.bottomBarPortrait.startAnimation(bottomBarHideAnim);
				}
			} else {
				if (this.bottomBarLandscape.getVisibility() == View.VISIBLE) {
					this.bottomBarLandscape.startAnimation(this.bottomBarHideAnim);
				}
			}
			if (this.bottomLayout2.getVisibility() == View.VISIBLE) {
				this.bottomLayout2.startAnimation(this.panelHideAnim);
			}
			hideDanmuOpLayout(false);
			hideChapterPopup();
			if (doTapPlay) {
				startDanmuScroll();
			}
			this.updatePageEndHint();
		}
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		this.barrageInput.clearFocus();
		imm.hideSoftInputFromWindow(this.barrageInput.getWindowToken(), 0);
		this.danmaEditLandscape.clearFocus();
		imm.hideSoftInputFromWindow(this.danmaEditLandscape.getWindowToken(), 0);
	}

	/**
	 * Back closes the controls first, then editing, and only then saves and leaves; an uncollected
	 * book may get the collect prompt. Volume keys turn pages in pager mode when that setting is
	 * on. Menu toggles the controls.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.println(keyCode);

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.controlsShown) {
				this.hideControls();
				return false;
			}
			if (this.isEditing) {
				this.hideInputAndClear(true, false);
				return false;
			}
			if (this.loadingDialog != null) {
				if (this.loadingDialog.isShowing()) {
					this.loadingDialog.dismiss();
				}
			}
			this.releaseAndSave();
			if (!this.collectCheckBox.isChecked()) {
				checkReadRecord();
			}
			return super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (this.appContext.isSaveValuePage()) {
				this.getRequestedOrientation();
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
						&& this.readMode == 0) {
					scrollPage(-1);
					Log.d("image", "onKeyDown:up");
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
						&& this.readMode == 0) {
					scrollPage(1);
					Log.d("image", "onKeyDown:down");
					return true;
				}
			}
			return super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (this.controlsShown) {
				this.hideControls();
				return true;
			}
			this.showControls();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Without a stored level, the system brightness minus BRIGHTNESS_MIN becomes the level.
	 * Example: system 8 gives -2, stored as 0 while lightLevel is left unchanged; system 130 gives
	 * 120 for both.
	 */
	private void initPendingPosition() {
		int sysValue = BrightnessHelper.peekInstance().getSystemBrightness()
				- BRIGHTNESS_MIN;

		if (this.pendingIndex < 0) {
			if (sysValue < 0) {
				pendingIndex = 0;
			} else {
				this.lightLevel = pendingIndex = sysValue;
			}
		}
	}

	protected void applyPendingPosition() {
		if (this.pendingIndex > -1) {
			// BRIGHTNESS_MIN is added back, so level 0 sets window brightness 10.
			BrightnessHelper.peekInstance().setWindowBrightness(this,
					pendingIndex + BRIGHTNESS_MIN);
		}
	}

	/**
	 * A null event comes from the keyboard's action button and sends at once; Enter sends only on
	 * key-up, so one press sends once. It always reports the action handled.
	 */
	@Override
	public boolean onEditorAction(TextView arg0, int arg1, KeyEvent action) {
		if (action != null) {
			if (action.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				if (action.getAction() == KeyEvent.ACTION_UP) {
					this.submitDanmu();
				}
			}
		} else {
			this.submitDanmu();
		}
		return true;
	}

	protected void toggleCollection() {
		final int userId = appContext.getUserId();
		// chapterPage decides which checkbox holds the current collect state: collectCheckBox on
		// page 1, collectCheckBoxBottom otherwise. Both checkboxes and both labels are then set
		// together.
		if (chapterPage == 1) {
			if (!collectCheckBox.isChecked()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("漫画阅读页_点击收藏", "漫画阅读页_点击收藏");
				EventTracker.trackEvent(this, map,
						"event_cartoon_details_collection_pv",
						"event_cartoon_details_collection_uv",
						216);
				addToCollection(userId);
			} else {
				if (appContext.isUserLogged()) {
					CollectManager.removeCollect(appContext, bookId, userId,
							new CollectManager.CollectRemoveTask.RemoveCallback() {
								@Override
								public void onRemoveSuccess(int requestCode,
										int responseCode) {
									CollectManager.deleteLocalCollect(
											appContext, bookId, userId, true);
									collectText.setText("收藏");
									collectTextBottom.setText("收藏");
									collectCheckBox.setChecked(false);
									collectCheckBoxBottom.setChecked(false);
								}

								@Override
								public void onRemoveFailure(int requestCode,
										int responseCode) {

								}
							});
				} else {
					CollectManager.deleteLocalCollect(appContext, bookId, 0,
							true);
					collectText.setText("收藏");
					collectTextBottom.setText("收藏");
					collectCheckBox.setChecked(false);
					collectCheckBoxBottom.setChecked(false);
				}
			}
		} else {
			if (!collectCheckBoxBottom.isChecked()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("漫画阅读页_点击收藏", "漫画阅读页_点击收藏");
				EventTracker.trackEvent(this, map,
						"event_cartoon_details_collection_pv",
						"event_cartoon_details_collection_uv",
						216);
				addToCollection(userId);
			} else {
				if (appContext.isUserLogged()) {
					CollectManager.removeCollect(appContext, bookId, userId,
							new CollectManager.CollectRemoveTask.RemoveCallback() {
								@Override
								public void onRemoveSuccess(int requestCode,
										int responseCode) {
									CollectManager.deleteLocalCollect(
											appContext, bookId, userId, true);
									collectText.setText("收藏");
									collectTextBottom.setText("收藏");
									collectCheckBox.setChecked(false);
									collectCheckBoxBottom.setChecked(false);
								}

								@Override
								public void onRemoveFailure(int requestCode,
										int responseCode) {

								}
							});
				} else {
					CollectManager.deleteLocalCollect(appContext, bookId, 0,
							true);
					collectText.setText("收藏");
					collectTextBottom.setText("收藏");
					collectCheckBoxBottom.setChecked(false);
					collectCheckBox.setChecked(false);
				}
			}
		}
	}

	/**
	 * Logged in: the server add runs first, and the local copy, prompt dismissal and checkboxes
	 * follow in its success callback. Guests are added locally only. The push permission check
	 * runs at once, before any server reply.
	 */
	private void addToCollection(final int userId) {
		final CollectBook collectBook = new CollectBook();
		collectBook.setBookId(bookId);
		collectBook.setBookName(bookName);
		collectBook.setBookDesc(bookDesc);
		collectBook.setSource(userId);

		if (appContext.isUserLogged()) {
			CollectManager.addCollect(this, collectBook, userId,
					new CollectManager.CollectAddTask.AddCallback() {
						@Override
						public void onAddSuccess(int requestCode,
								int responseCode) {
							CollectManager.tryAddLocal(appContext,
									collectBook, responseCode, true);
							if (collectDialog != null
									&& collectDialog.isShowing()) {
								collectDialog.dismiss();
							}
							collectCheckBox.setChecked(true);
							collectCheckBoxBottom.setChecked(true);
							collectText.setText("已收藏");
							collectTextBottom.setText("已收藏");
						}

						@Override
						public void onAddFailure(int requestCode,
								int responseCode) {

						}
					});
		} else {
			boolean success = CollectManager.tryAddLocal(appContext,
					collectBook, 0, true);
			if (success) {
				try {
					if (collectDialog != null && collectDialog.isShowing()) {
						collectDialog.dismiss();
					}
				} catch (Exception ex) {

				}
				collectText.setText("已收藏");
				collectTextBottom.setText("已收藏");
				collectCheckBox.setChecked(true);
				collectCheckBoxBottom.setChecked(true);
			}
		}
		CartoonHelper.checkPushNotify(appContext, confirmDialog);
	}

	/**
	 * Both checkboxes and labels follow the collected result; book id -1 skips the check.
	 */
	protected void loadCollectState(int bookId) {
		if (bookId != -1) {
			AppContext appContext = AppUtils.getAppContext(this);
			CollectManager.checkCollected(appContext, appContext.getUserId(),
					bookId, new RequestTask.ResultCallback2() {
						@Override
						public void onResult(Object obj,
								Map<String, Object> params,
								Map<String, File> files) {
							boolean collected = (Boolean) obj;
							collectCheckBox.setChecked(collected);
							collectCheckBoxBottom.setChecked(collected);
							if (collected) {
								collectText.setText("已收藏");
								collectTextBottom.setText("已收藏");
								collectCheckBox.setChecked(true);
								collectCheckBoxBottom.setChecked(true);
							} else {
								collectText.setText("收藏");
								collectTextBottom.setText("收藏");
								collectCheckBox.setChecked(false);
								collectCheckBoxBottom.setChecked(false);
							}
						}

						@Override
						public void onResponse(cn.qualelor.cartoon.api2.RequestError requestError,
								Map<String, Object> params,
								Map<String, File> files) {

						}

						@Override
						public void onError(ApiException ex,
								Map<String, Object> params,
								Map<String, File> files) {

						}

						@Override
						public void onFinished() {

						}
					});
		}
	}

	/**
	 * Logged-in users only: reports reading this book with logTag as "ui". A get_score reply
	 * stores its time, shows the reward and saves the score task.
	 */
	public void fetchScore() {
		if (appContext.isUserLogged()) {
			final int userid = appContext.getUserId();

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ui_id", DEFAULT_ZERO);
			params.put("ui", logTag);
			params.put("bid", bookId);
			params.put("userid", userid);
			String sign = QuickAsy.getSign(params);
			params.put("sign", sign);

			RequestBuilder builder = new RequestBuilder(this);
			builder.setPost(true);
			builder.setUrl(ApiUrls.READ_SCORE);
			builder.setParams(params);
			RequestCallback callback = new RequestCallback() {

				@Override
				public void onStart(com.netlib.http.core.RequestError error) {
				}

				@Override
				public void onFailure(HttpResponse response,
						com.netlib.http.core.RequestError error) {
				}

				@Override
				public void onError(HttpResponse response,
						com.netlib.http.core.RequestError error) {
				}

				@Override
				protected HttpResponse parseResponse(String s, HttpResponse response)
						throws Exception {
					Logger.debug("s-------", s);
					JSONObject object = new JSONObject(s);

					if (object.has("data")) {
						String data = object.getString("data");
						JSONObject dataObject = new JSONObject(data);
						if (dataObject.has("get_score")) {
							String score = dataObject.getString("get_score");
							GetScoreInfo scoreInfo = new Gson().fromJson(
									score, GetScoreInfo.class);
							if (scoreInfo != null) {
								appContext.getScoreTask().setTime(
										scoreInfo.getTime());
								AppUtils.showScoreReward(scoreInfo,
										DEFAULT_ZERO, ImagePagerActivity.this);
								appContext.saveScoreTask();
							}
						}
					}

					return null;
				}

				@Override
				public void onFinish(boolean b, com.netlib.http.core.RequestError error) {

				}

				@Override
				public void onSuccess(Object o, com.netlib.http.core.RequestError error) {
				}
			};
			if (requestQueue == null) {
				requestQueue = new RequestQueue(this);
			}
			requestQueue.add(builder, callback);
		}
	}

	private void fetchDanmaCount() {
		final int userId = appContext.getUserId();
		CollectCountTask collectCountTask = new CollectCountTask(appContext,
				bookId, userId, DEFAULT_ZERO);
		collectCountTask.start();
	}

	/**
	 * Exit prompt thresholds come from the "READ_CHAPTER" preferences, defaulting to 10 and 3.
	 * Example: 12 read chapters try the ten-chapter prompt, 5 the three-chapter prompt, and 2
	 * simply finish. A null list saves a first record and does not finish.
	 */
	private void checkReadRecord() {
		final SharedPreferences preferences = getSharedPreferences("READ_CHAPTER", Context.MODE_PRIVATE);
		final int chapterPageNum = preferences.getInt("read_chapter_b", 10);
		final int pageNum = preferences.getInt("read_chapter_a", 3);
		ArrayList<CartoonBookReadStateInfo> readStateList = appContext
				.getApiClient().getReadStateList(bookId);

		if (readStateList != null) {
			int size = readStateList.size();
			if (size >= chapterPageNum) {
				showCollectPopupTen(size);
			} else if (readStateList.size() >= pageNum) {
				showCollectPopupThree(size);
			} else {
				finish();
			}
		} else {
			saveReadRecord(1, 0, 0);
		}
	}

	/**
	 * 显示阅读10话收藏弹窗，isshown10==0才显示
	 * 
	 * @param readedNumber
	 */
	private void showCollectPopupTen(int readedNumber) {
		ReadedChapterRecordBean readedChapterRecordBean = appContext
				.getApiClient().getReadedChapterRecord(bookId);
		if (readedChapterRecordBean != null) {
			int isshown3 = readedChapterRecordBean.getIsshown3();
			int isshown10 = readedChapterRecordBean.getIsshown10();
			// The shown flag is written before the dialog appears, so each prompt is offered once
			// per book; a dialog already showing is left as is.
			if (isshown10 == 0) {
				saveReadRecord(readedNumber, isshown3, 1);
				if (collectDialog != null && !collectDialog.isShowing()) {
					MobclickAgent.onEvent(this, "event_collect_popup_10");
					EventTracker.trackEvent(this, "event_collect_popup_10", 0,
							null);
					collectDialog.show();
				}
			} else {
				finish();
			}
		} else {
			saveReadRecord(readedNumber, 0, 1);
			if (collectDialog != null && !collectDialog.isShowing()) {
				MobclickAgent.onEvent(this, "event_collect_popup_10");
				EventTracker.trackEvent(this, "event_collect_popup_10", 0, null);
				collectDialog.show();
			}
		}
	}

	/**
	 * 显示阅读3话收藏弹窗，isshown3==0才显示
	 * 
	 * @param readedNumber
	 */
	private void showCollectPopupThree(int readedNumber) {
		ReadedChapterRecordBean readedChapterRecordBean = appContext
				.getApiClient().getReadedChapterRecord(bookId);
		if (readedChapterRecordBean != null) {
			int isshown3 = readedChapterRecordBean.getIsshown3();
			int isshown10 = readedChapterRecordBean.getIsshown10();
			// Same rule for the three-chapter prompt, keeping whatever isshown10 was stored.
			if (isshown3 == 0) {
				saveReadRecord(readedNumber, 1, isshown10);
				if (collectDialog != null && !collectDialog.isShowing()) {
					MobclickAgent.onEvent(this, "event_collect_popup_3");
					EventTracker.trackEvent(this, "event_collect_popup_3", 0,
							null);
					collectDialog.show();
				}
			} else {
				finish();
			}
		} else {
			saveReadRecord(readedNumber, 1, 0);
			if (collectDialog != null && !collectDialog.isShowing()) {
				MobclickAgent.onEvent(this, "event_collect_popup_3");
				EventTracker.trackEvent(this, "event_collect_popup_3", 0, null);
				collectDialog.show();
			}
		}
	}

	/**
	 * Stores the prompt flags and read count for this book and device in the local record.
	 */
	private void saveReadRecord(int readedbumber, int isshown3, int isshown10) {
		ReadedChapterRecordBean readedChapterRecordBean = new ReadedChapterRecordBean();
		readedChapterRecordBean.setIsshown3(isshown3);
		readedChapterRecordBean.setIsshown10(isshown10);
		readedChapterRecordBean.setReadedbumber(readedbumber);
		readedChapterRecordBean.setBookid(bookId);
		readedChapterRecordBean.setDevicenumber(appContext.getAppDeviceId());
		appContext.getApiClient().saveReadedChapterRecord(
				readedChapterRecordBean);
	}

	// Finds the page to resume from in the current chapter, from the local reading state, before
	// the chapter's images answer; online it then fetches the book's detail
	private void loadReadProgress() {
		try {
			CartoonBookReadStateInfo readStateInfo = appContext
					.getApiClient().getReadState(appContext.getUserId(),
							bookId);
			// The resume page is taken only when the stored chapter is the one opening. Example:
			// chapter page 0 resumes at 0; any failure while reading the state is swallowed.
			if (readStateInfo != null && readStateInfo.getCid() > 0) {
				int cid = readStateInfo.getCid();
				if (cid == chapterId) {
					int progress = readStateInfo.getChapterpage();
					if (progress >= 1) {
						currentImageIndex = progress - 1;
					} else {
						currentImageIndex = 0;
					}
				} else {
					currentImageIndex = 0;
				}
			} else {
				currentImageIndex = 0;
			}
		} catch (Exception ex) {

		}
		if (appContext.isNetworkConnected()) {
			String url = ApiUrls.BOOK_DETAIL;
			HttpClient.get().url(url)
					.addParam("bookid", String.valueOf(bookId))
					.addParam("userid", String.valueOf(appContext.getUserId()))
					.sign(true, null).build().execute(new ResultCallback2() {
						@Override
						public void onResponse(Object result, int id) {
							String response = (String) result;
							handleResponse(response, id);
						}

						@Override
						public void onError(Call call, Exception e, int id) {

						}

						public void handleResponse(String response, int i) {
							if (response != null) {
								BaseBean baseBean = GsonUtils
										.fromJsonToBean(response,
												CartoonBookDetailInfo.class);
								// Only a code 0 reply replaces bookDetail with the server copy.
								if (baseBean != null
										&& baseBean.getCode() == 0) {
									bookDetail = (CartoonBookDetailInfo) baseBean
											.getData();
								}
							}
						}
					});
		}
	}

	private void loadHistory() {
		// Online, logged-in and free pages only. When the history post returns data, the reading
		// position is saved.
		if (appContext.isNetworkConnected() && !historyLoaded) {
			if (appContext.getUserId() > DEFAULT_ZERO) {
				HttpClient.post().url(ApiUrls.READ_HISTORY)
						.addParam("userid", String.valueOf(appContext.getUserId()))
						.addParam("bid", String.valueOf(bookId))
						.addParam("cid", String.valueOf(chapterId))
						.sign(true, "history").build().execute(new ResultCallback2() {
							@Override
							public void onResponse(Object result, int id) {
								String response = (String) result;
								handleResponse(response, id);
							}

							@Override
							public void onError(Call call, Exception e, int id) {

							}

							public void handleResponse(String response, int i) {
								if (response != null) {
									BaseBean baseBean = GsonUtils
											.fromJsonToBean(response, null);
									if (baseBean != null
											&& baseBean.getCode() == 0) {
										if (baseBean.getData() != null) {
											saveReadingRecord();
										}
									}
								}
							}
						});
			}
		}
	}

	/**
	 * Main-thread event handler. Code 5 shows "this page has N barrages" on both orientation
	 * labels. Code 7, which postRefreshMessage sends after an unlock or purchase, sets canFinish
	 * so the next resume may reload. Errors are swallowed.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void changeNum(EventBusMessage message) {
		try {
			if (message != null) {
				switch (message.getCode()) {
				case 5:
					if (message.getData() != null) {
						String text = String.format("本页%s弹幕", message.getData());
						if (danmaCountText.getVisibility() == View.GONE) {
							danmaCountText.setVisibility(View.VISIBLE);
						}
						if (danmaCountTextBottom.getVisibility() == View.GONE) {
							danmaCountTextBottom.setVisibility(View.VISIBLE);
						}
						danmaCountTextBottom.setText(text);
						danmaCountText.setText(text);
					}
					break;
				case 7:
					canFinish = true;
					break;
				default:
					break;
				}
			}
		} catch (Exception ex) {

		}
	}

	private void postRefreshMessage() {
		// This activity is itself subscribed, so the message also reaches its own changeNum.
		EventBusMessage<String> message = new EventBusMessage<String>();
		message.setCode(7);
		EventBus.getDefault().post(message);
	}

	/** 目录侧栏: 载入章节列表(侧栏里的目录在 showChapterPopup 时按它建) */
	private void setupMenu() {
		loadChapters();
	}

	/** 没带书籍详情进来时先按传入的书名、封面、作者拼一份; 联网时 loadReadProgress 会换成服务器的详情 */
	private void loadBookDetail() {
		bookDetail = new CartoonBookDetailInfo();
		bookDetail.setBookid(bookId);
		bookDetail.setTitle(bookName);
		bookDetail.setThumb(bookDesc);
		bookDetail.setAuthor(authorName);
	}

	/** 离开阅读页前: 停掉自动翻页, 记下阅读进度 */
	private void clearPendingState() {
		stopAutoTimer();
		releaseAndSave();
	}

	private void showAutoPlayState() {
		// showAutoPlayState and hideAutoPlayState only record whether the timer has been started.
		autoPlaying = true;
	}

	private void hideAutoPlayState() {
		autoPlaying = false;
	}

	/** 换章时收起上一话的"本章完"提示 */
	private void resetChapterView() {
		isHintShown = false;
		endHintText.clearAnimation();
		endHintText.setVisibility(View.GONE);
	}

	/** 弹幕颜色面板只在编辑弹幕时显示 */
	private void showEditPanel(boolean show) {
		colorLayout.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
