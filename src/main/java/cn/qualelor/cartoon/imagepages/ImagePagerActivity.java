package cn.qualelor.cartoon.imagepages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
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

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ChapterListAdapter;
import cn.qualelor.cartoon.adapter.DanmuAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.ImageDanmuBean;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.bean.ShareRuleInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.data.DataHelper;
import cn.qualelor.cartoon.dialog.BuyDialog;
import cn.qualelor.cartoon.dialog.CoinDialog;
import cn.qualelor.cartoon.dialog.CollectRemindDialog;
import cn.qualelor.cartoon.dialog.FontDialog;
import cn.qualelor.cartoon.dialog.PayLockDialog;
import cn.qualelor.cartoon.dialog.PushPermissionDialog;
import cn.qualelor.cartoon.dialog.ScreenShotDialog;
import cn.qualelor.cartoon.download.DownloadHelper;
import cn.qualelor.cartoon.request.ShareUrlRequest;
import cn.qualelor.cartoon.service.DownloadReceiver;
import cn.qualelor.cartoon.util.BookDataHelper;
import cn.qualelor.cartoon.util.ChapterInfoHelper;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.widget.AutoListView;
import cn.qualelor.cartoon.widget.LoadingAnimDialog;
import cn.qualelor.cartoon.widget.ShareDialog;

import com.netlib.http.core.RequestQueue;
import com.viewpagerindicator.TouchViewPager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reader screen for a comic chapter. It watches its own barrage input, layout passes of the
 * content view (to detect the soft keyboard) and editor actions.
 */
public class ImagePagerActivity extends com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity implements TextWatcher,
		ViewTreeObserver.OnGlobalLayoutListener, TextView.OnEditorActionListener
{

	private class BarrageClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			HashMap<String,String> eventMap = new HashMap<>();
			eventMap.put("漫画阅读页_弹幕按钮", "漫画阅读页_弹幕按钮");
			EventTracker.trackEvent(ImagePagerActivity.this,eventMap,"event_cartoon_details_barrage_pv",
						   "event_cartoon_details_barrage_uv",222);
			// Each tap is recorded before the panel toggles. barrageShown decides whether the
			// input opens or closes.
			if(barrageShown) {
				hideBarrageInput();
			} else{
				showBarrageInput();
			}
		}
	}

	enum FlyState {
        Fly_Idle, Fly_Open, Fly_Close
    }

	private static final int FLAG_ONE = 1;
	private static final int NO_PAGE = -1;
	private static final int DEFAULT_ZERO = 0;
	/**
	 * Static flags are shared by all instances and outlive any single activity.
	 */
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
	private static boolean isAutoPlaying;
	private static final int STATE_HIDDEN = 0;
	EditText barrageInput;
	EditText danmaEditLandscape;
	TextView pageCountView;
	LinearLayout bottomLayout2;
	LinearLayout bottomLayout;
	LinearLayout barrageInputLayout;
	BookImageInfo currentImage;
	View contentView;
	int lastIndex;
	protected String bookName;
	protected String bookThumb;
	protected String authorName;
	protected boolean isFromDown;
	AutoPlayController autoPlayController;
	DownloadRecordWriter cacheManager;
	String imagesJson;
	protected com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
	ArrayList<ImageDanmuBean>  danmuList;
	DanmuAdapter danmuAdapter;
	PayDialogBean payBean;
	boolean autoPay;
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
	protected LinearLayout bottomBarContainer;
	protected String[] pageNames;
	TextView collectText;
	TextView collectTextBottom;
	TextView dayNightView;
	TextView readProgressText;
	PushPermissionDialog confirmDialog;
	private RelativeLayout brightnessBar;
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
	private ChapterInfoHelper chapterInfoHelper;
	private int scrollOffset;
	private BookDataHelper bookDataHelper;
	private DownloadHelper downloadHelper;
	private DownloadReceiver downloadReceiver;
	private long lastClickTime;
	private DataHelper dataHelper;
	private ScreenShotDialog bottomDialog;
	private int lightLevel;
	private String bookKey;
	private String cacheKey;
	private View backLayout;
	private LinearLayout barrageLayout;
	private RelativeLayout commentListRoot;
	private LinearLayout bottomBarPortrait;
	private ImageView screenshotView;
	private RelativeLayout imagePagerRoot;
	private RelativeLayout barragePanel;
	private Animation barrageShowAnim;
	private Animation noteShowAnim;
	private Animation barrageHideAnim;
	private Animation noteHideAnim;
	private Animation panelShowAnim;
	private Animation panelHideAnim;
	private Animation commentInAnim;
	private Animation commentOutAnim;
	private AppContext appContext;
	private TextView commentBadge;
	private TextView longitudeTextView;
	private TextView landscapeModeText;
	private TextView autoPlayTextView;
	private TextView horizontalModeText;
	private int autoSpeedLevel;
	private BuyDialog menuDialog;
	private CoinDialog goodsPayDialog;
	private FontDialog fontDialog;
	private PayLockDialog coinPayDialog;
	private CartoonBookDetailInfo bookDetail;
	private int chapterLoadState;
	private int chapterCount;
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
	private CheckBox autoPlayCheck;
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
	TextView chapterNameView;
	Button sendButton;
	RadioButton bottomMenu;
	RadioButton danmuSwitch;
	TextView qualityText;
	TextView lightText;
	RadioGroup modeGroup;
	RadioButton modeButton;
	RadioButton modeRadioSecond;
	RadioButton modeRadioThird;
	boolean barrageShown;
	int chapterIndex;
	int imageIndex;
	private int scrollOffsetDp = 115;
	private List<BookImageInfo> imageList = new ArrayList<BookImageInfo>();
	private int readMode = MODE_LONGITUDINAL;
	private int loadDirection = 1;
	/**
	 * -1 marks ids that are not yet known.
	 */
	int currentChapterId = -1;
	private int pageStep = 1;
	int autoSpeed =15;
	int chapterPage = 1;
	int inputMode =0;
	long delayMillis = 100;
	boolean isLoading=false;
	boolean isEditing = false;
	private int currentIndex =0;
	int pageOffset =0;
	int bookId =-1;
	int chapterId=-1;
	int chapterSortIndex = -1;
	private boolean historyLoaded = true;
	ArrayList<CartoonBookChapterInfo> chapterList = null;
	LoadingAnimDialog loadingDialog = null;
	private boolean canFinish =true;
	private boolean isSwitching = false;
	/**
	 * Every reader starts in Fly_Idle.
	 */
	FlyState flyState = FlyState.Fly_Idle;
	protected String logTag = TAG;
	/**
	 * pageViews, bottomViews and pageIds are parallel arrays of six slots.
	 */
	protected View[] pageViews = new View[6];
	protected View[] bottomViews = new View[6];
	protected int[] pageIds = new int[6];
	protected int qualityLevel = 2;
	protected String dataKey = "image_pager_data";
	protected String qualityKey = "quality_key";
	protected String lightKey = "light_key";
	protected String readModeKey = "readmode_key";
	/**
	 * NO_PAGE (-1) means no index is pending.
	 */
	private int pendingIndex = NO_PAGE;
	private boolean isFirstLoad = true;
	private int longitudeMode = 1;
	private int transverseMode = 2;
	private Handler autoPlayHandler = null;
	private Timer autoPlayTimer = null;
	private TimerTask autoPlayTask = null;
	private boolean autoPlaying = false;
	private boolean timerEnabled = true;
	private int hintDelay = 5000;
	private int autoPlayDelay = 5000;
	DisplayMetrics displayMetrics = new DisplayMetrics();
	private boolean orientationChanged = false;
	ArrayList<CartoonBookChapterInfo> buyChapterList = new ArrayList<>();
	private int danmuPage = 0;
	private boolean isHintShown = false;

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Show animations make their view visible when they start, and hide animations remove
            // it only when they end. This keeps the view on screen for the whole animation.
            if (animation == barrageShowAnim) {
                barrageLayout.setVisibility(View.VISIBLE);
            } else if (animation == noteShowAnim) {
				// Portrait and landscape have separate inputs. bookKey holds the portrait draft
				// and cacheKey the landscape draft. The input being hidden saves its text first,
				// then both drafts are written back, so typed text follows the panel that is
				// shown.
				if (chapterPage == 1) {
					bottomBarPortrait.setVisibility(View.VISIBLE);
					barragePanel.setVisibility(View.GONE);
					cacheKey = danmaEditLandscape.getText().toString();
				} else {
					bottomBarPortrait.setVisibility(View.GONE);
					barragePanel.setVisibility(View.VISIBLE);
					bookKey =barrageInput.getText().toString();
				}
				if(barrageInput != null && bookKey != null ){
					barrageInput.setText(bookKey);
				}
				if(danmaEditLandscape != null && cacheKey != null ){
					danmaEditLandscape.setText(cacheKey);
				}
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == barrageHideAnim) {
                barrageLayout.setVisibility(View.GONE);
            } else if (animation == noteHideAnim) {
				bottomBarPortrait.setVisibility(View.GONE);
				barragePanel.setVisibility(View.GONE);
				barragePanel.setVisibility(View.GONE);
				hideSoftKeyboard();
				// Both drafts are saved when the panel closes, so reopening either input restores
				// the text.
				bookKey =barrageInput.getText().toString();
				cacheKey = danmaEditLandscape.getText().toString();
				bottomLayout2.setVisibility(View.GONE);
				saveLightLevel(pendingIndex);
            }
        }
    };

	private View.OnClickListener longitudeClickListener =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideControls();
			getRequestedOrientation();
			HashMap<String,String> eventMap = new HashMap<>();
			eventMap.put("漫画阅读页_纵屏按钮", "漫画阅读页_纵屏按钮");
			// longitudeMode (1) and transverseMode (2) are the values saved here. They use a
			// different numbering from readMode's MODE_LONGITUDINAL (0) and MODE_TRANSVERSE (1),
			// so the two must not be mixed. The mode is saved before the orientation request, so
			// it is stored even if the orientation change restarts the activity.
			saveReadModeType(longitudeMode);
			longitudeTextView.setTextColor(getResources().getColor(R.color.ks_yellow));
			landscapeModeText.setTextColor(getResources().getColor(R.color.text_normal_color));
			EventTracker.trackEvent(ImagePagerActivity.this,eventMap,"event_cartoon_details_longitudinal_pv",
						   "event_cartoon_details_longitudinal_uv",218);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	};
	private View.OnClickListener transverseClickListener =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideControls();
			getRequestedOrientation();
			// Same order as the portrait listener: save the mode, then request the orientation.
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
	private View.OnClickListener fullscreenOffListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Acts only when the mode actually changes. A click while already longitudinal does
			// nothing.
			if (readMode == MODE_TRANSVERSE) {
				readMode = MODE_LONGITUDINAL;
				a(readMode, true);
				updatePageEndHint();
			}
		}
	};
	private View.OnClickListener fullscreenOnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(readMode == MODE_LONGITUDINAL){
				readMode = MODE_TRANSVERSE;
				a(readMode, true);
				// Any pending auto-play task is cancelled when switching to transverse mode.
				if(autoPlayTask != null){
					autoPlayTask.cancel();
					autoPlayTask = null;
				}
				if(endHintText.getVisibility() == View.VISIBLE){
					endHintText.startAnimation(commentOutAnim);
				}
				// Reset so the end hint can be shown again later.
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

	@Override
	public void onGlobalLayout() {
		final Rect r = new Rect();
		contentView.getWindowVisibleDisplayFrame(r);
		int screenHeight = contentView.getRootView().getHeight();
		// heightDiffer is the part of the root view lying below the visible frame. More than a
		// third of the display height is taken to mean the soft keyboard is open. Smaller
		// differences fall into the restore branch.
		int heightDiffer = screenHeight - r.bottom;

		// 软键盘弹出时上移内容，使输入区域保持可见
		if (heightDiffer > getWindowManager().getDefaultDisplay().getHeight() / 3) {
			int offset = 0;
			int[] location = new int[2];
			anchorLayout.getLocationInWindow(location);
			// The anchor's window position already includes the current scroll, so the previous
			// scrollOffset is added back to keep the result stable across repeated layout passes.
			// Example: anchor top 1500, height 100, 2dp = 6px, visible bottom 1200 and no scroll
			// give 406. On the next pass the anchor sits at 1094, and 1094 + 100 + 6 - 1200 + 406
			// is 406 again.
			offset = location[1] + anchorLayout.getHeight() + (int) DensityUtils.dpToPx(this, 2.0F) - r.bottom + scrollOffset;
			// A zero or negative offset means the anchor already clears the keyboard, so the view
			// is not scrolled.
			if (offset > 0) {
				// 滑动
				contentView.scrollTo(0, offset);
				scrollOffset = offset;
			}
			bottomMenu.setVisibility(View.GONE);
			bottomBarContainer.setVisibility(View.VISIBLE);
		} else {
			// 恢复
			contentView.scrollTo(0, 0);
			scrollOffset = 0;
			bottomMenu.setVisibility(View.VISIBLE);
			bottomBarContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String text = null;
		// Input is capped at 20 characters. setText re-enters this method, but the new text is
		// exactly 20 long, so it is not trimmed again.
		if (s != null && s.length() > 20) {
			text = s.subSequence(0, 20).toString();
			barrageInput.setText(text);
			// Puts the cursor at the end of the trimmed text instead of leaving it where setText
			// put it.
			barrageInput.setSelection(text.length());
			AppUtils.showToast(activity, "最多输入20个字哦");
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		int length = barrageInput.getText().length();
		danmaEditLandscape.getText().length();
		int lenth = length;
		if (lenth > 0) {
			pageCountView.setTextColor(getResources().getColor(R.color.ks_yellow));

		} else {
			pageCountView.setTextColor(getResources().getColor(R.color.copyrights));

		}

	}

	/**
	 * Resolves the images URL before opening the reader. Online, the reader opens from the request
	 * callback, using whatever URL is passed on both success and error, so the launch happens
	 * later. Offline, it opens at once with ApiUrls.imagesUrl.
	 */
	public static void launchWithLogin(int bookId, int cid, int cpos, Context context,
									   String bookName, String thumb, String author, boolean isFromDown) {
		// A null or empty name becomes "", so the reader never receives a null book name.
		final String bookNameCopy = (bookName == null || bookName.isEmpty()) ? "" : new String(bookName);
		if(AppContext.getInstance().isNetworkConnected()) {
			new ShareUrlRequest(context, 0, new ShareUrlRequest.UrlCallback() {
				@Override
				public void onUrlReceived(String realUrl) {
					launchReader(bookId, cid, cpos, context, realUrl, bookNameCopy, thumb, author, isFromDown);
				}

				@Override
				public void onUrlError(String realUrl) {
					launchReader(bookId, cid, cpos, context, realUrl, bookNameCopy, thumb, author, isFromDown);
				}
			}).start();
		} else {
			launchReader(bookId, cid, cpos, context, ApiUrls.imagesUrl, bookNameCopy, thumb, author, isFromDown);
		}
	}

	/**
	 * Extras are stored under "id", "cpos", "cid", IMAGES_KEY and the name, thumb and author keys.
	 * The reading side must use the same strings.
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
		// The author extra is left out entirely when author is null.
		if(author != null) {
			intent.putExtra(authorKey, author);
		}
		intent.putExtra("isfromdown", isFromDown);
		context.startActivity(intent);
	}

	public static void launchFromDetail(CartoonBookDetailInfo detailInfo, int cid, int cpos,
									   Context context, String images,boolean isFromDown) {
		// With a null context nothing is started, and no error is raised.
		if(context != null) {
			Intent intent = new Intent(context, ImagePagerActivity.class);
			// The whole detail object is passed here, in place of the separate id, name, thumb and
			// author extras that launchReader uses.
			intent.putExtra("CartoonBookDetailInfo", detailInfo);
			intent.putExtra("cpos", cpos);
			intent.putExtra("cid", cid);
			intent.putExtra(IMAGES_KEY, images);
			intent.putExtra("isfromdown", isFromDown);
			context.startActivity(intent);
		}
	}
}
