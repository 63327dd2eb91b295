/*
 * Detail page for one strip comic. It shows the book's info, chapters, and a short comment list
 * inside a single ListView: two header views hold the book info and the tab bar, and the adapter's
 * state decides which rows appear below them. onCreate starts the book-detail, chapter-list and
 * comment requests. The two that can be served first from a local cache each add to loadCount, and
 * the loading dialog closes once that count reaches two. Tapping a chapter fetches it from the
 * server. If no pages come back, the returned pop data leads to a buy dialog, a recharge dialog or
 * an automatic purchase, and then the reader opens. A tap records the chapter's row and index in
 * shared fields before the fetch starts, and every purchase callback reads those fields back.
 */
package cn.qualelor.cartoon.tiaoman;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.adapter.StripManDetailAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.ChangeGoodsBean;
import cn.qualelor.cartoon.bean.CoinGive;
import cn.qualelor.cartoon.bean.CoinGiveInfo;
import cn.qualelor.cartoon.bean.CoinRank;
import cn.qualelor.cartoon.bean.ConfirmBuyChapterBean;
import cn.qualelor.cartoon.bean.LockChapterBean;
import cn.qualelor.cartoon.bean.PayBean;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util.SearchBar;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.dialog.PayReadDialog;
import cn.qualelor.cartoon.dialog.BuyChapterDialog;
import cn.qualelor.cartoon.dialog.PushPermissionDialog;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.imagepages.ChapterPageCache;
import cn.qualelor.cartoon.imagepages.ImagePagerActivity;
import cn.qualelor.cartoon.request.CollectCountTask;
import cn.qualelor.cartoon.loader.ShareTask;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.model.ChapterItem;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.model.DownloadChapter;
import cn.qualelor.cartoon.model.DownloadTask;
import cn.qualelor.cartoon.bean.BookLabel;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.CartoonChapterObj;
import cn.qualelor.cartoon.qcbean.PayIdent;
import cn.qualelor.cartoon.qcbean.Payinfo;
import cn.qualelor.cartoon.qcbean.SecrtInfo;
import cn.qualelor.cartoon.ui.BaseActivity;
import cn.qualelor.cartoon.ui.BookNewDetailsActivity;
import cn.qualelor.cartoon.ui.CollectLoader;
import cn.qualelor.cartoon.ui.cartoon.ContributionRankActivity;
import cn.qualelor.cartoon.ui.DownloadManager2;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.pay.PayPlatformActivity;
import cn.qualelor.cartoon.ui.pay.PropsRewardActivity;
import cn.qualelor.cartoon.ui.cartoon.ReadFinishedRecommend;
import cn.qualelor.cartoon.ui.search.SearchResult;
import cn.qualelor.cartoon.ui.pay.UserGiveActivity;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.util.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util.CryptoUtils;
import cn.qualelor.cartoon.common.ScreenUtils;
import cn.qualelor.cartoon.util.SignUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.ShareDialog;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netlib.http.core.RequestQueue;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.HttpResponse;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 条漫书籍详情界面
 */
public class StripManDetailActivity extends BaseActivity implements
		View.OnClickListener, CollectLoader.AddCollect.SetPushCallback,
		CollectLoader.RemoveCollect.CancelPushCallback {
    public static final String TAG = "StripManDetailActivity";

    public static final String EXTRA_GO_HOME = "IS_GOHOME";

    /**
     * Caps the number of avatars in the contribution rank row and is also the divisor that sets
     * each avatar's width.
     */
    protected static final int TOP_RANK_COUNT = 6;

    /**
     * 使用内部传递的对象
     */
    public static final String EXTRA_INFO = "info";

    /**
     * 是否需要将旧的Activity清除
     */
    public static final String EXTRA_CLEAR = "clear";
    /**
     * Passed to CartoonHelper.checkPushNotify after a book is added to the collection, and
     * cancelled and cleared in onDestroy.
     */
    PushPermissionDialog statsTask;
    /**
     * Created on first use by fetchChapter or showRechargeDialog. The automatic-purchase requests
     * are only reached after fetchChapter has run, so the queue already exists when they use it.
     */
    RequestQueue requestClient;
    /**
     * Built once in showBuyDialog and reused. It is shown when the user has enough coin and the
     * chapter is not set to auto-pay.
     */
    PayReadDialog buyDialog;
    /**
     * Recharge dialog, built once in showRechargeDialog and shown when the user's coin is below
     * the chapter price.
     */
    BuyChapterDialog payDialog;
    /**
     * Pop data from the most recent locked-chapter response. It is passed to the dialogs and fed
     * back into handlePayDialog after a recharge.
     */
    PayDialogBean payDialogBean;
    /**
     * Reused between purchases. confirmBuyChapter clears it and refills it with the cids of
     * selectedChapters.
     */
    ArrayList<Integer> chapterIds;
	private SimpleDraweeView coverView; // 封面
	private TextView authorText; // 作者
	private TextView descText;// 标题
	private TextView popularityText; // 人气
	private TextView clickNumText;
	private TextView scoreText; // 评分
	private TextView sortText; // 倒序选择按钮

	private CheckedTextView collectBtn; // 收藏
	private CheckedTextView readBtn;// 阅读
	private CheckedTextView shareBtn; // 分享
	private CheckedTextView dsBtn; // 道具打赏
    /**
     * Created in onCreate with a 2000 ms interval. Chapter taps, the read button and tag searches
     * only continue when tryProceed accepts the call.
     */
    private PublishCooldown networkChecker;
    private AppContext appContext;
	/**
	 * Holds the row views for recent gifts inside contributionScroll, and also opens
	 * UserGiveActivity when tapped.
	 */
	private LinearLayout contributionLayout;
	
	private TextView contributionCountText;
	
    /**
     * Book detail and chapter list each add one to loadCount, once on a cache hit and once when
     * the network request finishes. The dialog is dismissed once the count reaches this value.
     */
    private static final int LOAD_STEPS_TOTAL = 2;

    private static final int TOAST_DURATION = 2000;
    /**
     * At most this many gift rows are built. The first two are then appended again for the looping
     * scroll.
     */
    private static final int MAX_GIVE_ITEMS = 10;
    private TextView descTab;
    private TextView contentTab;
    private TextView commentTab;
    private ScrollView contributionScroll;
    /**
     * Read from the "bookid" extra and defaults to 0 when the extra is missing. It is the key for
     * every request and cache entry on this page.
     */
    private int bookId;

    /**
     * Shared singleton instance. onCreate empties its chapter and label lists so a book opened
     * earlier does not show through, and later responses are parsed into it in place.
     */
    private CartoonBookDetailInfo bookInfo;
    private CartoonBookDetailInfo intentInfo;

    private ShareDialog shareDialog;

    private Display display;

    private DisplayMetrics metrics;
    /**
     * Newest chapter list from the cache or the network. MSG_LOAD_CHAPTER hands it to setChapters
     * on the handler's thread.
     */
    private ArrayList<CartoonBookChapterInfo> chapterList;// 章节列表
    private View chapterHeaderView;
    private TextView commentNumText;
    private TextView updateFlagText;
    private ImageView tabIndicator;
    /**
     * Footer with the link to the full comment list. It is attached only while the comment tab is
     * active.
     */
    private View commentFooterView;
    /**
     * Set to true by the comment fail callback and back to false when comments load. switchTab
     * reads it to pick adapter state 4, which also hides the comment entry.
     */
    private boolean commentLoadFailed;
    /**
     * Chapter index passed to openReader once a purchase finishes. It is set together with
     * selectedIndex before fetchChapter.
     */
    private int chapterPosition;

	private LinearLayout rankLayout;
	private LinearLayout newsLayout;
	private RelativeLayout contributionContent;
	private ImageButton fansBtn;
    private RelativeLayout chapterHeaderLayout;
    /**
     * Stops toggleCollect from starting a second request while one is still in flight.
     * setCollectedState resets it.
     */
    private boolean collecting = false;
    /**
     * While true, the next MSG_CHECK_SCROLL jumps the list to the chapter header, and then the
     * flag is cleared so the jump happens only once.
     */
    private boolean isRead;//立即阅读进入
    private boolean isFinish;
    private TextView commentBtnText;
    private RelativeLayout commentEnterLayout;
    /**
     * The coin, price and discount fields are copied from the locked chapter's pop data.
     * handlePayDialog compares coin with price.
     */
    private int coin;
    private int price;
    private double discount;
    /**
     * Adapter states as set in this class: 0 shows the description, 1 the chapters, 2 the
     * comments, 3 an empty comment list, and 4 a failed comment load.
     */
    private StripManDetailAdapter chapterAdapter;
    @Bind(R.id.back_layout)
    RelativeLayout back_layout;// 返回
    @Bind(R.id.chapter_listview)
    ListView chapter_listview;
    @Bind(R.id.iv_strip_man_detail_download)
    ImageView iv_strip_man_detail_download;// 下载
    /**
     * Turned on when the gift auto-scroll starts and off in onDestroy. The scroll runnable stops
     * re-posting itself once the flag is false.
     */
    public boolean scrollEnabled;
    /**
     * Chapter whose fetch returned no pages. The buy, recharge and auto-pay paths all act on it,
     * and onResume fetches it again.
     */
    CartoonBookChapterInfo lockedChapter;
	@Bind(R.id.title_txt)
	TextView title_txt;// 标题

    /**
     * Download task for this book from DownloadManager2. refreshChapterSelect asks it which
     * chapter ids are already downloaded.
     */
    protected DownloadTask chapterManager;
    protected DownloadManager2 contentManager;
    
    /**
     * When the EXTRA_CLEAR extra is true, removes every listed activity class from ActivityStack.
     * Any exception is printed and ignored.
     */
    protected void clearOldActivities() {
    	try {
			if (getIntent().getBooleanExtra(EXTRA_CLEAR, false)) {
				ActivityStack.getInstance().removeActivity(ImagePagerActivity.class);
				ActivityStack.getInstance()
						.removeActivity(TiaomanReadActivity.class);
				ActivityStack.getInstance().removeActivity(
						BookNewDetailsActivity.class);
				ActivityStack.getInstance().removeActivity(
						StripManDetailActivity.class);
				ActivityStack.getInstance().removeActivity(ReadFinishedRecommend.class);
			} 

    	} catch (Exception  e) {
    		e.printStackTrace();
    	}
	}
    /**
     * The order in onCreate matters. ButterKnife.bind has to run before title_txt is used. The
     * metrics have to be filled before initHeaderViews sizes the cover. The adapter has to exist
     * before initHeaderViews attaches it to the list. chapterManager has to exist before any
     * chapter data reaches refreshChapterSelect.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName(
				"StripManDetailActivity");
		this.setContentView(R.layout.activity_strip_man_detail);
		ButterKnife.bind(this);
        
        // propsIcons is created at its declaration, so it already exists here. Each prop display
        // name is mapped to its drawable resource.
        propsIcons.put("虫娘的角角", R.drawable.props_angle);
        propsIcons.put("催更卡", R.drawable.props_card);
        propsIcons.put("应援棒", R.drawable.props_baton);
        propsIcons.put("咸鱼", R.drawable.props_fish);
        propsIcons.put("明显不许的手办", R.drawable.props_dont);
        propsIcons.put("情书", R.drawable.props_letter);
		appContext = AppUtils.getAppContext(this);
		// Initialises the shared AppContext only once, tracked by its initialized flag.
		if (!appContext.initialized) {
			appContext.init();
			appContext.initialized = true;
		}

		title_txt.setText("漫画详情");
        back_layout.setOnClickListener(this);
        iv_strip_man_detail_download.setOnClickListener(this);
        bookId = getIntent().getIntExtra("bookid", 0);
        isRead = getIntent().getBooleanExtra("isRead", false);
        isFinish = getIntent().getBooleanExtra("isfinish", false);
        // Clears the shared book object before loadIntentInfo copies any passed-in values into it.
        bookInfo = CartoonBookDetailInfo.getInstance();
        bookInfo.getChapterList().clear();
        bookInfo.getBookLabel().clear();
        bookInfo.getBookLabelTwo().clear();
        loadIntentInfo();
        networkChecker = new PublishCooldown();
        networkChecker.setInterval(2000L);
        // The adapter is given the chapters list. Later code changes that list in place and then
        // calls notifyDataSetChanged, and state 1 starts the page on chapter rows.
        chapterAdapter = new StripManDetailAdapter(this, bookId, chapters);
        chapterAdapter.setState(1);
        
        display = AppUtils.getDisplay(this);
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        AppContext app = AppUtils.getAppContext(baseContext);
        int userId = app.getUserId();
        // For a logged-in user who has this book in the local collection, a CollectCountTask with
        // type 1 is started. Logged-out users (id 0 or below) skip it.
        if (userId > 0) {
            // 判断是否需要更新
            if (CollectLoader.isCollectedLocal(app, bookId, userId)) {
                CollectCountTask task = new CollectCountTask(app, bookId, userId, 1);
                task.start();
            }
        }
        initHeaderViews();
        initChapterManager();
        loadBookDetail();
        loadChapterList();
        loadComments();
        // If both the book-detail and chapter-list caches hit, loadCount is already 2 here and no
        // loading dialog appears. The later network finishes then push the count to 3 (dismiss and
        // reset to 0) and afterwards to 1.
        if (loadCount < 2) {
            loadingDialog = new LoadingDialog(this, true);
            loadingDialog.show();
        }
        statsTask = new PushPermissionDialog(this);
    }

    /**
     * Only the read and finish flags are refreshed from the new intent. bookId and the loaded data
     * stay as they were.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            isRead = intent.getBooleanExtra("isRead", false);
            isFinish = intent.getBooleanExtra("isfinish", false);
        }
    }

    private int loadCount = 0;

    /**
     * Formatted count of author comments from the last comment response. loadComments passes it to
     * the adapter.
     */
    private String authorCommentNum = "";
    /**
     * 等待对话框
     */
    protected LoadingDialog loadingDialog = null;

    /**
     * Dismisses the dialog once at least two load steps have counted, then resets the counter to 0
     * so the next pair of finishes starts a new count.
     */
    private void hideLoadingIfReady() {
    	if (loadCount >= LOAD_STEPS_TOTAL) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadCount = 0;
		}
    }
    /**
     * 加载传递过来的书籍信息
     */
	private void loadIntentInfo() {
        // 判断是否有附加的内容对象过来，有则直接使用
		intentInfo = (CartoonBookDetailInfo) this.getIntent().getSerializableExtra(
				EXTRA_INFO);
	    // Null strings become "", so the header fields have text before the network response
	    // overwrites bookInfo.
	    if (intentInfo != null) {
            // 使用传递来的的对象初始化数据
        	bookInfo.setAuthor((intentInfo.getAuthor()==null?"":intentInfo.getAuthor()));
            bookInfo.setDecription((intentInfo.getDecription()==null?"":intentInfo.getDecription()));
            bookInfo.setUpdateChapterName((intentInfo.getUpdateChapterName()==null?"":intentInfo.getUpdateChapterName()));
            bookInfo.setTitle((intentInfo.getTitle()==null?"":intentInfo.getTitle()));
            bookInfo.setThumb_2((intentInfo.getThumb_2()==null?"":intentInfo.getThumb_2()));
            bookInfo.setUpdatetime(intentInfo.getUpdatetime());
            bookInfo.setState(intentInfo.getState());
            bookInfo.setHit(intentInfo.getHit());
            bookInfo.setGxType(intentInfo.getGxType());
            bookInfo.setId(intentInfo.getId());
            bookInfo.setCatid(intentInfo.getCatid());
        }
    }

    private void initChapterManager() {
    	contentManager = DownloadManager2.getInstance();
        // 获取下载列表
        chapterManager = contentManager.getTask(bookId
                , this);
        // Only the two onChapterDone overloads act, one with a completion flag and one with an
        // error code. Both recompute the download marks and redraw the list, and the remaining
        // callbacks are left empty.
        chapterManager.setListener(new DownloadTask.DownloadListener(){

			@Override
			public void onChapterStart(int bookId, int cid, ChapterItem item,
					DownloadChapter task) {
			}

			@Override
			public void onChapterProgress(int bookId, int cid, long current,
					DownloadChapter task, int total) {
			}

			@Override
			public void onChapterDone(int bookId, int cid, ChapterItem item,
					DownloadChapter task, boolean isComplete) {
				
				refreshChapterSelect();
		        
		        notifyAdapter();
			}

			@Override
			public void onChapterCache(int bookId, int cid, ChapterItem item,
					DownloadChapter task, ChapterPageCache page) {
			}

			@Override
			public void onChapterDone(int bookId, int cid, ChapterItem item,
					DownloadChapter task, int errorCode) {
				refreshChapterSelect();
                
                notifyAdapter();
				
			}

			@Override
			public void onChapterCacheInfo(int bookId, int cid,
					CartoonBookChapterInfo chapter, ChapterPageCache item,
					DownloadChapter task) {
			}

			@Override
			public void onDownloadUpdate(int bookId, DownloadChapter task) {
			}

			@Override
			public void onDownloadStatus(DownloadChapter task, int status) {
			}
        	
        });
        
    }

	/**
	 * 初始化头部的物理控件和监听器等
	 */
	private void initHeaderViews() {
        // Inflated once without a parent. switchTab adds it to or removes it from the list as the
        // tab changes.
        commentFooterView = LayoutInflater.from(this).inflate(R.layout.strip_man_comment_btn_layout, null);
        commentEnterLayout = (RelativeLayout) commentFooterView.findViewById(R.id.enter_layout);
        commentBtnText = (TextView) commentFooterView.findViewById(R.id.commnet_btn);
        commentBtnText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StripManDetailActivity.this, TiaomanCommentListActivity.class);
				intent.putExtra("bookid", bookId);
				intent.putExtra("thumb", bookInfo.getThumb());
				intent.putExtra("bookname", bookInfo.getTitle());
				AppUtils.startActivityWithIntent(StripManDetailActivity.this, TiaomanCommentListActivity.class, intent);
			}
		});
		View header = LayoutInflater.from(this).inflate(
				R.layout.strip_man_detail_header_layout,
				null);
		
		updateFlagText = (TextView) header.findViewById(R.id.update_flag);
		commentNumText = (TextView) header.findViewById(R.id.comment_num_txt);
		chapterHeaderView = LayoutInflater.from(this).inflate(R.layout.strip_detailo_header_chapter_item, null);
		chapterHeaderLayout = (RelativeLayout) chapterHeaderView.findViewById(R.id.chapter_layout);
        
        RelativeLayout stripLayout = (RelativeLayout) header
                .findViewById(R.id.strip_layout);

        coverView = (SimpleDraweeView) header
				.findViewById(R.id.strip_man_cover);
        // 根据屏幕的宽度决定图片的比例
        ViewGroup.LayoutParams params = stripLayout.getLayoutParams();
        // The cover area is 1/1.6 of the screen width, so a 1080 px wide screen gives a height of
        // 675 px.
        params.height = (int) (metrics.widthPixels / 1.6);
        stripLayout.setLayoutParams(params);
        authorText = (TextView) header.findViewById(R.id.author_name);
        descText = (TextView) header.findViewById(R.id.strip_des);
        popularityText = (TextView) header.findViewById(R.id.strip_pop);
        clickNumText = (TextView) header.findViewById(R.id.click_num);

        //评分TextView
        scoreText = (TextView) header.findViewById(R.id.strip_score1);

        sortText = (TextView) chapterHeaderView.findViewById(R.id.sort_txt);
        collectBtn = (CheckedTextView) header.findViewById(R.id.collect_btn);
        readBtn = (CheckedTextView) header.findViewById(R.id.read_btn);
        shareBtn = (CheckedTextView) header.findViewById(R.id.share_btn);
        dsBtn = (CheckedTextView) header.findViewById(R.id.ds_btn);
        contributionLayout = (LinearLayout) header
                .findViewById(R.id.ll_contribution_news_content);
        contributionCountText = (TextView) header.findViewById(R.id.tv_contribution_power_count);
        descTab = (TextView) header.findViewById(R.id.des_layout);
        contentTab = (TextView) header.findViewById(R.id.content_layout);
        tabIndicator = (ImageView) header.findViewById(R.id.imgTransTab);
        contributionScroll = (ScrollView) header.findViewById(R.id.sv_contribution_news);
        rankLayout = (LinearLayout) header.findViewById(R.id.rv_contribution_top);
        newsLayout = (LinearLayout) header.findViewById(R.id.rl_contribution_news);
        contributionContent = (RelativeLayout) header.findViewById(R.id.rl_contribution_content);
        fansBtn = (ImageButton) header.findViewById(R.id.ibtn_fans);
        
        commentTab = (TextView) header.findViewById(R.id.comment_layout);
        RelativeLayout descLayout = (RelativeLayout) header.findViewById(R.id.des_relayout);
        RelativeLayout chapterLayout = (RelativeLayout) header.findViewById(R.id.chapter_relayout);
        RelativeLayout commentLayout = (RelativeLayout) header.findViewById(R.id.comment_relayout);
        // tabTexts and tabViews are indexed by TAB_DESC 0, TAB_INTRO 1 and TAB_COMMENT 2.
        // selectTab and moveTabIndicator depend on this order.
        tabTexts[0] = descTab;
        tabViews[0] = descLayout;
        descTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchTab(TAB_DESC, true);
				tabIndex = TAB_DESC;
				
			}
		});
        descLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchTab(TAB_DESC, true);
				tabIndex = TAB_DESC;
				
			} 
		});
        
        tabTexts[1] = contentTab;
        tabViews[1] = chapterLayout;
        contentTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchTab(TAB_INTRO, true);
				tabIndex = TAB_INTRO;
			}
		});

        chapterLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchTab(TAB_INTRO, true);
                tabIndex = TAB_INTRO;
            }
        });
        tabTexts[2] = commentTab;
        tabViews[2] = commentLayout;
        commentLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The comment tab is only switched to when it is not already active. The
				// description and chapter handlers switch every time.
				if (tabIndex != TAB_COMMENT) {
					switchTab(TAB_COMMENT, true);
					tabIndex = TAB_COMMENT;
				}
				
			}
		});
        commentTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                if (tabIndex != TAB_COMMENT) {
                    switchTab(TAB_COMMENT, true);
                    tabIndex = TAB_COMMENT;
                }
				
			}
		});
        commentNumText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (tabIndex != TAB_COMMENT) {
					switchTab(TAB_COMMENT, true);
					tabIndex = TAB_COMMENT;
				}

			}
		});

        // The two headers cannot be selected, so adapter row i sits at list position i + 2. That
        // is why 2 is added and subtracted below.
        chapter_listview.addHeaderView(header, null, false);
		chapter_listview.addHeaderView(chapterHeaderView, null, false);
		chapter_listview.setAdapter(chapterAdapter);
		// The adapter's rows take the taps themselves and hand them on as list item clicks.
		chapterAdapter.setItemClickListener(new StripManDetailAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// Turning the row back into a list position lets the single list item listener
				// handle every tap. The listener subtracts 2 again to recover the row.
				chapter_listview.performItemClick(null, position + 2, position);
			}
		});
        
		chapter_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				 // State 0 (the description) ignores taps. State 1 opens chapters and state 2
				 // opens comments, and both wait for networkChecker to allow the action.
				 if (chapterAdapter.getState() == 0) {
					
		            } else if (networkChecker.tryProceed(baseContext)) {
		            	if (chapterAdapter.getState() == 1) {
		            		if (!appContext.isNetworkConnected()) {
		            			// Offline, a chapter opens directly only when isNotSelect() is
		            			// true for it. Otherwise a network-error toast is shown.
		            			if (chapters.get(position - 2).isNotSelect()) {
		            				int index = chapters.size() - (position - 2);
		            				System.out.println("index-----" + index);
		            				openReader(bookId, chapters.get(position - 2).getCid(), index);
		            			} else {
				        			AppUtils.showToast(StripManDetailActivity.this, "网络连接失败，请检查网络设置", TOAST_DURATION);
		            			}
				        			
				        	} else {
				        		
				        		// The index counts from the end of the list. With 10 chapters,
				        		// tapping row 0 gives index 10 and tapping row 9 gives index 1.
				        		int index = chapters.size() - (position - 2);
			    				System.out.println("index-----" + index);
								// selectedIndex and chapterPosition must be set before
								// fetchChapter, because its response handler and the purchase
								// callbacks read them later.
								selectedIndex = position - 2;
								chapterPosition = index;
								CartoonBookChapterInfo chapter = chapters.get(selectedIndex);
			    				fetchChapter(chapter, index);
				        	}
		            		
		            	} else if (chapterAdapter.getState() == 2) {
		            		// Position minus 2 indexes comments, which holds at most three items.
		            		// A reply (parentId not 0) opens its parent's thread instead of
		            		// itself.
		            		Comment commentSecond = (Comment) comments.get(position - 2);
		            		Intent intent = new Intent(baseContext,
                                    StripCommentDetailActivity.class);
		            		if (commentSecond.getParentId() == 0) {
		            			intent.putExtra("commentid", commentSecond.getId());
		            		} else {
		            			intent.putExtra("commentid", commentSecond.getParentId());
		            		}
		            		
        					intent.putExtra("bookid", commentSecond.getBookId());
        					intent.putExtra("chapterid", commentSecond.getChapterId());
        					intent.putExtra("pagetype", 0);
        					intent.putExtra("chapter_name", commentSecond.getChapterName());
        					intent.putExtra("chapter_comment_num", commentSecond.getChapterCommentNum());
        					intent.putExtra("thumb", bookInfo.getThumb());
        					intent.putExtra("cdn", "");
        					// Request code 12 makes onActivityResult reload comments when this
        					// screen closes with RESULT_OK.
        					startActivityForResult(intent, 12);
		            	}
			            
		            }
			}
		});
		
		
		// The rank row and the fans button both open ContributionRankActivity for this book.
		rankLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                Intent intent = new Intent(baseContext
                        , ContributionRankActivity.class);
				intent.putExtra("id", bookId);
				startActivity(intent);
				
				
				}
		});
		
		contributionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                Intent intent = new Intent(StripManDetailActivity.this,
                        UserGiveActivity.class);
				intent.putExtra("bookid", bookId);
                intent.putExtra("booktype", 0);
				AppUtils.startActivityWithIntent(StripManDetailActivity.this,
                        UserGiveActivity.class, intent);
			}
		});
		
		fansBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                Intent intent = new Intent(baseContext
                        , ContributionRankActivity.class);
				intent.putExtra("id", bookId);
				startActivity(intent);
			}
		});

        sortText.setOnClickListener(this);
        collectBtn.setOnClickListener(this);
        readBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        dsBtn.setOnClickListener(this);

        chapterAdapter.setAuthorZoneListener(new StripManDetailAdapter.OnAuthorZoneListener() {
            @Override
            public void onAuthorZoneClick() {
                Intent intent = new Intent(StripManDetailActivity.this, TiaomanCommentListActivity.class);
                intent.putExtra("bookid", bookId);
				intent.putExtra("bookname", bookInfo.getTitle());
				intent.putExtra("thumb", bookInfo.getThumb());
                intent.putExtra("pagetype", 2);
                AppUtils.startActivityWithIntent(StripManDetailActivity.this, TiaomanCommentListActivity.class, intent);
            }
        });
        chapterAdapter.setRetryListener(new StripManDetailAdapter.OnRetryListener() {
            @Override
            public void onRetry() {
                loadComments();
            }
        });
        chapterAdapter.setCommentDeleteListener(new StripManDetailAdapter.OnCommentDeleteListener() {
            @Override
            public void onCommentDeleted(int bookId, int state) {
                loadComments();
            }
        });
	}
	
	/**
	 * switchTab calls this when entering the comment tab. The comment-tab click handlers skip
	 * switchTab when that tab is already active, so those paths do not add the footer twice.
	 */
	public void addCommentFooter() {
		if (chapter_listview != null)  {
			chapter_listview.addFooterView(commentFooterView, null, false);
		}
	}
	
	/**
	 * Removes the footer only when the list has at least one footer.
	 */
	public void removeCommentFooter() {
		if (chapter_listview.getFooterViewsCount() > 0 && chapter_listview != null) {
			chapter_listview.removeFooterView(commentFooterView);
		}
	}

    /**
     * Row in chapters of the chapter being fetched or bought. The unlock steps mark
     * chapters.get(selectedIndex) as UNLOCKED.
     */
    int selectedIndex = -1;
    /**
     * Holds only lockedChapter. It is rebuilt before each buy dialog, recharge dialog or auto-pay,
     * and confirmBuyChapter turns its cids into the cid parameter.
     */
    ArrayList<CartoonBookChapterInfo> selectedChapters = new ArrayList<>();
    /**
     * Posts the user id, chapter cid and ui values to GET_CHAPTER, signed under the
     * "get_chapter_240" name. The response either opens the reader or starts the purchase flow.
     */
    private void fetchChapter(CartoonBookChapterInfo detailInfo, final int index) {
        if (requestClient == null) {
            requestClient = new RequestQueue(this);
        }
        int user_id = appContext.getUserId();
        // 获取章节详情
        HashMap<String, Object> params = new HashMap<>();

        params.put("userid", user_id);
        params.put("cid", detailInfo.getCid());

        params.put("ui",uiType);
        params.put("ui_id", 0);
        params.put("sign", SignUtils.sign(params, "get_chapter_240"));

        RequestBuilder post = new RequestBuilder(this);
        post.setParams(params);
        String url = ApiUrls2.GET_CHAPTER;
        post.setUrl(url);
        final CartoonBookChapterInfo chapterInfo = detailInfo;

        RequestCallback resp = new RequestCallback() {
            @Override
            protected HttpResponse parseResponse(String rawData,
                                                  HttpResponse response) throws Exception {
                // The raw response text becomes the data of a fresh result with status 0.
                // onSuccess then parses it itself with JSONObject.
                HttpResponse httpResulter = new HttpResponse();
                response.setBody(response.getBody());
                httpResulter.setData(rawData);
                httpResulter.setCode(0);
                return httpResulter;
            }

            @Override
            public void onStart(com.netlib.http.core.RequestError requestInfo) {
            }

            @Override
            public void onSuccess(Object object, com.netlib.http.core.RequestError requestInfo) {
                try {
                    JSONObject j = new JSONObject(object.toString());
                    String data = j.getString("data");
                    Gson gson = new Gson();
                    LockChapterBean c = gson.fromJson(data, new TypeToken<LockChapterBean>() {
                    }.getType());
                    ArrayList<BookImageInfo> strips = c.getData();
                    // When is_reduce is 1, the server response unlocks the tapped chapter: its row
                    // is marked UNLOCKED and redrawn before any pages are checked.
                    if (c.getIs_reduce() == 1) {
                        //更新解锁信息
                        chapters.get(selectedIndex).setLock_type(LockType.UNLOCKED);
                        chapterAdapter.notifyDataSetChanged();
                        Toast.makeText(StripManDetailActivity.this, "解锁成功", Toast.LENGTH_SHORT).show();
                    }
                    // An empty page list means the chapter is locked. Its pop data is stored in
                    // the shared fields that the dialogs and onActivityResult read, and then
                    // handlePayDialog chooses the next step.
                    if (strips == null || strips.size() == 0) {
                        PayDialogBean dialogBean = c.getPop_data();
                        coin = dialogBean.getCoin();
                        price = dialogBean.getPrice();
                        discount = dialogBean.getDiscount();
                        lockedChapter = chapterInfo;
                        payDialogBean = dialogBean;
                        handlePayDialog(dialogBean);
                    } else {
                        openReader(bookId, chapterInfo.getCid(), index);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(HttpResponse httpResulter, com.netlib.http.core.RequestError requestInfo) {
                Log.e("error", httpResulter.getCode() + httpResulter.getMessage());
            }

            @Override
            public void onError(HttpResponse httpResulter, com.netlib.http.core.RequestError requestInfo) {
            }

            @Override
            public void onFinish(boolean isRetrying, com.netlib.http.core.RequestError requestInfo) {
            }

        };

        requestClient.add(post, resp);
    }

    /**
     * For example, with coin 50 and price 30, is_auto 0 shows the buy dialog and is_auto 1 buys
     * automatically. With coin 20 and price 30, the recharge dialog is shown instead.
     */
    private void handlePayDialog(PayDialogBean dialogBean) {
        if (coin >= price) {
            if (dialogBean.getIs_auto() == 0) {
                showBuyDialog();
            } else {
                autoPayChapter(dialogBean.getIs_auto());
            }
        } else {
            showRechargeDialog();
        }
    }

    /**
     * The listener is created only once, but it reads selectedIndex and chapterPosition when it
     * fires, so it always acts on the most recent tap.
     */
    private void showBuyDialog() {
        if (buyDialog == null) {
            buyDialog = new PayReadDialog(StripManDetailActivity.this, new PayReadDialog.BuyChapterListener() {

                @Override
                public void onBought(ArrayList<Integer> chapterIds) {
                    // 购买成功后刷新界面
                    int cid = chapterIds.get(0);
                    Toast.makeText(StripManDetailActivity.this, "解锁成功", Toast.LENGTH_SHORT).show();
                    //更新解锁信息
                    chapters.get(selectedIndex).setLock_type(LockType.UNLOCKED);
                    chapterAdapter.notifyDataSetChanged();
                    openReader(bookId, cid, chapterPosition);
                }
            });
        }
        // The dialog is rebound on every show so it reflects the current locked chapter, coin,
        // discount and pop data.
        selectedChapters.clear();
        selectedChapters.add(lockedChapter);
        buyDialog.bindData(bookInfo.getTitle(), coin + "", discount, lockedChapter.getName(), selectedChapters, payDialogBean);
        buyDialog.show();
    }

    /**
     * Logged-in users first have the goods list fetched from CHANGE_GOODS, and the dialog is shown
     * only if that list is non-null. Logged-out users see the dialog straight away.
     */
    private void showRechargeDialog() {
        if (payDialog == null) {
            payDialog = new BuyChapterDialog(StripManDetailActivity.this, new BuyChapterDialog.OnCoinBuyListener() {
                @Override
                public void onBuy(String option, int price) {
                    // A logged-out user is sent to LoginUI, and onResume then re-fetches the
                    // locked chapter if this dialog is still showing.
                    if (appContext.isLoggedIn()) {
                        payDialog.dismiss();
                        Intent intent = new Intent(StripManDetailActivity.this, PayPlatformActivity.class);
                        intent.putExtra("money", option + "");
                        // Request code 100 makes onActivityResult read the new coin balance and
                        // run handlePayDialog again.
                        startActivityForResult(intent, 100);
                    } else {
                        startActivity(new Intent(StripManDetailActivity.this, LoginUI.class));
                    }

                }
            });
        }
        selectedChapters.clear();
        selectedChapters.add(lockedChapter);
        payDialog.bindData(bookInfo.getTitle(), coin + "", lockedChapter.getName(), selectedChapters, payDialogBean, discount);

        if (appContext.isLoggedIn()) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("userid", appContext.getUserId());
            params.put("ui",0);
            params.put("ui_id",0);
            if (requestClient == null) {
                requestClient = new RequestQueue(this);
            }

            RequestBuilder post = new RequestBuilder(this);
            post.setParams(params);
            String url = ApiUrls2.CHANGE_GOODS;
            post.setUrl(url);

            RequestCallback resp = new RequestCallback() {
                @Override
                protected HttpResponse parseResponse(String rawData,
                                                      HttpResponse response) throws Exception {
                    // The goods response is parsed and the dialog updated inside parseResponse, so
                    // the other callbacks have nothing to do.
                    Gson gson = new Gson();
                    BaseBean<ChangeGoodsBean> baseBean = gson.fromJson(rawData, new TypeToken<BaseBean<ChangeGoodsBean>>() {
                    }.getType());
                    ChangeGoodsBean changeGoodsBean = baseBean.getData();
                    ArrayList<PayBean> goodsList = changeGoodsBean.getData();
                    if (goodsList != null) {
                        payDialog.setPayList(goodsList);
                        payDialog.show();
                    }
                    return null;
                }

                @Override
                public void onStart(com.netlib.http.core.RequestError requestInfo) {
                }

                @Override
                public void onSuccess(Object object, com.netlib.http.core.RequestError requestInfo) {
                }

                @Override
                public void onFailure(HttpResponse httpResulter, com.netlib.http.core.RequestError requestInfo) {
                }

                @Override
                public void onError(HttpResponse httpResulter, com.netlib.http.core.RequestError requestInfo) {
                }

                @Override
                public void onFinish(boolean isRetrying, com.netlib.http.core.RequestError requestInfo) {
                }

            };

            requestClient.add(post, resp);
        } else {
            payDialog.show();
        }
    }

    /**
     * Automatic purchase takes two requests. First the user id is encrypted and sent to
     * GET_PAY_IDENT. Then the returned pay ident is decrypted and handed to confirmBuyChapter with
     * the same auto flag. Offline, only a toast is shown.
     */
    private void autoPayChapter(int is_auto) {
        if (!appContext.isNetworkConnected()) {
            Toast.makeText(StripManDetailActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
        } else {
            selectedChapters.clear();
            selectedChapters.add(lockedChapter);
            SecrtInfo secrtInfo = new SecrtInfo(appContext.getUserId());
            Gson gson = new Gson();
            String secrtInfoGson = gson.toJson(secrtInfo);
            final CryptoUtils crypto = new CryptoUtils();
            String secrt = crypto.encrypt(secrtInfoGson, "REPLACE_WITH_KEY");

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("ident_type", 0);
            params.put("en_secrt", secrt);
            params.put("userid", appContext.getUserId());
            params.put("ui",0);
            params.put("ui_id",0);
            // The sign entry is put last, so SignUtils.sign receives the map with all the other
            // parameters in it.
            params.put("sign", SignUtils.sign(params));
            // Final copy of the flag so the anonymous callback can read it.
            final int auto = is_auto;
            HttpRequest2 httpRequest = new HttpRequest2(requestClient, this, ApiUrls2.GET_PAY_IDENT
                    , 2, params, new TypeToken<BaseBean<Payinfo>>() {
            }.getType(), false, new HttpRequest2.HttpCallback() {
                @Override
                public void onSuccess(Object data, String status, int total, int start, int pageSize) {
                    Payinfo payinfo = (Payinfo) data;
                    String key = payinfo.getPay_ident();
                    key = crypto.decrypt(key, "REPLACE_WITH_KEY");

                    confirmBuyChapter(key, auto);
                }

                @Override
                public void onFailure(HttpResponse httpResulter) {

                }

                @Override
                public void onStart(com.netlib.http.core.RequestError requestInfo) {
                }
            });
            httpRequest.setMode(1);
            httpRequest.execute();
        }
    }

    /**
     * Wraps the pay ident in a PayIdent, serialises it to JSON and encrypts it. It is sent with
     * the selected cids as a JSON array, for example "[123]" for one chapter, and the auto flag is
     * signed under "confirm_buy_chapter".
     */
    private void confirmBuyChapter(String pay_ident, int is_auto) {
        PayIdent payIdent = new PayIdent(pay_ident);
        Gson gson = new Gson();
        String payIdentStr = gson.toJson(payIdent);
        final CryptoUtils crypto = new CryptoUtils();
        String payIdentEncrypt = crypto.encrypt(payIdentStr, "REPLACE_WITH_KEY");

        if (chapterIds == null) {
            chapterIds = new ArrayList<>();
        } else {
            chapterIds.clear();
        }
        for (int i = 0; i < selectedChapters.size(); i++) {
            chapterIds.add(selectedChapters.get(i).getCid());
        }

        String cids = gson.toJson(chapterIds);

        Map<String, Object> params = new HashMap<>();
        params.put("ident_type", 0);
        params.put("en_secrt", payIdentEncrypt);
        params.put("userid", appContext.getUserId());
        params.put("cid", cids);
        params.put("auto", is_auto);
        params.put("ui",0);
        params.put("ui_id",0);
        params.put("sign", SignUtils.sign(params, "confirm_buy_chapter"));

        HttpRequest2 httpRequest = new HttpRequest2(requestClient, this, ApiUrls2.CONFIRM_BUY_CHAPTER
                , 2, params, new TypeToken<BaseBean<ConfirmBuyChapterBean>>() {
        }.getType(), false, new HttpRequest2.HttpCallback() {

            @Override
            public void onStart(com.netlib.http.core.RequestError requestInfo) {
            }

            @Override
            public void onSuccess(Object data, String message,
                                  int code, int total, int pageSize) {
                ConfirmBuyChapterBean payBean = (ConfirmBuyChapterBean) data;
                ArrayList<Integer> lockedCids = payBean.getCid();
                //更新解锁信息
                chapters.get(selectedIndex).setLock_type(LockType.UNLOCKED);
                chapterAdapter.notifyDataSetChanged();
                openReader(bookId, lockedCids.get(0), chapterPosition);
            }

            @Override
            public void onFailure(HttpResponse httpResulter) {
                Log.e("error", httpResulter.getCode() + httpResulter.getMessage());

            }
        });
        httpRequest.setMode(1);
        httpRequest.execute();
    }

    /**
     * Binds the cached detail (key bookId, 1) straight away when there is one, then always
     * requests BOOK_DETAIL. The response is cached again and parsed into bookInfo, onLoaded binds
     * it, and onFinish counts one load step.
     */
    private void loadBookDetail() {
		if (bookId == -1) {
			AppUtils.showToast(this, R.string.CartoonBookId_Error);
            return;
		}
		AppContext app = AppUtils.getAppContext(baseContext);
        String jsonData = app.getImageManager().getCache(bookId, 1);
        if (!TextUtils.isEmpty(jsonData)) {
        	try {
        		JSONObject json = new JSONObject(jsonData);
        		bookInfo.parseFromJson(json);
                // The counter goes up only when the cached JSON parses, but bindBookInfo runs
                // either way and shows whatever bookInfo holds.
                loadCount++;
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        	bindBookInfo();
        }
        int userId = appContext.getUserId();
        JsonRequest jsonRequest = new JsonRequest(this, null, new JsonRequest.AdLoadCallback() {
            @Override
            public void onLoaded(Object o) {
                bindBookInfo();
            }
        });
		jsonRequest.setCompleteCallback(new JsonRequest.CompleteCallback() {
			
			@Override
			public void onComplete(String response) {
				try {
					JSONObject json = new JSONObject(response);
					// The raw response is stored under key (bookId, 1), which is the same key the
					// cache read above uses.
					appContext.getImageManager().putCache(bookId, 1
							, json.toString(), 120L);
					// 对生成的对象重新进行赋值
					CartoonBookDetailInfo.parseJson(bookInfo, json);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
		});
		jsonRequest.setFinishListener(new JsonRequest.OnFinishListener() {
			
			@Override
			public void onFinish() {
                loadCount++;
                hideLoadingIfReady();
			}
		});


        jsonRequest.setUrl(ApiUrls2.BOOK_DETAIL);
        jsonRequest.addParam("id", bookId);
        jsonRequest.addParam("userid", userId);
        jsonRequest.execute();
	}

    
	/**
	 * Fills the rank row with up to TOP_RANK_COUNT round avatars, each sized to an equal share of
	 * the screen width. An empty rank hides the news section.
	 */
	private void loadContributionRank() {
        AppContext app = AppUtils.getAppContext(baseContext);

        int userId = app.getUserId();
        JsonRequest jsonRequest = new JsonRequest(baseContext, CoinRank.class, new JsonRequest.AdLoadCallback() {

            @Override
            public void onLoaded(Object data) {
                if (data != null) {
                    CoinRank coinRank = (CoinRank) data;
					if (coinRank.rank != null && coinRank.rank.size() > 0) {
						newsLayout.setVisibility(View.VISIBLE);
						contributionContent.setVisibility(View.VISIBLE);
						// Existing avatars are cleared first, because bindBookInfo can run more
						// than once (cache and network) and would otherwise add a second set.
						rankLayout.removeAllViews();
						float screenWidth = ScreenUtils
                                .getScreenWidth(baseContext);

                        float placeHolderWidhth = 6 * 2 * getResources()
                                .getDimension(R.dimen.space_10);
						float padding = getResources().getDimension(R.dimen.space_5) * 2;
                        // The width is (screen - 12 * space_10 - 2 * space_5) / 6. For example,
                        // with a 1080 px screen, space_10 = 30 and space_5 = 15, that gives (1080
                        // - 360 - 30) / 6 = 115 px, used for both width and height.
                        int itemWidth = (int) ((screenWidth
                                - placeHolderWidhth
                                - padding) / TOP_RANK_COUNT);
                        int count = Math.min(TOP_RANK_COUNT, coinRank.rank.size());
						for (int i = 0; i < count; i++) {
							View view = View.inflate(baseContext,
									R.layout.item_contribution_strip_top, null);
							
							SimpleDraweeView item_strip_image = (SimpleDraweeView)view
									.findViewById(R.id.item_image);
							GenericDraweeHierarchy  hierarchy = item_strip_image.getHierarchy();
							hierarchy.setFailureImage(getResources().getDrawable(R.drawable.icon_mine_avatar));
							RoundingParams roundingParams = RoundingParams.fromCornersRadius(0);
					        roundingParams.setRoundAsCircle(true);
					        hierarchy.setRoundingParams(roundingParams);
							ViewGroup.LayoutParams params = item_strip_image
									.getLayoutParams();
							params.width = itemWidth;
							params.height = itemWidth;
							item_strip_image.setLayoutParams(params);
							rankLayout.addView(view);
							item_strip_image.setImageURI(UriUtil.parseUriOrNull(coinRank.rank.get(i).head));
						}

					} else {
						newsLayout.setVisibility(View.GONE);

					}
                }
            }
        });
        jsonRequest.setUrl(ApiUrls2.CONTRIBUTION_RANK);
        jsonRequest.addParam("book_id", bookId);
        jsonRequest.addParam("userid", userId);
        jsonRequest.addParam("start", 0);
        jsonRequest.execute();
	}
	
	
	/**
	 * Shows the contribution total, then builds up to MAX_GIVE_ITEMS gift rows and starts the
	 * auto-scroll. A response with no items leaves the existing rows as they are.
	 */
	private void loadCoinGives() {
        AppContext app = AppUtils.getAppContext(baseContext);

        int userId = app.getUserId();
        JsonRequest jsonRequest = new JsonRequest(baseContext, CoinGiveInfo.class, new JsonRequest.AdLoadCallback() {

            @Override
            public void onLoaded(Object data) {
                if (data != null) {
                    CoinGiveInfo coinInfo = (CoinGiveInfo) data;
                    contributionCountText.setText(CartoonHelper
                            .formatCount(coinInfo.getContribute()));
					List<CoinGive> items = coinInfo.getData();
					if (items != null && items.size() != 0) {
						int count = Math.min(items.size(), MAX_GIVE_ITEMS);
						contributionLayout.removeAllViews();
						for (int i = 0; i < count; i++) {
							CoinGive coinGive = items
									.get(i);
							View view = createGiveView(coinGive);
							contributionLayout.addView(view);
						}
						// 重复添加前两条，用于循环滚动
						if (count > 2) {
							for (int i = 0; i < 2; i++) {
								CoinGive coinGive = items
										.get(i);
								View view = createGiveView(coinGive);
								contributionLayout.addView(view);
							}
						}
						startAutoScroll();
					}
                }
            }
        });
        jsonRequest.setUrl(ApiUrls2.COIN_GIVE_LIST);
        jsonRequest.addParam("bookid", bookId);
        jsonRequest.addParam("userid", userId);
        jsonRequest.addParam("book_type", 0);
        jsonRequest.addParam("start", 0);
        jsonRequest.addParam("home", 1);
        jsonRequest.execute();

	}

    /**
     * Builds one gift row: nickname, goods name, "X" plus the count, and the formatted time. The
     * avatar is set only when the head URL is not empty.
     */
    private View createGiveView(CoinGive coinGive) {
        View view = View.inflate(baseContext,
				R.layout.item_contribution_strip_news, null);
		SimpleDraweeView headImg = (SimpleDraweeView) view
				.findViewById(R.id.head_img);
		TextView contributionNews = (TextView) view
				.findViewById(R.id.tv_contribution_news_content);
		TextView newsTime = (TextView) view
				.findViewById(R.id.tv_contribution_news_time);
        TextView goodsName = (TextView) view
                .findViewById(R.id.tv_goodsname);
        TextView goodsCount = (TextView) view
                .findViewById(R.id.tv_goodcount);
		contributionNews.setText(coinGive.getNickname());
        goodsName.setText(coinGive.getGoods_name());
        goodsCount.setText("X" + coinGive.getGoods_count());
		newsTime.setText(CartoonHelper
                .formatTimestamp(coinGive.getCreatetime()));
        if (!StringUtils.isEmpty(coinGive.getHead())) {
			headImg.setImageURI(Uri.parse(coinGive.getHead()));
		}
        return view;
    }

    private void resetScrollFlag() {
        scrollEnabled = false;
    }

    /**
     * Posts the scroll steps on the thread that created the activity. onDestroy removes every
     * pending callback.
     */
    private Handler scrollHandler = new Handler();
    private int scrollIndex = 0;

    /**
     * Starts only once, because later calls see scrollEnabled already true and return early. That
     * keeps the child count taken at the first start, even if loadCoinGives rebuilds the rows
     * later.
     */
    private void startAutoScroll() {
        if (!scrollEnabled) {
            scrollEnabled = true;
            final int count = contributionLayout.getChildCount();
            // With fewer than two children nothing is scheduled, but the flag stays set, so no
            // later call starts a scroll either.
            if (count < 2) {
                return;
            }
            Runnable scroll = new Runnable() {

                @Override
                public void run() {
                    if (contributionScroll != null && scrollEnabled) {
                        final View child = contributionLayout
                                .getChildAt(scrollIndex);
                        // Every 2 s the view scrolls to child scrollIndex. With 7 children, once
                        // child 5 is reached the index becomes 6, which is greater than 5. The
                        // view then jumps to the top after 500 ms and continues from child 1.
                        contributionScroll.smoothScrollTo(0, child.getTop());
                        scrollIndex++;
                        if (scrollIndex > count - 2) {
                            scrollHandler
                                    .postDelayed(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    contributionScroll
                                                            .scrollTo(0, 0);
                                                }
                                            }, 500);
                            scrollIndex = 1;
                        }
                        scrollHandler.postDelayed(this, 2000);
                    }
                }
            };
            scrollHandler.postDelayed(scroll, 2000);
        }
    }
    /**
     * Gives chapterList to bookInfo, reverses it in place, and copies it into chapters. It then
     * recomputes the download marks and passes the lock type to the adapter before the redraw.
     */
    private void setChapters(ArrayList<CartoonBookChapterInfo> chapterList) {
        bookInfo.setChapterList(chapterList);
        Collections.reverse(chapterList);
		chapters.clear();
		chapters.addAll(chapterList);
		refreshChapterSelect();
		chapterAdapter.setUserPermission(lockType);
		chapterAdapter.notifyDataSetChanged();
    }
    /**
     * Taken only from a network response. A cache-only load keeps the previous value, which starts
     * at 0.
     */
    int lockType;
    /**
     * Uses cache key (bookId, 2) when present, then always requests CHAPTER_LIST with a signed
     * parameter set. The network result updates the list, may trigger the read scroll, and
     * replaces the chapters stored through the API client.
     */
    private void loadChapterList() {
		if (bookId == -1) {
			AppUtils.showToast(this, R.string.CartoonBookId_Error);
            return;
		}
        String jsonData = appContext.getImageManager().getCache(bookId, 2);
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(jsonData)) {
        	CartoonChapterObj obj = gson.fromJson(jsonData, CartoonChapterObj.class);
        	if (obj != null) {
        		chapterAdapter.setThumbBaseUrl(obj.getCdn());
        		loadCount++;
        		this.chapterList = obj.getData();
        		this.uiHandler.sendEmptyMessage(MSG_LOAD_CHAPTER);
        	}
        }
		int userId = appContext.getUserId();
		JsonRequest request = new JsonRequest(this, CartoonChapterObj.class, new JsonRequest.AdLoadCallback() {
			
			@Override
			public void onLoaded(Object data) {
				final CartoonChapterObj obj = (CartoonChapterObj) data;
				if (obj != null) {
					chapterAdapter.setThumbBaseUrl(obj.getCdn());
					lockType = obj.getLock_type();
					chapterList = obj.getData();
					if (chapterList != null) {
						// The copy is taken before the messages are sent, so it keeps the order as
						// received, from before setChapters reverses chapterList.
						final ArrayList<CartoonBookChapterInfo> saveList = new ArrayList<>(chapterList);
						uiHandler.sendEmptyMessage(MSG_LOAD_CHAPTER);
						uiHandler.sendEmptyMessage(MSG_CHECK_SCROLL);
						Thread thread = new Thread(new Runnable() {
							
							@Override
							public void run() {
								Thread.currentThread();
								// The stored chapters for this book are cleared and then saved one
								// at a time on a background thread, with a 100 ms pause after each
								// one. An interrupt stops the remaining saves.
								appContext.getApiClient().clearChapters(bookId);
								
								try {
									for (int i = 0; i < saveList.size(); i++) {
										appContext.getApiClient().saveChapter(bookId, saveList.get(i));
										Thread.sleep(100L);
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						});
						thread.start();

					}
				}
			}
		});
		request.setCompleteCallback(new JsonRequest.CompleteCallback() {

			@Override
			public void onComplete(String raw) {
				appContext.getImageManager().putCache(bookId, 2, raw
						, 120L);
			}
		});
		request.setFinishListener(new JsonRequest.OnFinishListener() {
			
			@Override
			public void onFinish() {
                loadCount++;
                hideLoadingIfReady();
			}
		});

		request.setUrl(ApiUrls2.CHAPTER_LIST);
		request.addParam("id", bookId);
		request.addParam("userid", userId);
		request.addParam("view_type", 1);
		request.addParam("ui", 0);
		request.addParam("ui_id", 0);
		// The sign is computed over the same five values that were added to the request, and then
		// added as a sixth parameter.
		HashMap<String, Object> params = new HashMap<>();
		params.put("id", bookId);
		params.put("userid", userId);
		params.put("view_type", 1);
		params.put("ui", 0);
		params.put("ui_id", 0);
		request.addParam("sign", SignUtils.sign(params, "get_chapter_list240"));
		request.execute();
	}
    
	private static final int MSG_CHECK_SCROLL = 1;
	private static final int MSG_LOAD_CHAPTER = 0;
	
	/**
	 * Chapters in display order. setChapters fills it with the list reversed, and the sort button
	 * reverses it in place.
	 */
	private List<CartoonBookChapterInfo> chapters = new ArrayList<CartoonBookChapterInfo>();
	/**
	 * The at most three comments that the adapter shows.
	 */
	private List<Comment> comments = new ArrayList<Comment>();
	
	/**
	 * MSG_LOAD_CHAPTER and MSG_CHECK_SCROLL both arrive here, so list changes happen on the thread
	 * that created the handler.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOAD_CHAPTER:
				if (chapterList != null) {
					setChapters(chapterList);
				}
				break;
			case MSG_CHECK_SCROLL:
				if (chapterAdapter != null && isRead) {
					if (chapter_listview != null) {
						chapter_listview.requestFocus();
						// Position 1 is the second header, the chapter bar, so the chapter rows
						// come into view.
						chapter_listview.setSelection(1);
					}
					
					isRead = false;
				}
				break;

			}
		}
	};
	
	
	
	/**
	 * Filled in onComplete, with author comments parsed before ordinary ones.
	 */
	private List<Comment> allComments = new ArrayList<Comment>();
	/**
	 * 请求评论数据
	 */
	public void loadComments() {
		int userId = appContext.getUserId();
		JsonRequest request = new JsonRequest(this, null, new JsonRequest.AdLoadCallback() {

			@Override
			public void onLoaded(Object data) {
				commentLoadFailed = false;
				comments.clear();
				// With 5 parsed comments only the first 3 are kept, and author comments come first
				// whenever there are any.
				if (allComments.size() > 3) {
					for (int i = 0; i < 3; i++) {
						comments.add(allComments.get(i));
					}
				} else {
					comments.addAll(allComments);
				}
				// From state 4 (load failed) the entry link reappears and the state becomes 3 or
				// 2. From state 2 or 3 the state follows whether the list is empty. In states 0
				// and 1 the lists are refreshed without a redraw.
				if (chapterAdapter.getState() == 4) {
					commentEnterLayout.setVisibility(View.VISIBLE);
					if (comments.size() == 0) {
						chapterAdapter.setState(3);
					} else {
						chapterAdapter.setState(2);
						chapterAdapter.setComments(comments);
					}
					notifyAdapter();
				} else if (chapterAdapter.getState() == 2) {
					if (comments.size() == 0) {
						chapterAdapter.setState(3);
					} else {
						chapterAdapter.setComments(comments);
					}
					notifyAdapter();
				} else if (chapterAdapter.getState() == 3) {
					if (comments.size() == 0) {
						chapterAdapter.setState(3);
					} else {
						chapterAdapter.setState(2);
						chapterAdapter.setComments(comments);
						notifyAdapter();
					}
				} 
				chapterAdapter.setAuthorName(authorCommentNum);
					
				
			}
		});
		request.setCompleteCallback(new JsonRequest.CompleteCallback() {
			
			@Override
			public void onComplete(String response) {
				try {
					JSONObject json = new JSONObject(response);			        		
	        		
	        		if (json.has("comment_num")) {
	        			String num = json.getString("comment_num");
	        			// A missing, empty or "0" count hides the badge, and the footer button
	        			// offers to enter the list instead of showing a count.
	        			if (!StringUtils.isEmpty(num) && Integer.parseInt(num) != 0) {
	        				String output = formatCount(Integer.parseInt(num));
			        		commentNumText.setVisibility(View.VISIBLE);
			        		commentNumText.setText(output);
			        		commentBtnText.setText("查看更多评论  (" + output + ")");
	        			} else {
	        				commentNumText.setVisibility(View.GONE);
			        		commentBtnText.setText("进入评论列表");
	        			}
	        		}
	        		if (json.has("author_comment_num")) {
	        			String authorNum = json.getString("author_comment_num");
	        			if (!StringUtils.isEmpty(authorNum)) {
	        				authorCommentNum = formatCount(Integer.parseInt(authorNum));
	        			}
	        		}
	        		
	        		allComments.clear();
	                if (json.has("author_data")) {
	                	Comment.parseList(allComments, json, "author_data");
	                }
	                if (json.has("comment_data")) {
	                	Comment.parseList(allComments, json, "comment_data");
	                }
		        	
		        } catch (JSONException jex) {
		        	jex.printStackTrace();
		        }
				System.out.println(response);
			}
		});
		request.setFailCallback(new JsonRequest.AdFailCallback() {
			
			@Override
			public void onFail(HttpResponse result) {
				commentLoadFailed = true;
			}
		});
		request.setFinishListener(new JsonRequest.OnFinishListener() {
			
			@Override
			public void onFinish() {
			}
		});
		request.setUrl(ApiUrls2.BOOK_COMMENTS);
		request.addParam("bid", bookId);
		request.addParam("userid", userId);
		request.execute();
	}
	
	/**
	 * Values above 99,999,999 are divided by 100,000,000 and values above 9,999 by 10,000, each
	 * rounded half-up to one decimal before the unit is appended. So 123,456,789 gives "1.2亿",
	 * 15,550 gives "1.6万" and 9,999 stays "9999".
	 */
	private String formatCount(int temp) {
		String output = "0";
		if (temp > 99999999) {
			String mn = String.valueOf(temp / 100000000F);
			float number = new BigDecimal(mn).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
			output = String.valueOf(number) + "亿";
		} else if (temp > 9999) {
			String mn = String.valueOf(temp / 10000F);
			float number = new BigDecimal(mn).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

			output = String.valueOf(number) + "万";
		} else {
			output = String.valueOf(temp);
		}
		return output;
	}
	
	/**
	 * Overwrites each chapter's select value with 2 if it is downloaded and 0 if not, so no other
	 * value survives a refresh.
	 */
	public void refreshChapterSelect() {
        int size = chapters.size();
        
        for (int i = 0; i < size; i++) {
        	
        	CartoonBookChapterInfo info = chapters.get(i);
        	int cid = info.getCid();
        	if (this.chapterManager.isDownloaded(cid)) {
        		info.setSelect(2);
        	} else {
        		info.setSelect(0);
        	}
        	
        }
   
        
    }
    public void notifyAdapter() {
        if (chapterAdapter != null) {
            chapterAdapter.notifyDataSetChanged();
        }
    }
	/**
	 * 绑定书籍基本信息
	 */
	private void bindBookInfo() {
		if (collected) {
            CollectBook collectInfo = new CollectBook();
            collectInfo.setBookInfo(bookInfo);
			collectInfo.setUserId(appContext.getUserId());
			CollectLoader.cacheCollect(collectInfo);
		}
		if (bookInfo != null) {
            if (!StringUtils.isEmpty(bookInfo
                    .getThumb_2())) {
                Uri uri = Uri.parse(bookInfo.getThumb_2());
                coverView.setImageURI(uri);
            }
            authorText.setText(bookInfo.getAuthor());
            descText.setText(bookInfo.getTitle());
            updateFlagText.setText(bookInfo.getGx_TypeText());
            popularityText.setText("人气：" + AppUtils.formatNumber(bookInfo.getHit()));
            clickNumText.setText("点击：" + AppUtils.formatNumber(bookInfo.getHit_num()));
			// 评分
            SpannableString stringSpan = new SpannableString("" + bookInfo.getScoreStr());
            // Style 1 covers the first two characters and style 2 the third. getScoreStr() must
            // therefore yield at least three characters, so "8.5" is split into "8." and "5".
            stringSpan.setSpan(new TextAppearanceSpan(this, R.style.scoreTextstyle1),0,2, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);//第一种样式
            stringSpan.setSpan(new TextAppearanceSpan(this, R.style.scoreTextstyle2),2,3, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);//样式
            scoreText.setText(stringSpan, TextView.BufferType.SPANNABLE);
            scoreText.setIncludeFontPadding(false);
            if (bookInfo.getGet_coin()==1){
                // 显示道具打赏
                dsBtn.setVisibility(View.VISIBLE);
				// 获取捐赠用户分页
				loadCoinGives();
				loadContributionRank();

			}else {
                // 隐藏道具打赏，贡献值，用户捐赠
                dsBtn.setVisibility(View.GONE);
                newsLayout.setVisibility(View.GONE);
			}
        }
    }
    
    
    /**
     * The cid and position of the last read chapter from the stored read state, or -1 when there
     * is no record. They are refreshed in onResume.
     */
    private int readChapterCid = -1;
    private int readChapterPos = -1;
    private boolean collected = false;
    /**
     * These values double as indexes into tabTexts and tabViews.
     */
    private static final int TAB_INTRO = 1;
    private static final int TAB_DESC = 0;
    private static final int TAB_COMMENT = 2;
    private Map<String, Integer> propsIcons = new HashMap<>();
    /**
     * tabIndex is the last tab chosen by a click. currentTab is where the indicator sits, and -1
     * means it has not been placed yet.
     */
    private int tabIndex = TAB_DESC;
    private TextView[] tabTexts = new TextView[3];
    private View[] tabViews = new View[3];
    private int currentTab = -1;
    /**
     * A stored cid other than -1 switches the button to continue-reading and remembers the
     * chapter. Otherwise both fields reset to -1.
     */
    protected void updateReadButton(AppContext app) {
    	CartoonBookReadStateInfo read = app.getApiClient().getReadState(app.getUserId(), bookId);
        if (read.getCid() != -1) {
            // 目前有阅读记录的
            readBtn.setText(this.getResources().getString(R.string.continue_read));
            readChapterCid = read.getCid();
            readChapterPos = read.getCpos();
        } else {
            readBtn.setText(this.getResources().getString(R.string.begin_read));
            readChapterCid = -1;
            readChapterPos = -1;
        }
    }

    /**
     * Starts a tag search on the label's name and id when networkChecker lets it proceed.
     */
    private void openSearchResult(BookLabel info) {
        if (networkChecker.tryProceed(baseContext)) {
            SearchResult.SearchParams params = new SearchResult.SearchParams();
            params.keyword = info.mLabelName;
            params.category = info.mLabelId;
            params.type = SearchBar.MODE_TAG;
            params.from = 1;
            SearchResult.launch(baseContext, params, false);
        }
    }

    /**
     * Offline shows a toast, a logged-in user gets the reward screen with a bottom slide-in, and
     * anyone else goes to login.
     */
    private void openReward() {

		if (!appContext.isNetworkConnected()) {
			Toast.makeText(this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
		} else if (appContext.isLoggedIn()) {
			Intent intent = new Intent(this, PropsRewardActivity.class);
			intent.putExtra("bookid", bookId);
			intent.putExtra("author", bookInfo.getAuthor());
			AppUtils.startActivityWithIntent(this, PropsRewardActivity.class, intent);
			overridePendingTransition(R.anim.mine_push_bottom_in,
                    R.anim.mine_push_bottom_out);
		} else {
			startActivity(new Intent(this, LoginUI.class));
		}
	}

    private void shareBook() {
        if (chapters != null && chapters.size() != 0) {
            // The shared chapter id is the last element of chapters, which changes when the sort
            // button reverses the list. An empty list gives a toast instead.
            ShareContent content = ShareContentFactory.create(bookInfo, "" + chapters.get(chapters.size() - 1).getCid(), this, null);

            // The dialog and its listener are created once. A successful share shows a toast and
            // reports it through recordShare.
            if (shareDialog == null) {
                shareDialog = new ShareDialog(this, new ShareAction(this));
                shareDialog.setShareListener(new UMShareListener() {
                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        Toast.makeText(StripManDetailActivity.this, share_media + " 分享成功啦", Toast.LENGTH_SHORT).show();
                        recordShare(share_media);
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {

                    }
                });
            }
            shareDialog.setContent(content);
            shareDialog.show();
        } else {
            Toast.makeText(baseContext, "未获取章节信息,无法分享", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only logged-in users report the share. The signature is built from the parameter map, while
     * ShareTask gets the same values as separate arguments.
     */
    private void recordShare(SHARE_MEDIA share_media) {
        final AppContext app = AppUtils.getAppContext(baseContext);
        if (app.isLoggedIn()) {
            Map<String, Object> params = new HashMap<>();
            params.put("ui_id", 0);
            params.put("ui", uiType);
            params.put("userid", app.getUserId());
            params.put("bid", bookId);
            params.put("platform", share_media.toString());
            String sign = SignUtils.sign(params);
            ShareTask shareTask = new ShareTask(baseContext, app.getUserId(), bookId, sign, share_media.toString());
            shareTask.setType(uiType);
            shareTask.setCallback(new ApiRequest.ApiCallback() {

                @Override
                public void onSuccess(Object data, Map<String, Object> params, Map<String, File> files) {
                    if (data != null) {
                        GetScoreInfo info = (GetScoreInfo) data;
                        AppUtils.showScore(info, baseContext);
                    }
                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onRequestError(RequestError error, Map<String, Object> params, Map<String, File> files) {

                }

                @Override
                public void onApiError(ApiError error, Map<String, Object> params, Map<String, File> files) {

                }
            });
            shareTask.execute();
        }
    }

    /**
     * Asks the server whether the book is collected and applies the answer to both the field and
     * the button. Errors leave the current state as it is.
     */
    protected void checkCollectStatus(int bookId) {
        if (bookId != -1) {
            final AppContext app = AppUtils.getAppContext(this);
            CollectLoader
                    .isCollectedRemote(
                            app,
                            app.getUserId(),
                            bookId,
                            new ApiRequest.ApiCallback() {

                                @Override
                                public void onSuccess(Object data, Map<String, Object> params, Map<String, File> files) {
                                    boolean collected = (Boolean) data;
                                    StripManDetailActivity.this.collected = collected;
                                    setCollectedState(collected);
                                }

                                @Override
                                public void onFinish() {

                                }

                                @Override
                                public void onRequestError(RequestError error, Map<String, Object> params, Map<String, File> files) {
                                }

                                @Override
                                public void onApiError(ApiError error, Map<String, Object> params, Map<String, File> files) {
                                }
                            });
        }
    }

    /**
     * Runs only when checkNetworkAndTip() returns false and no toggle is in flight. The button's
     * checked state chooses add or remove. Logged-in users go through the server and the local
     * store is updated on success. Logged-out users change only the local store, with user id 0.
     */
    private void toggleCollect() {
        if (!appContext.checkNetworkAndTip() && !collecting) {
            collecting = true;
            final AppContext app = AppUtils.getAppContext(baseContext);
            final int userId = app.getUserId();
            if (!collectBtn.isChecked()) {
                final CollectBook info = new CollectBook();
                info.setBookInfo(bookInfo);
                info.setUserId(userId);
                if (app.isLoggedIn()) {
                    CollectLoader
                            .addCollectRemote(app, info, userId, new CollectLoader.AddCollect.SetPushCallback() {
                                @Override
                                public void onSetSuccess(int book, int user) {
                                    CollectLoader.saveCollectLocal(app, info, userId, true);
                                    setCollectedState(true);

                                }

                                @Override
                                public void onSetFailure(int book, int user) {
                                    setCollectedState(false);
                                }
                            });
                } else {
                    boolean collected = CollectLoader.saveCollectLocal(app, info, 0,
                            true);
                    setCollectedState(collected);
                }
                // The push prompt check runs right after an add is started, whether or not the
                // user is logged in.
                CartoonHelper.checkPushNotify(app, statsTask);
            } else {
                if (app.isLoggedIn()) {
                    CollectLoader
                            .removeCollectRemote(app, bookId, userId,new CollectLoader.RemoveCollect.CancelPushCallback(){
                                @Override
                                public void onCancelSuccess(int book, int user){
                                    CollectLoader.removeCollectLocal(app, bookId, userId, true);
                                    setCollectedState(false);
                                }
                                @Override
                                public void onCancelFailure(int book, int user){
                                    setCollectedState(true);
                                }
                            });
                } else {
                    CollectLoader.removeCollectLocal(app, bookId, 0, true);
                    setCollectedState(false);
                }
                
            }
        }
    }

    /**
     * The single place that updates the field, the checked state and the label, and it also ends
     * the collecting guard.
     */
    protected void setCollectedState(boolean collected) {
        this.collected = collected;
        collectBtn.setChecked(this.collected);


        if (this.collected) {
            collectBtn.setText(this.getResources().getString(R.string.del_strip_collect));
        } else {
            collectBtn.setText(this.getResources().getString(R.string.add_strip_collect));
        }
        collecting = false;
    }

    /**
     * 打开阅读器
     *
     * @param bookid
     * @param chapterid
     * @param pos
     */
    protected void openReader(int bookid, int chapterid, int pos) {
        boolean isFirstChapter;
        if (pos == 0 && sortText.getText().toString().equals("正序")) {
            isFirstChapter = true;
        } else {
            isFirstChapter = false;
            if (pos == chapters.size() - 1 && sortText.getText().toString().equals("倒序") && isFinish) {
                ActivityStack.getInstance().removeActivity(this);
            }
        }
        TiaomanReadActivity.launchReader(bookid, chapterid, pos,
                isFirstChapter, this, bookInfo.getTitle(), bookInfo.getThumb(), null, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout://返回
                ActivityStack.getInstance().removeActivity(
                        StripManDetailActivity.this);
                break;
            case R.id.iv_strip_man_detail_download:
                Intent intent = new Intent(StripManDetailActivity.this, TiaomanDownloadActivity.class);
                intent.putExtra("bookid", bookId);
                intent.putExtra("bookinfo", bookInfo);
                AppUtils.startActivityWithIntent(StripManDetailActivity.this, TiaomanDownloadActivity.class, intent);
                break;

            case R.id.collect_btn: // 收藏
                toggleCollect();

                break;
            case R.id.sort_txt: // 正序倒序
                // Both branches reverse chapters in place and flip the label and its icon, so each
                // tap swaps the order and the label together.
                if (sortText.getText().equals("倒序")) {
                    Collections.reverse(chapters);
                    chapterAdapter.notifyDataSetChanged();
                    sortText.setText("正序");
                    Drawable drawable = getResources().getDrawable(R.drawable.strip_chapter_sort_positive);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    sortText.setCompoundDrawables(null, null, drawable, null);
                } else {
                    Collections.reverse(chapters);
                    chapterAdapter.notifyDataSetChanged();
                    sortText.setText("倒序");
                    Drawable drawable = getResources().getDrawable(R.drawable.strip_chapter_sort_inverted);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    sortText.setCompoundDrawables(null, null, drawable, null);
                }
                break;
            case R.id.read_btn: // 阅读
                if (appContext.isNetworkConnected()) {
                    if (networkChecker.tryProceed(baseContext)) {
                        // Starts at index 1 and cid 0. A stored read record wins; otherwise the
                        // last entry of bookInfo's chapter list is used. cid 0 means nothing to
                        // open.
                        int index = 1, cid = 0;
                        if (this.readChapterCid != -1 && this.readChapterPos != -1) {
                            cid = this.readChapterCid;
                            index = this.readChapterPos;
                        } else {
                            if (this.bookInfo.getChapterList().size() > 0) {
                                index = bookInfo.getChapterList().size() - 1;
                                cid = ((CartoonBookChapterInfo) bookInfo.getChapterList().get(index)).getCid();
                            }
                        }
                        if (cid != 0) {

                            int size;
                            List<CartoonBookChapterInfo> chapterList = bookInfo.getChapterList();
                            size = chapterList.size();
                            boolean get = false;
                            int chapterIndex = 0;
                            if (size != 0) {
                                // The chapter is looked up by cid in bookInfo's list, falling back
                                // to the first entry when it is not found. selectedIndex is then
                                // its row in chapters, as the purchase callbacks need.
                                for (int i = 0; i < size; i++) {
                                    if (chapterList.get(i).getCid() == cid) {
                                        get = true;
                                        chapterIndex = i;
                                        break;
                                    }
                                }
                                if (!get) chapterIndex = 0;
                                CartoonBookChapterInfo chapter = chapterList.get(chapterIndex);
                                selectedIndex = chapters.indexOf(chapter);
                                chapterPosition = index;
                                fetchChapter(chapter, index);
                            }
                        }
                    }
                } else {
					appContext.checkNetworkAndTip();
                }
                break;
            case R.id.share_btn: // 分享
                shareBook();
                break;
            case R.id.ds_btn: // 道具打赏
                openReward();
                break;
        }
    }

    /**
     * These four interface callbacks only mirror the server result onto the collect button.
     */
    @Override
    public void onSetSuccess(int book, int user) {
        // SetPushCallback
        setCollectedState(true);
    }

    @Override
    public void onSetFailure(int book, int user) {
        // SetPushCallback
        setCollectedState(false);

    }

    @Override
    public void onCancelSuccess(int book, int user) {
        // CancelPushCallback
        setCollectedState(false);

    }

    @Override
    public void onCancelFailure(int book, int user) {
        // CancelPushCallback
        setCollectedState(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share SDK receives every result here so its share callbacks can fire.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // Code 10 with RESULT_OK reloads the read flags and switches to the chapter tab. Code 12
        // reloads comments. Code 100 applies the new coin balance and runs the purchase decision
        // again.
        if (resultCode == RESULT_OK && requestCode == 10) {
            if (data != null) {
                isRead = data.getBooleanExtra("isRead", false);
                isFinish = data.getBooleanExtra("isfinish", false);
            }
            switchTab(TAB_INTRO, true);
        } else if (resultCode == RESULT_OK && requestCode == 12) {
			loadComments();
		} else if (resultCode == RESULT_OK && requestCode == 100 && data != null) {
            String cur_coin = data.getStringExtra("cur_coin");
            if (cur_coin != null) {
                // The returned balance replaces both coin and the pop data's coin, so
                // handlePayDialog compares the new amount with the price.
                coin = Integer.parseInt(cur_coin);
                payDialogBean.setCoin(coin);
            }
            Toast.makeText(this, "充值成功", Toast.LENGTH_SHORT).show();
            handlePayDialog(payDialogBean);

        }
    }

	/**
	 * Refreshes the read button, collect state, download marks and, on the comment tab, the
	 * comments. If a logged-in user returns while a buy or recharge dialog is still showing, the
	 * dialog closes and the locked chapter is fetched again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        if (bookId != -1) {
	        updateReadButton(appContext);
	        checkCollectStatus(bookId);
        }
        refreshChapterSelect();
        
        if (chapterAdapter.getState() == 2
                || chapterAdapter.getState() == 3) {
            loadComments();
        }
		notifyAdapter();
        if (appContext.isLoggedIn()) {
            if (payDialog != null && payDialog.isShowing()) {
                payDialog.dismiss();
                fetchChapter(lockedChapter, chapterPosition);
            } else {
                if (buyDialog != null && buyDialog.isShowing()) {
                    buyDialog.dismiss();
                    fetchChapter(lockedChapter, chapterPosition);
                }
            }
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadingDialog != null) {
    		if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
    		loadingDialog = null;
    	}
		if (statsTask != null) {
			statsTask.cancel();
			statsTask = null;
		}
        // Removing the handler callbacks stops the auto-scroll runnable, and clearing the flag
        // keeps it from re-posting.
        scrollHandler.removeCallbacksAndMessages(null);
        resetScrollFlag();
        ButterKnife.unbind(this);
        ActivityStack.getInstance().removeActivity(
                StripManDetailActivity.this);
	}
	/**
	 * On the first focus the header has been laid out, so view positions are valid and the
	 * indicator can be placed under the chapter tab.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && currentTab == -1) {
			selectTab(TAB_INTRO);
		}
	}
	//当Tab选中时
	protected void selectTab(int index) {
		
		// Slides the indicator from its laid-out left edge to the centre of the chosen tab and
		// recolours the tab texts and the comment badge for that tab.
		View view = tabViews[index];
		@SuppressWarnings("unused")
		TextView tabText = tabTexts[index];

		// A tab at left 360 and width 360 has its centre at 540. With a 60 px indicator the target
		// is 510.
		int widthCenter = view.getLeft() + view.getWidth() / 2;
		int targetLocation = widthCenter - tabIndicator.getWidth() / 2;
		
		int indicatorLeft = tabIndicator.getLeft();
	    TranslateAnimation animation = new TranslateAnimation(indicatorLeft, targetLocation, 0, 0);
        animation.setDuration(100);
        animation.setFillAfter(true);
        tabIndicator.startAnimation(animation);
        currentTab = index;
		if (index == TAB_DESC) {
            commentNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
            commentNumText.setTextColor(getResources().getColor(
					R.color.to_top_color));
			tabTexts[0].setTextColor(getResources().getColor(R.color.update_txt_color));
			tabTexts[1].setTextColor(getResources().getColor(R.color.nomal_txt_color));
			tabTexts[2].setTextColor(getResources().getColor(R.color.nomal_txt_color));
			
		} else if (index == TAB_INTRO) {
            commentNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
            commentNumText.setTextColor(getResources().getColor(
					R.color.to_top_color));
			tabTexts[0].setTextColor(getResources().getColor(R.color.nomal_txt_color));
			tabTexts[1].setTextColor(getResources().getColor(R.color.update_txt_color));
			tabTexts[2].setTextColor(getResources().getColor(R.color.nomal_txt_color));
			
		} else {
            commentNumText.setBackgroundResource(R.drawable.comment_num_bg);
            commentNumText.setTextColor(getResources().getColor(
					R.color.square_detail_bottom_text));
			tabTexts[0].setTextColor(getResources().getColor(R.color.nomal_txt_color));
			tabTexts[1].setTextColor(getResources().getColor(R.color.nomal_txt_color));
			tabTexts[2].setTextColor(getResources().getColor(R.color.update_txt_color));
		}
		
	}
	
	/**
	 * Does nothing until selectTab has placed the indicator once. After that it animates from the
	 * current tab's centre to the clicked one and records the new tab.
	 */
	private void moveTabIndicator(int clickedIndex) {
		
		
		View clickedView = tabViews[clickedIndex];
		if (currentTab == -1) {
			return;
		}
		View currentView = tabViews[currentTab];
		int currentLeft = currentView.getLeft() + currentView.getWidth() / 2 - tabIndicator.getWidth() / 2;
        int startLeft = clickedView.getLeft() + clickedView.getWidth() / 2 - tabIndicator.getWidth() / 2;
		TranslateAnimation animation = new TranslateAnimation(currentLeft, startLeft, 0, 0);
        animation.setDuration(100);
        animation.setFillAfter(true);
        tabIndicator.startAnimation(animation);
		if (clickedIndex == TAB_DESC) {
            commentNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
            commentNumText.setTextColor(getResources().getColor(
					R.color.to_top_color));
			tabTexts[0].setTextColor(getResources().getColor(R.color.update_txt_color));
			tabTexts[1].setTextColor(getResources().getColor(R.color.nomal_txt_color));
			tabTexts[2].setTextColor(getResources().getColor(R.color.nomal_txt_color));
			
		} else if (clickedIndex == TAB_INTRO) {
            commentNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
            commentNumText.setTextColor(getResources().getColor(
					R.color.to_top_color));
			tabTexts[0].setTextColor(getResources().getColor(R.color.nomal_txt_color));
			tabTexts[1].setTextColor(getResources().getColor(R.color.update_txt_color));
			tabTexts[2].setTextColor(getResources().getColor(R.color.nomal_txt_color));
			
		} else {
            commentNumText.setBackgroundResource(R.drawable.comment_num_bg);
            commentNumText.setTextColor(getResources().getColor(
					R.color.square_detail_bottom_text));
			tabTexts[0].setTextColor(getResources().getColor(R.color.nomal_txt_color));
			tabTexts[1].setTextColor(getResources().getColor(R.color.nomal_txt_color));
			tabTexts[2].setTextColor(getResources().getColor(R.color.update_txt_color));
		}
		currentTab = clickedIndex;
		
	}
	
	/**
	 * Always moves the indicator. When fromUser is set, it also switches the list content: the
	 * description or chapters without the footer, or comments with the footer, where a failed load
	 * shows state 4 and hides the entry link.
	 */
	private void switchTab(int index, boolean fromUser) {
		moveTabIndicator(index);
		if (fromUser) {
			
			if (index == TAB_DESC) {
				removeCommentFooter();
				chapterHeaderLayout.setVisibility(View.GONE);
				chapterAdapter.setState(0);
				chapterAdapter.setDetailInfo(bookInfo);
				notifyAdapter();
			} else if (index == TAB_INTRO) {
				removeCommentFooter();
				chapterHeaderLayout.setVisibility(View.VISIBLE);
				chapterAdapter.setState(1);
				notifyAdapter();
	            // Going back to chapters re-runs the one-time scroll check, so a pending read jump
	            // happens on that tab.
	            this.uiHandler.sendEmptyMessage(MSG_CHECK_SCROLL);
			} else if (index == TAB_COMMENT) {
				addCommentFooter();
				if (commentLoadFailed) {
					commentEnterLayout.setVisibility(View.INVISIBLE);
					chapterAdapter.setState(4);
					
				} else {
					commentEnterLayout.setVisibility(View.VISIBLE);
					if (comments.size() == 0) {
						chapterAdapter.setState(3);
					} else {
						chapterAdapter.setState(2);
						chapterAdapter.setComments(comments);
					}
				}
				chapterHeaderLayout.setVisibility(View.GONE);
				notifyAdapter();
			}
		}
	}
	
	/**
	 * Also removes this activity from ActivityStack when it finishes.
	 */
	@Override
	protected void onFinish() {
		super.onFinish();
		ActivityStack.getInstance().removeActivity(
                StripManDetailActivity.this);
	}
}
