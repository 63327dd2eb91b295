/*
 * Shows one novel's detail page and lets the user read, collect, download, share or reward the
 * book. The page covers the cover, metadata, labels, newest chapters, illustrations, same-author
 * books, the contribution rank and feed, and two comment tabs. onCreate first fills the header
 * from the summary passed in the intent, then starts independent loads that each fill their own
 * section when their callback returns. Novel info and the chapter list are read from BookCache
 * when present and otherwise fetched and cached; both bump loadCount, and the loading dialog
 * closes once that counter reaches two. The collected flag, the reading history and the chapter
 * list are shared state that the read, download and collect actions consult. onResume refreshes
 * comments, collect state and history on later visits, and onPause halts the auto-scrolling
 * contribution feed.
 */
package cn.qualelor.cartoon.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.AppPaths;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.AuthorCommentAdapter;
import cn.qualelor.cartoon.adapter.BookImageAdapter;
import cn.qualelor.cartoon.adapter.CommentAdapter3;
import cn.qualelor.cartoon.adapter.NovelGridAdapter;
import cn.qualelor.cartoon.adapter.NovelLabelAdapter;
import cn.qualelor.cartoon.api.BookCache;
import cn.qualelor.cartoon.api.UiHelper;
import cn.qualelor.cartoon.bean.CoinGive;
import cn.qualelor.cartoon.bean.CoinGiveInfo;
import cn.qualelor.cartoon.bean.CoinRank;
import cn.qualelor.cartoon.common.ClickChecker;
import cn.qualelor.cartoon.common.SearchType;
import cn.qualelor.cartoon.http.HttpRequest;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.http.RequestManager;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.model.Comment;
import cn.qualelor.cartoon.model.ScoreInfo;
import cn.qualelor.cartoon.qcRead.ChapterActivity;
import cn.qualelor.cartoon.qcRead.QcBigImageActivity;
import cn.qualelor.cartoon.qcRead.ReadActivity;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.BookHistoryBean;
import cn.qualelor.cartoon.qcbean.BookImageBean;
import cn.qualelor.cartoon.qcbean.ChapterInfo;
import cn.qualelor.cartoon.qcbean.NovelAddCollect;
import cn.qualelor.cartoon.qcbean.NovelDeleteCollect;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.qcbean.NovelDetailPic;
import cn.qualelor.cartoon.qcbean.NovelInfo;
import cn.qualelor.cartoon.qcbean.NovelOtherInfo;
import cn.qualelor.cartoon.qcdownload.QcDownloadActivity;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareHelper;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util.FileUtils;
import cn.qualelor.cartoon.util.ScreenUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.widget.ExpandableNewTextView;
import cn.qualelor.cartoon.widget.FollowListView;
import cn.qualelor.cartoon.widget.GridImageTxtView;
import cn.qualelor.cartoon.widget.HugeListView;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.ShareDialog;

import com.netlib.http.core.RequestQueue;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener only for the back button, the cover image and the contribution-rank
 * header, which onClick tells apart by view id; every other view gets its own anonymous listener.
 */
public class NovelDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Intent key for the book id. initData reads the same key as a literal, and the value must be
	 * a decimal integer string because many methods pass bookId to Integer.parseInt.
	 */
	public static final String EXTRA_BOOK_ID = "bookid";
	/**
	 * Result code shared by the download and illustration screens; a RESULT_OK reply under it
	 * makes onActivityResult mark the book collected.
	 */
	public static final int REQUEST_CODE = 209;
	private static final int LOAD_STEPS = 2;
	private static final int MAX_TOP_CONTRIBUTORS = 6;
	private static final int SCROLL_DELAY = 2000;
	private static final int MAX_CONTRIBUTION_NEWS = 10;
	public static final String TAG = "NovelDetailActivity";

	TextView authorTxt;
	TextView commentTxt;
	TextView allCommentBtn;		//全部评论
	GridImageTxtView otherGridView;	//同类型图书列表
	ImageView sameGoImage;			//同类图书 更多..图标
	GridImageTxtView sameGridView;	//同作者图书列表
	LinearLayout picLayout;
	LinearLayout labelLayout;
	LinearLayout otherLayout;	//同类型图书父布局
	LinearLayout sameLayout;	//同作者图书父布局
	TextView allAuthorCommentBtn;	//作者区域全部评论入口
	HugeListView authorAreaList;//作者区域评论列表
	LinearLayout authorLayout;	//作者区域父布局
	LinearLayout commentLayout;//普通评论父布局
	ViewFlipper viewFlipper;
	TextView commentTip;
	TextView authorCommentTip;
	ImageView otherGoImage;
	TextView gotoReadText;	//开始阅读
	ImageView illustrationGoImage;//前往插图
	ImageView tabIndicator;//tab指示器
	RelativeLayout authorTab;
	RelativeLayout commentTab;
	RelativeLayout headLayout;//头信息父布局
	FrameLayout startReadLayout;//开始阅读布局
	LinearLayout newestChapterLayout;//最新话
	private ShareDialog shareDialog;
	private Activity activity;
	private List<BookImageBean> picList;
	private BookImageAdapter picAdapter;
	private ArrayList<NovelDetailInfo.NovelDetailLabel> labelList;
	private NovelLabelAdapter labelAdapter;
	private List<NovelDetailInfo> otherList;
	private NovelGridAdapter otherAdapter;
	private List<NovelDetailInfo> sameList;
	private NovelGridAdapter sameAdapter;
	/**
	 * Server-side detail set by showNovelInfo. It stays null until cached or fetched info arrives,
	 * so the actions that read its title or thumb guard against null.
	 */
	private NovelDetailInfo novelInfo;	//小说信息
	/**
	 * Reading history for this book and the current user, reloaded on every onResume; when
	 * present, startRead resumes at its chapter id and mindex.
	 */
	private BookHistoryBean history;
	/**
	 * Chapter handed to ReadActivity. It defaults to the first chapter and is replaced by the
	 * history chapter when that cid is found in chapterList.
	 */
	private ChapterInfo currentChapter;//当前阅读章节
	private String bookId;
	/**
	 * Keeps collectNovel from sending overlapping add/remove requests. It is set when a request
	 * starts and cleared by setCollected, which both the success and error listeners call.
	 */
	private boolean collectBusy;	//是否向服务器请求收藏中
	/**
	 * Filled by parseChapters from cache or network; null until then, which makes startRead do
	 * nothing.
	 */
	private ArrayList<ChapterInfo> chapterList;//章节列表
	/**
	 * Also copied into the static ApiUrls.cdnUrl, so other screens see the CDN of the most
	 * recently parsed book.
	 */
	private String cdnUrl;//资源读取CDN地址
	/**
	 * Image host from the illustration response, forwarded to the big-image viewer together with
	 * the picture list.
	 */
	private String picHost;//图片HOST
	/**
	 * Set on each onResume and used by refreshCollectState to look up the local collect record.
	 */
	private int userId;
	private ClickChecker clickChecker;
	/**
	 * Counts finished novel-info and chapter loads; dismissLoading closes the dialog at two and
	 * resets the counter to zero.
	 */
	private int loadCount;	//已完成的加载数
	TextView picAuthorText;//插画作者
	TextView contributionCountText;
	ScrollView contributionScroll;
	LinearLayout contributionNewsLayout;
	LinearLayout contributionTopLayout;
	LinearLayout contributionNewsContent;
	RelativeLayout contributionContentLayout;
	ImageButton fansButton;
	TextView commentNumText;
	protected AuthorCommentAdapter authorCommentAdapter;//作者区域评论适配器
	protected CommentAdapter3 commentAdapter;//普通评论适配器
	RequestQueue requestDispatcher;
	private CheckedTextView rewardCheck;//打赏
	private AppContext appContext;
	private BookCache bookCache;
	private NovelDetailInfo bookInfo;	//从上一页带入的信息
	TextView titleText;
	SimpleDraweeView coverImage;
	CheckedTextView favorCheck;
	TextView nameText;
	TextView statusText;
	TextView authorText;
	TextView viewsText;
	ExpandableNewTextView contentText;
	TextView countText;
	TextView dateText;
	RecyclerView picRecycler;
	FollowListView labelsView;
	/**
	 * Holds at most three author-area comments, which loadAuthorComments copies from the latest
	 * response.
	 */
	private List<Comment> authorComments = new ArrayList<>();//作者评论列表
	/**
	 * Holds at most three normal comments, trimmed the same way by loadComments.
	 */
	private List<Comment> comments = new ArrayList<>();//普通评论列表
	/**
	 * Index 0 is the author tab and index 1 the comment tab; tabViews uses the same indexes, and
	 * moveIndicator reads both with one tab number.
	 */
	private TextView[] tabTitles = new TextView[2];//tab标题栏
	private View[] tabViews = new View[2];//tab内容栏
	/**
	 * Local mirror of the collect state; it decides whether collectNovel adds or removes and is
	 * passed to the reading and chapter screens.
	 */
	private boolean collected = false;//是否收藏
	/**
	 * Lets onResume skip its reloads on the first resume, because onCreate has just started the
	 * same loads.
	 */
	private boolean firstResume = true;
	/**
	 * Tab the indicator currently sits under; moveIndicator animates from it and then updates it.
	 */
	private int currentTab = 0;
	protected LoadingDialog loadingDialog = null;
	/**
	 * Main-thread handler that runs the contribution-feed scroll chain and its snap-back posts.
	 */
	private Handler handler = new Handler();
	/**
	 * Index of the next feed child to scroll to. It is a field, so a restarted scroll chain
	 * continues from where the last one stopped.
	 */
	private int scrollIndex = 0;
	/**
	 * Checked at each run of the scroll task; clearing it stops the chain after the run that is
	 * already pending.
	 */
	boolean autoScroll = true;
	/**
	 * Maps prop names as they appear in CoinGive.getGoods_name() to local drawables;
	 * createNewsView shows an icon only for names found here.
	 */
	private Map<String, Integer> propIcons = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("NovelDetailActivity");
		ShelfState.init();
		setContentView(R.layout.activity_novel_detail);
		propIcons.put("\u866b\u5a18\u7684\u89d2\u89d2", R.drawable.props_angle);
		propIcons.put("\u50ac\u66f4\u5361", R.drawable.props_card);
		propIcons.put("\u5e94\u63f4\u68d2", R.drawable.props_baton);
		propIcons.put("\u54b8\u9c7c", R.drawable.props_fish);
		propIcons.put("\u660e\u663e\u4e0d\u8bb8\u7684\u624b\u529e", R.drawable.props_dont);
		propIcons.put("\u60c5\u4e66", R.drawable.props_letter);
		// Order matters: initData sets appContext, bookId and bookInfo; initView binds the views;
		// setupViews wires the adapters. showIntentInfo needs both the views and bookInfo before
		// the loads start.
		initData();
		initView();
		setupViews();
		showIntentInfo();
		// Each load below fills its own section in its callback. Only novel info and chapters
		// count toward loadCount.
		loadNovelInfo();
		loadChapters();
		loadContributionRank();
		loadContributionNews();
		loadPics();
		loadSameNovels();
		loadAuthorComments(bookId, 0);
		loadComments(bookId, 0);
		// The blocking dialog is shown unless both counted loads have already finished;
		// dismissLoading closes it once the count reaches two.
		if (loadCount < 2) {
			loadingDialog = new LoadingDialog(this, true);
			loadingDialog.show();
		}
	}

	/**
	 * 先显示上一页带入的信息
	 */
	private void showIntentInfo() {
		// Does nothing when no summary was passed. Missing text fields fall back to empty strings,
		// and showNovelInfo later overwrites these views with server data.
		if (bookInfo != null) {
			if (!TextUtils.isEmpty(bookInfo.getThumb_big())) {
				Uri uri = Uri.parse(bookInfo.getThumb_big());
				coverImage.setImageURI(uri);
			}
			statusText.setText(TextUtils.isEmpty(bookInfo.getStatusText()) ? "" : bookInfo.getStatusText());
			setBookName(TextUtils.isEmpty(bookInfo.getTitle()) ? "" : bookInfo.getTitle());
			String author = new StringBuilder()
					.append(getResources().getString(R.string.pic_novel_author_title))
					.append(TextUtils.isEmpty(bookInfo.getAuthor()) ? "" : bookInfo.getAuthor()).toString();
			authorText.setText(author);
			viewsText.setText(AppUtils.formatViews(bookInfo.getViews()));
			contentText.setExpandableText(TextUtils.isEmpty(bookInfo.getDescription()) ? "" : bookInfo.getDescription());
			// getUpdatetime is in seconds. Multiplying by the long literal 1000L gives the
			// milliseconds Date expects (1 becomes 1000) and does the product in long arithmetic.
			String date = "\u66f4\u65b0\u4e8e"
					+ new SimpleDateFormat("yyyy-MM-dd").format(new Date(bookInfo.getUpdatetime() * 1000L));
			dateText.setText(date);
		}
	}

	//基本信息和目录都加载完成后关闭加载框
	private void dismissLoading() {
		// Only the second counted load closes the dialog. Resetting loadCount afterwards means any
		// later counted loads start again from zero.
		if (loadCount >= 2) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadCount = 0;
		}
	}

	private void initData() {
		appContext = AppUtils.getAppContext(this);
		if (appContext != null) {
			// dataInited makes initUserData run once per application context, however many detail
			// pages are opened.
			if (!appContext.dataInited) {
				appContext.initUserData();
				appContext.dataInited = true;
			}
			bookCache = appContext.getBookCache();
			// bookId and the other fields stay null if appContext is null. The page assumes both a
			// live app context and a numeric book id.
			bookId = getIntent().getStringExtra("bookid");
			activity = this;
			requestDispatcher = new RequestQueue(this);
			clickChecker = new ClickChecker();
			// Optional summary from the previous page under the key "info"; when it is null,
			// showIntentInfo leaves the header empty until server data arrives.
			bookInfo = (NovelDetailInfo) getIntent().getSerializableExtra("info");
		}
	}

	private void initView() {
		// Only finds views and attaches click handlers. Adapters and list data are created in
		// setupViews, which must run after this.
		titleText = (TextView) findViewById(R.id.title_txt);
		coverImage = (SimpleDraweeView) findViewById(R.id.iv_novel_detail_show);
		coverImage.setOnClickListener(this);
		favorCheck = (CheckedTextView) findViewById(R.id.ctv_novel_detail_favor);
		favorCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collectNovel();
			}
		});
		nameText = (TextView) findViewById(R.id.tv_novel_detail_info_name);
		statusText = (TextView) findViewById(R.id.tv_novel_detail_info_status);
		authorText = (TextView) findViewById(R.id.tv_novel_detail_info_author);
		viewsText = (TextView) findViewById(R.id.tv_novel_detail_info_views);
		contentText = (ExpandableNewTextView) findViewById(R.id.tv_novel_detail_info_content);
		countText = (TextView) findViewById(R.id.tv_novel_detail_info_count);
		dateText = (TextView) findViewById(R.id.tv_novel_detail_info_date);
		picRecycler = (RecyclerView) findViewById(R.id.recycle_pic);
		labelsView = (FollowListView) findViewById(R.id.labels_view);
		authorTxt = (TextView) findViewById(R.id.author_txt);
		commentTxt = (TextView) findViewById(R.id.comment_txt);
		allCommentBtn = (TextView) findViewById(R.id.all_comment_btn);
		otherGridView = (GridImageTxtView) findViewById(R.id.other_gridview);
		sameGoImage = (ImageView) findViewById(R.id.iv_novel_detail_same_go);
		sameGridView = (GridImageTxtView) findViewById(R.id.same_gridview);
		picLayout = (LinearLayout) findViewById(R.id.ll_novel_detail_pic);
		labelLayout = (LinearLayout) findViewById(R.id.ll_square_label);
		otherLayout = (LinearLayout) findViewById(R.id.ll_square_other);
		sameLayout = (LinearLayout) findViewById(R.id.ll_square_same);
		allAuthorCommentBtn = (TextView) findViewById(R.id.all_author_comment_btn);
		authorAreaList = (HugeListView) findViewById(R.id.author_area_list);
		authorLayout = (LinearLayout) findViewById(R.id.novel_author_linlay);
		commentLayout = (LinearLayout) findViewById(R.id.novel_comment_linlay);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		commentTip = (TextView) findViewById(R.id.commene_tip);
		authorCommentTip = (TextView) findViewById(R.id.author_commene_tip);
		otherGoImage = (ImageView) findViewById(R.id.iv_novel_detail_other_go);
		otherGoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMoreList();
			}
		});
		gotoReadText = (TextView) findViewById(R.id.tv_gotoread);
		illustrationGoImage = (ImageView) findViewById(R.id.iv_novel_detail_illustration_go);
		illustrationGoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openIllustrations();
			}
		});
		tabIndicator = (ImageView) findViewById(R.id.imgTransTab);
		authorTab = (RelativeLayout) findViewById(R.id.author_layout);
		commentTab = (RelativeLayout) findViewById(R.id.comment_layout);
		headLayout = (RelativeLayout) findViewById(R.id.rl_novel_detail_head);
		startReadLayout = (FrameLayout) findViewById(R.id.fl_novel_detail_start_read);
		startReadLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRead();
			}
		});
		newestChapterLayout = (LinearLayout) findViewById(R.id.ll_novel_detail_chapter_newest);
		picAuthorText = (TextView) findViewById(R.id.tv_novel_detail_info_pic_author);
		contributionCountText = (TextView) findViewById(R.id.tv_contribution_power_count);
		contributionScroll = (ScrollView) findViewById(R.id.sv_contribution_news);
		contributionNewsLayout = (LinearLayout) findViewById(R.id.rl_contribution_news);
		contributionTopLayout = (LinearLayout) findViewById(R.id.rv_contribution_top);
		contributionNewsContent = (LinearLayout) findViewById(R.id.ll_contribution_news_content);
		contributionContentLayout = (RelativeLayout) findViewById(R.id.rl_contribution_content);
		fansButton = (ImageButton) findViewById(R.id.ibtn_fans);
		commentNumText = (TextView) findViewById(R.id.comment_num_txt);
		((RelativeLayout) findViewById(R.id.rl_contribution_top)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.back_layout)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.ll_novel_detail_chapter))
				.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openChapterList();
			}
		});
		((ImageView) findViewById(R.id.iv_novel_detail_download))
				.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDownload();
			}
		});
		((CheckedTextView) findViewById(R.id.ctv_novel_detail_share))
				.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
	}

	private void setupViews() {
		titleText.setText(R.string.novel_detail_title);
		//封面按屏幕宽度 72:43 显示
		ViewGroup.LayoutParams layoutParams = coverImage.getLayoutParams();
		WindowManager windowManager = getWindowManager();
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		// Integer division runs before the multiply, e.g. width 1080 gives 1080/72 = 15, times 43
		// = 645 px, and width 1000 gives 13 × 43 = 559 px.
		layoutParams.height = metrics.widthPixels / 72 * 43;
		coverImage.setLayoutParams(layoutParams);
		RelativeLayout.LayoutParams readParams = (RelativeLayout.LayoutParams) startReadLayout.getLayoutParams();
		// Right margin is a sixteenth of the screen width (1080 → 67 px); bottom margin is
		// space_45 minus half of space_75, truncated to an int.
		readParams.setMargins(0, 0, metrics.widthPixels / 16,
				(int) (getResources().getDimension(R.dimen.space_45)
				- getResources().getDimension(R.dimen.space_75) / 2.0F));
		startReadLayout.setLayoutParams(readParams);
		LinearLayoutManager manager = new LinearLayoutManager(activity);
		// Orientation 0 is LinearLayoutManager.HORIZONTAL, so the illustrations scroll sideways.
		manager.setOrientation(0);
		picRecycler.setLayoutManager(manager);
		picList = new ArrayList<>();
		picAdapter = new BookImageAdapter(picList, activity);
		picAdapter.setOnItemClickListener(new BookImageAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// The viewer gets the tapped index, the whole picture list and the host; title and
				// illustrator are added only once novelInfo has loaded.
				Intent intent = new Intent(activity, QcBigImageActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("list", (Serializable) picList);
				intent.putExtra("host", picHost);
				if (novelInfo != null) {
					intent.putExtra("bookname", novelInfo.getTitle());
					intent.putExtra("authorName", novelInfo.getInset_author_name());
				}
				startActivity(intent);
			}
		});
		picRecycler.setAdapter(picAdapter);
		labelList = new ArrayList<>();
		labelAdapter = new NovelLabelAdapter(activity, 0, labelList);
		labelsView.setAdapter(labelAdapter);
		labelsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tap proceeds only when clickChecker.check returns true. The tapped label's
				// id and name become the search parameters, and openLabelSearch forwards text,
				// click, label and category.
				if (clickChecker.check(activity)) {
					NovelDetailInfo.NovelDetailLabel label = labelList.get(position);
					NovelSearchResultActivity.SearchParams params = new NovelSearchResultActivity.SearchParams();
					params.categoryId = label.getLabel_id();
					params.text = label.getLabelname();
					params.type = SearchType.NOVEL;
					params.page = 1;
					params.label = 1;
					openLabelSearch(NovelDetailActivity.this, params, false);
				}
			}
		});
		otherList = new ArrayList<>();
		otherAdapter = new NovelGridAdapter(otherList, activity, R.layout.edgridviewitem, false);
		otherGridView.setAdapter(otherAdapter);
		otherGridView.setOnItemClickListener(new GridImageTxtView.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position, long id) {
				NovelDetailInfo info = otherList.get(position);
				// Book ids in the grid are numeric and are turned into the string form that bookId
				// uses by concatenating them with an empty string.
				openNovel("" + info.getBookid(), info);
			}
		});
		sameList = new ArrayList<>();
		sameAdapter = new NovelGridAdapter(sameList, activity, R.layout.edgridviewitem, false);
		sameGridView.setAdapter(sameAdapter);
		sameGridView.setOnItemClickListener(new GridImageTxtView.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position, long id) {
				NovelDetailInfo info = sameList.get(position);
				openNovel("" + info.getBookid(), info);
			}
		});
		// Tab 0 pairs the author title with the author tab view, and tab 1 pairs the comment title
		// with the comment tab view; switchTab relies on this pairing.
		tabTitles[0] = authorTxt;
		tabViews[0] = authorTab;
		authorTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTab(0, true);
			}
		});
		tabTitles[1] = commentTxt;
		tabViews[1] = commentTab;
		commentTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTab(1, true);
			}
		});
		fansButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ContributionRankActivity.class);
				// Integer.parseInt throws NumberFormatException if bookId is not a decimal integer
				// string.
				intent.putExtra("id", Integer.parseInt(bookId));
				intent.putExtra("type", 1);
				startActivity(intent);
			}
		});
		allAuthorCommentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAuthorComments();
			}
		});
		// When the adapter reports a change, the author section is reloaded from the server
		// instead of being patched locally.
		authorCommentAdapter = new AuthorCommentAdapter(this, authorComments, 1, new AuthorCommentAdapter.OnDataChangeListener() {
			@Override
			public void onDataChange(int position, int count) {
				loadAuthorComments(bookId, 0);
			}
		});
		authorAreaList.setAdapter(authorCommentAdapter);
		authorAreaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (clickChecker.check(activity)) {
					if (!appContext.isNetworkConnected()) {
						appContext.checkNoNetwork();
					} else {
						Comment comment = authorComments.get(position);
						Intent intent = new Intent(activity, BookCommentDetailsActivity.class);
						// A reply (replyFlag > 0) opens its parent comment and passes the reply's
						// own id as targetid; a top-level comment opens itself.
						if (comment.getReplyFlag() > 0) {
							intent.putExtra("id", comment.getParentId());
							intent.putExtra("targetid", comment.getId());
						} else {
							intent.putExtra("id", comment.getId());
						}
						intent.putExtra("pagetype", 1);
						intent.putExtra("bookid", comment.getBookId());
						startActivityForResult(intent, BookCommentDetailsActivity.REQUEST_CODE);
					}
				}
			}
		});
		allCommentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAllComments();
			}
		});
		HugeListView commentList = (HugeListView) findViewById(R.id.comments_list);
		// Like the author adapter, any reported change triggers a fresh load of the first page of
		// normal comments.
		commentAdapter = new CommentAdapter3(this, comments, 1, new CommentAdapter3.OnDataChangeListener() {
			@Override
			public void onDataChange(int position, int count) {
				loadComments(bookId, 0);
			}
		});
		commentAdapter.setOnItemClickListener(new CommentAdapter3.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				if (clickChecker.check(activity)) {
					Comment comment = comments.get(position);
					Intent intent = new Intent(activity, BookCommentDetailsActivity.class);
					intent.putExtra("id", comment.getId());
					intent.putExtra("bookid", comment.getBookId());
					intent.putExtra("pagetype", 1);
					startActivityForResult(intent, BookCommentDetailsActivity.REQUEST_CODE);
				}
			}
		});
		commentList.setAdapter(commentAdapter);
		// Row taps on normal comments go through commentAdapter's own listener above; this
		// list-level listener does nothing.
		commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
		});
		rewardCheck = (CheckedTextView) findViewById(R.id.da_shang_layout);
		rewardCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The network is checked before login. Offline users get a short toast (duration 0
				// is Toast.LENGTH_SHORT), logged-out users go to the login page, and only
				// connected, logged-in users reach the reward screen.
				if (!appContext.isNetworkConnected()) {
					Toast.makeText(NovelDetailActivity.this,
							"\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e", 0)
							.show();
				} else if (appContext.isLogin()) {
					Intent intent = new Intent(NovelDetailActivity.this, PropsRewardActivity.class);
					intent.putExtra("bookid", Integer.parseInt(bookId));
					intent.putExtra("booktype", 1);
					// Both puts use the key "author", so when novelInfo has loaded, its author
					// replaces the one from the intent summary.
					if (bookInfo != null && bookInfo.getAuthor() != null) {
						intent.putExtra("author", bookInfo.getAuthor());
					}
					if (novelInfo != null && novelInfo.getAuthor() != null) {
						intent.putExtra("author", novelInfo.getAuthor());
					}
					AppUtils.startActivity(NovelDetailActivity.this, PropsRewardActivity.class, intent);
					overridePendingTransition(R.anim.mine_push_bottom_in, R.anim.mine_push_bottom_out);
				} else {
					AppUtils.startActivity(NovelDetailActivity.this, LoginUI.class);
				}
			}
		});
		contributionNewsContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NovelDetailActivity.this, UserGiveActivity.class);
				// Opens the full reward feed for this book; book type 1 is the value every request
				// in this page sends for novels.
				intent.putExtra("bookid", Integer.parseInt(bookId));
				intent.putExtra("booktype", 1);
				AppUtils.startActivity(NovelDetailActivity.this, UserGiveActivity.class, intent);
			}
		});
		// Visibility 8 is View.GONE. The flipper starts holding only the hidden author layout;
		// switchTab later replaces its single child and hides the other layout.
		authorLayout.setVisibility(8);
		viewFlipper.removeAllViews();
		viewFlipper.addView(authorLayout);
	}

	//查看封面大图
	private void showCoverImage() {
		if (novelInfo != null) {
			Intent intent = new Intent(activity, EditorCompleteImagesActivity.class);
			ArrayList<String> paths = new ArrayList<>();
			// Prefers the large thumbnail and falls back to the big one when the large URL is
			// empty; nothing happens before novelInfo loads.
			paths.add(TextUtils.isEmpty(novelInfo.getThumb_large()) ? novelInfo.getThumb_big() : novelInfo.getThumb_large());
			intent.putStringArrayListExtra("paths", paths);
			startActivity(intent);
		}
	}

	//前往贡献榜
	private void openContributionRank() {
		// Same target and extras as the fans button in setupViews: the numeric book id and type 1.
		Intent intent = new Intent(activity, ContributionRankActivity.class);
		intent.putExtra("id", Integer.parseInt(bookId));
		intent.putExtra("type", 1);
		startActivity(intent);
	}

	//贡献榜前几名头像
	private void loadContributionRank() {
		// Requests the first page of the coin rank for this book; the success listener ignores a
		// null result.
		int uid = AppUtils.getAppContext(activity).getUserId();
		HttpRequest request = new HttpRequest(activity, CoinRank.class,
				new HttpRequest.OnSuccessListener() {
			@Override
			public void onSuccess(Object o) {
				if (o != null) {
					CoinRank rank = (CoinRank) o;
					// A non-empty rank shows the contribution block and rebuilds the avatar row;
					// an empty one hides the whole news block.
					if (rank.rank != null && rank.rank.size() > 0) {
						contributionNewsLayout.setVisibility(0);
						contributionContentLayout.setVisibility(0);
						contributionTopLayout.removeAllViews();
						float screenWidth = ScreenUtils.getScreenWidth(activity);
						// Shows at most six avatars, e.g. a rank of nine entries gives six and a
						// rank of four gives four.
						int count = Math.min(6, rank.rank.size());
						float padding = getResources().getDimension(R.dimen.space_5);
						// Each avatar gets a sixth of the width left after six pairs of space_10
						// margins and two paddings; for example, width 1080, space_10 = 30 and
						// padding = 15 give (1080 − 360 − 30) / 6 = 115 px.
						int size = (int) ((screenWidth - getResources().getDimension(R.dimen.space_10) * 2.0F * 6.0F
								- padding * 2.0F) / 6.0F);
						for (int i = 0; i < count; i++) {
							View view = View.inflate(activity, R.layout.item_contribution_strip_top, null);
							SimpleDraweeView headImage = (SimpleDraweeView) view.findViewById(R.id.item_image);
							GenericDraweeHierarchy hierarchy = headImage.getHierarchy();
							hierarchy.setFailureImage(getResources().getDrawable(R.drawable.icon_mine_avatar));
							// A zero corner radius combined with setRoundAsCircle draws each
							// avatar as a circle, with the default avatar drawable as the failure
							// image.
							RoundingParams params = RoundingParams.fromCornersRadius(0.0F);
							params.setRoundAsCircle(true);
							hierarchy.setRoundingParams(params);
							ViewGroup.LayoutParams layoutParams = headImage.getLayoutParams();
							layoutParams.width = size;
							layoutParams.height = size;
							headImage.setLayoutParams(layoutParams);
							contributionTopLayout.addView(view);
							// parseUriOrNull gives null instead of throwing when the head URL is
							// null or cannot be parsed.
							headImage.setImageURI(UriUtil.parseUriOrNull(rank.rank.get(i).head));
						}
					} else {
						contributionNewsLayout.setVisibility(8);
					}
				}
			}
		});
		request.setUrl(ApiUrls.COIN_RANK);
		request.addParam("book_id", bookId);
		request.addParam("userid", Integer.valueOf(uid));
		request.addParam("start", Integer.valueOf(0));
		request.execute();
	}

	//打赏动态
	private void loadContributionNews() {
		int uid = AppUtils.getAppContext(activity).getUserId();
		HttpRequest request = new HttpRequest(activity, CoinGiveInfo.class,
				new HttpRequest.OnSuccessListener() {
			@Override
			public void onSuccess(Object o) {
				if (o != null) {
					CoinGiveInfo info = (CoinGiveInfo) o;
					// The total contribution is formatted by UiHelper.formatCount and shown even
					// when the feed list itself is empty.
					contributionCountText.setText(UiHelper.formatCount(info.getContribute()));
					List<CoinGive> data = info.getData();
					if (data != null && data.size() != 0) {
						// Uses at most the first ten feed entries, e.g. 25 entries give ten views.
						int count = Math.min(data.size(), 10);
						contributionNewsContent.removeAllViews();
						for (int i = 0; i < count; i++) {
							CoinGive give = data.get(i);
							View view = createNewsView(give);
							contributionNewsContent.addView(view);
						}
						//末尾再接上前两条，便于循环滚动
						if (count > 2) {
							for (int i = 0; i < 2; i++) {
								View view = createNewsView(data.get(i));
								contributionNewsContent.addView(view);
							}
						}
						// With a single child, startAutoScroll clears pending callbacks but posts
						// nothing, because it needs at least two children.
						startAutoScroll();
					}
				}
			}
		});
		request.setUrl(ApiUrls2.COIN_GIVE_LIST);
		request.addParam("bookid", bookId);
		request.addParam("userid", Integer.valueOf(uid));
		request.addParam("book_type", Integer.valueOf(1));
		request.addParam("start", Integer.valueOf(0));
		request.addParam("home", Integer.valueOf(1));
		request.execute();
	}

	private View createNewsView(CoinGive give) {
		View view = View.inflate(activity, R.layout.item_contribution_strip_news, null);
		SimpleDraweeView headImage = (SimpleDraweeView) view.findViewById(R.id.head_img);
		TextView contentView = (TextView) view.findViewById(R.id.tv_contribution_news_content);
		TextView timeView = (TextView) view.findViewById(R.id.tv_contribution_news_time);
		TextView goodsNameView = (TextView) view.findViewById(R.id.tv_goodsname);
		TextView goodsCountView = (TextView) view.findViewById(R.id.tv_goodcount);
		contentView.setText(give.getNickname());
		goodsNameView.setText(give.getGoods_name());
		goodsCountView.setText("X" + give.getGoods_count());
		timeView.setText(UiHelper.formatTime(give.getCreatetime()));
		if (propIcons.keySet().contains(give.getGoods_name())) {
			headImage.setImageURI(Uri.parse("res:///" + String.valueOf(propIcons.get(give.getGoods_name()))));
		}
		return view;
	}

	private void stopAutoScroll() {
		autoScroll = false;
	}

	//打赏动态自动滚动
	private void startAutoScroll() {
		// The child count is read once and captured by the task, so children added later do not
		// change where the loop wraps.
		final int count = contributionNewsContent.getChildCount();
		// Drops every pending post on this handler, including an earlier chain and any snap-back,
		// before a new chain is scheduled.
		handler.removeCallbacksAndMessages(null);
		autoScroll = true;
		if (count >= 2) {
			Runnable scrollTask = new Runnable() {
				@Override
				public void run() {
					if (contributionScroll != null && autoScroll) {
						// Trace with twelve children: runs scroll to children 0 through 10, and
						// after child 10 scrollIndex becomes 11, which exceeds count − 2 = 10.
						View childAt = contributionNewsContent.getChildAt(scrollIndex);
						contributionScroll.smoothScrollTo(0, childAt.getTop());
						scrollIndex++;
						// On wrap, a jump to the top is posted 500 ms later and scrollIndex is set
						// to 1, so the next smooth scroll goes to child 1 and the loop looks
						// continuous.
						if (scrollIndex > count - 2) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									contributionScroll.scrollTo(0, 0);
								}
							}, 500L);
							scrollIndex = 1;
						}
						// The task reposts itself every 2000 ms only while autoScroll is true.
						// Once onPause clears the flag, the chain stops at its next run. Each
						// startAutoScroll call clears any pending chain before posting a new one.
						handler.postDelayed(this, 2000L);
					}
				}
			};
			handler.postDelayed(scrollTask, 2000L);
		}
	}

	private void openNovel(String id, NovelDetailInfo info) {
		// Calls ActivityStack.finishActivity for this class before opening the chosen book through
		// UiHelper.openNovelDetail.
		ActivityStack.getInstance().finishActivity(NovelDetailActivity.class);
		UiHelper.openNovelDetail(activity, id, info);
	}

	private void finishPage() {
		// Used by the back button; it goes through ActivityStack with this class instead of
		// calling finish() directly.
		ActivityStack.getInstance().finishActivity(NovelDetailActivity.class);
	}

	private void openChapterList() {
		// Taps are ignored until novelInfo has loaded, because the chapter screen needs the title
		// and thumb.
		if (novelInfo != null) {
			Intent intent = new Intent(activity, ChapterActivity.class);
			intent.putExtra("id", bookId);
			intent.putExtra("name", novelInfo.getTitle());
			intent.putExtra("thumb", novelInfo.getThumb());
			intent.putExtra("collected", collected);
			startActivity(intent);
		}
	}

	private void openDownload() {
		if (!appContext.isLogin()) {
			AppUtils.startActivity(activity, LoginUI.class);
		} else {
			Intent intent = new Intent(activity, QcDownloadActivity.class);
			intent.putExtra("id", bookId);
			if (novelInfo != null) {
				intent.putExtra("name", novelInfo.getTitle());
				intent.putExtra("thumb", novelInfo.getThumb());
			}
			// Logged-out users go to login instead. The download screen's OK result under
			// REQUEST_CODE makes onActivityResult mark the book collected.
			startActivityForResult(intent, REQUEST_CODE);
		}
	}

	//开始/继续阅读
	private void startRead() {
		// Does nothing until chapterList holds at least one chapter.
		if (chapterList != null && !chapterList.isEmpty()) {
			Intent intent = new Intent(activity, ReadActivity.class);
			// Without an earlier choice, reading starts at the first chapter.
			if (currentChapter == null) {
				currentChapter = chapterList.get(0);
			}
			// With history, the chapter whose cid matches is chosen; if none matches,
			// currentChapter keeps its earlier value.
			if (history != null) {
				int cid = history.getCid();
				for (int i = 0; i < chapterList.size(); i++) {
					if (chapterList.get(i).getCid() == cid) {
						currentChapter = chapterList.get(i);
						break;
					}
				}
				int mindex = history.getMindex();
				if (novelInfo != null) {
					intent.putExtra("bookName", novelInfo.getTitle());
					intent.putExtra("bookThumb", novelInfo.getThumb());
				}
				intent.putExtra("cid", cid);
				// cid is sent as an int and mindex as a string, made by concatenating it with an
				// empty string.
				intent.putExtra("mindex", "" + mindex);
			} else {
				// Without history, the title and thumb can only come from novelInfo, so the tap is
				// dropped until it loads.
				if (novelInfo == null) {
					return;
				}
				intent.putExtra("bookid", novelInfo.getBookid());
				intent.putExtra("bookName", novelInfo.getTitle());
				intent.putExtra("bookThumb", novelInfo.getThumb());
			}
			intent.putExtra("chapterinfo", currentChapter);
			intent.putExtra("chapterlist", chapterList);
			intent.putExtra("collected", collected);
			// This put comes last, so "bookid" always ends up as the parsed bookId, replacing the
			// value from novelInfo in the no-history branch.
			intent.putExtra("bookid", Integer.parseInt(bookId));
			startActivity(intent);
		}
	}

	/**
	 * 收藏书籍:收藏 取消 切换
	 */
	private void collectNovel() {
		// Logged-out users are sent to login. A second tap while collectBusy is set does nothing.
		if (!appContext.isLogin()) {
			AppUtils.startActivity(activity, LoginUI.class);
		} else if (!collectBusy) {
			collectBusy = true;
			// The shelf is flagged as changed as soon as a request is attempted, before its
			// outcome is known.
			ShelfState.collectChanged = true;
			// When checkNoNetwork returns true, the busy flag is cleared and no request is sent.
			if (appContext.checkNoNetwork()) {
				collectBusy = false;
			} else {
				final int uid = appContext.getUserId();
				if (!collected) {
					HttpRequest request = new HttpRequest(this, NovelAddCollect.class,
							new HttpRequest.OnSuccessListener() {
						@Override
						public void onSuccess(Object o) {
							if (o != null) {
								setCollected(true);
								// The local collect row takes title and thumb from novelInfo, then
								// from the intent summary, and otherwise uses empty strings.
								appContext.getNovelDb().addCollect(Integer.parseInt(bookId), uid,
										novelInfo != null ? novelInfo.getTitle() : bookInfo != null ? bookInfo.getTitle() : "",
										novelInfo != null ? novelInfo.getThumb() : bookInfo != null ? bookInfo.getThumb() : "");
								//已缓存的目录移到收藏目录下
								if (FileUtils.fileExists(AppPaths.NOVEL_CACHE_PATH, bookId)) {
									boolean moved = FileUtils.moveFile(AppPaths.NOVEL_CACHE_PATH + bookId,
											AppPaths.NOVEL_COLLECT_PATH + bookId);
									System.out.println("\u79fb\u76ee\u5f55------" + moved);
								}
							}
						}
					});
					request.setOnErrorListener(new HttpRequest.OnErrorListener() {
						@Override
						public void onError(HttpResponse response) {
							// Re-applies the unchanged state; the call also clears collectBusy so
							// the button can be tapped again.
							setCollected(collected);
						}
					});
					request.setShowProgress(true);
					request.addParam("bid", bookId);
					request.addParam("userid", Integer.valueOf(uid));
					request.setUrl(ApiUrls.NOVEL_ADD_COLLECT);
					request.execute();
				} else {
					HttpRequest request = new HttpRequest(this, NovelDeleteCollect.class,
							new HttpRequest.OnSuccessListener() {
						@Override
						public void onSuccess(Object o) {
							if (o != null) {
								setCollected(false);
								appContext.getNovelDb().deleteCollect(Integer.parseInt(bookId), uid);
								// After removal, any collected copy of the book folder is deleted
								// along with the local collect row.
								File file = new File(AppPaths.NOVEL_COLLECT_PATH + bookId);
								if (file.exists()) {
									FileUtils.deleteFile(file);
									System.out.println("\u5220\u9664\u4e66----\u6210\u529f");
								}
							}
						}
					});
					request.setOnErrorListener(new HttpRequest.OnErrorListener() {
						@Override
						public void onError(HttpResponse response) {
							setCollected(collected);
						}
					});
					// The delete endpoint takes a JSON array of ids, e.g. bookId "123" is sent as
					// ["123"].
					JSONArray array = new JSONArray();
					array.put(bookId);
					String ids = array.toString();
					request.setShowProgress(true);
					request.addParam("bid", ids);
					request.addParam("userid", Integer.valueOf(uid));
					request.setUrl(ApiUrls.NOVEL_DELETE_COLLECT);
					request.execute();
				}
			}
		}
	}

	//目录先读缓存，没有再请求
	private void loadChapters() {
		// Reads chapter JSON from BookCache slot 4 for this book, the same slot requestChapters
		// writes.
		String json = bookCache.get(Integer.parseInt(bookId), 4);
		if (!TextUtils.isEmpty(json)) {
			// The cache hit is counted before parsing, so a parse failure still counts. This path
			// does not call dismissLoading itself; the other counted load's call closes the
			// dialog.
			loadCount++;
			try {
				parseChapters(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			requestChapters();
		}
	}

	private void requestChapters() {
		LinkedHashMap<String, Object> params = new LinkedHashMap<>();
		params.put("id", bookId);
		// Logged-out users are sent as user id 0.
		params.put("userid", appContext.isLogin() ? appContext.getUserId() : 0);
		params.put("ui", "CatalogueFragment");
		params.put("ui_id", 0);
		RequestBuilder builder = new RequestBuilder(this);
		builder.setPost(false);
		builder.setUrl(ApiUrls.NOVEL_CHAPTER_LIST);
		builder.setParams(params);
		// Only parseResponse and onFinish do work. onFinish counts the load whatever its success
		// flag says, so a failed fetch still lets the dialog close.
		RequestCallback handler = new RequestCallback() {
			@Override
			public void onStart(RequestError info) {}

			@Override
			public void onSuccess(Object result, RequestError info) {}

			@Override
			public void onFailure(HttpResponse response, RequestError info) {}

			@Override
			public void onError(HttpResponse response, RequestError info) {}

			@Override
			public void onFinish(boolean success, RequestError info) {
				loadCount++;
				dismissLoading();
			}

			@Override
			protected HttpResponse parseResponse(String response, HttpResponse httpResponse) throws Exception {
				String data = new JSONObject(response).getString("data");
				// Caches only the inner "data" string for 120 (in BookCache's unit); loadChapters
				// passes that same string straight to parseChapters.
				bookCache.put(Integer.parseInt(bookId), 4, data, 120L);
				parseChapters(data);
				return null;
			}
		};
		requestDispatcher.add(builder, handler);
		// start() is called after each add, so the queue runs even when this is the first request
		// added to it.
		requestDispatcher.start();
	}

	private void parseChapters(String json) throws JSONException {
		// The string must itself hold a chapter array under its own "data" key and a "cdn" string;
		// a missing "cdn" makes getString throw JSONException.
		BaseBean<ArrayList<ChapterInfo>> bean = new Gson()
				.fromJson(json, new TypeToken<BaseBean<ArrayList<ChapterInfo>>>() {}.getType());
		chapterList = bean.getData();
		cdnUrl = new JSONObject(json).getString("cdn");
		// Writes the CDN into a static field shared by the rest of the app.
		ApiUrls.cdnUrl = cdnUrl;
		// The chapters are saved before they are shown; the save runs in the background while the
		// newest-chapter rows are built at once.
		saveChapters();
		showNewestChapters();
	}

	//目录存入数据库
	private void saveChapters() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Deletes this book's stored chapters and then inserts the current list, off the
				// main thread, so the database mirrors the latest list.
				appContext.getNovelDb().deleteChapters(Integer.valueOf(bookId).intValue());
				for (int i = 0; i < chapterList.size(); i++) {
					ChapterInfo info = chapterList.get(i);
					appContext.getNovelDb().addChapter(info);
				}
				System.out.println("------\u76ee\u5f55\u4fdd\u5b58\u6210\u529f---");
				return null;
			}
		}.execute();
	}

	//显示最新三章
	private void showNewestChapters() {
		if (chapterList != null && chapterList.size() > 0) {
			newestChapterLayout.setVisibility(0);
			newestChapterLayout.removeAllViews();
			int size = chapterList.size();
			// Shows the last up to three chapters, newest first: with ten chapters, indexes 9, 8
			// and 7.
			int count = Math.min(chapterList.size(), 3);
			for (int i = 0; i < count; i++) {
				final ChapterInfo chapter = chapterList.get(size - 1 - i);
				final TextView chapterView = (TextView) View.inflate(activity, R.layout.tv_chapter, null);
				chapterView.setText(chapter.getName());
				// The read-record lookup uses the current user id from the app context.
				if (appContext.getNovelDb().getReadRecord(appContext.getUserId(), chapter.getBookid(), chapter.getCid()) != null) {
					chapterView.setTextColor(getResources().getColor(R.color.gray_light));
				}
				chapterView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, ReadActivity.class);
						intent.putExtra("chapterinfo", chapter);
						intent.putExtra("bookid", Integer.parseInt(bookId));
						if (novelInfo != null) {
							intent.putExtra("bookName", novelInfo.getTitle());
							intent.putExtra("bookThumb", novelInfo.getThumb());
						}
						intent.putExtra("chapterlist", chapterList);
						intent.putExtra("collected", collected);
						startActivity(intent);
						// Greys the row right after it is opened instead of querying the read
						// record again.
						chapterView.setTextColor(getResources().getColor(R.color.gray_light));
					}
				});
				newestChapterLayout.addView(chapterView);
			}
			countText.setVisibility(0);
			// Visibility 0 is View.VISIBLE; the text wraps chapterList.size() in a fixed prefix
			// and suffix.
			countText.setText("\u5171" + chapterList.size() + "\u7ae0");
		} else {
			newestChapterLayout.setVisibility(8);
		}
	}

	private void openIllustrations() {
		Intent intent = new Intent(activity, ChapterActivity.class);
		intent.putExtra("id", bookId);
		if (novelInfo != null) {
			intent.putExtra("name", novelInfo.getTitle());
			intent.putExtra("thumb", novelInfo.getThumb());
		}
		// Opens ChapterActivity with an extra position of 2 and waits for a result under
		// REQUEST_CODE, like openDownload.
		intent.putExtra("position", 2);
		startActivityForResult(intent, REQUEST_CODE);
	}

	private void share() {
		// The share content is rebuilt from novelInfo on every tap. The dialog and its listener
		// are created once and reused.
		ShareContent content = ShareHelper.createNovelShare(novelInfo, this);
		if (shareDialog == null) {
			shareDialog = new ShareDialog(this, new ShareAction(this));
			shareDialog.setShareListener(new UMShareListener() {
				@Override
				public void onResult(SHARE_MEDIA media) {
					// Only a completed share asks for score, passing the platform enum's string
					// form; errors and cancels do nothing.
					requestShareScore(media.toString());
				}

				@Override
				public void onError(SHARE_MEDIA media, Throwable throwable) {}

				@Override
				public void onCancel(SHARE_MEDIA media) {}
			});
		}
		shareDialog.setShareContent(content);
		shareDialog.show();
	}

	//分享成功后领取积分
	private void requestShareScore(String platform) {
		// Share score is requested only for logged-in users.
		if (AppUtils.getAppContext(this).isLogin()) {
			int uid = AppUtils.getAppContext(this).getUserId();
			HttpRequest request = new HttpRequest(this, null,
					new HttpRequest.OnSuccessListener() {
				@Override
				public void onSuccess(Object o) {
					// With a null bean class and setRawResponse(true), the listener receives the
					// raw response string and parses it here.
					String response = (String) o;
					try {
						JSONObject object = new JSONObject(response);
						if (object.has("data")) {
							JSONObject data = object.getJSONObject("data");
							// Score is shown and stored only when the response has data.get_score;
							// otherwise nothing happens, and parse errors are just logged.
							if (data.has("get_score")) {
								JSONObject scoreJson = data.getJSONObject("get_score");
								ScoreInfo scoreInfo = new ScoreInfo();
								scoreInfo.parse(scoreJson);
								AppUtils.showScoreToast(scoreInfo, activity);
								appContext.setScore(scoreInfo.getScore());
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			request.setUrl(ApiUrls.SHARE_SCORE);
			request.setShowProgress(true);
			request.addParam("userid", Integer.valueOf(uid));
			request.addParam("bid", bookId);
			request.addParam("platform", platform);
			request.setRawResponse(true);
			request.execute();
		}
	}

	/**
	 * Updates the flag and the button's checked state and text. collectBusy is cleared only when
	 * favorCheck exists, which holds after initView.
	 */
	protected void setCollected(boolean collected) {
		this.collected = collected;
		if (favorCheck != null) {
			favorCheck.setChecked(collected);
			if (collected) {
				favorCheck.setText(getResources().getString(R.string.del_collect));
			} else {
				favorCheck.setText(getResources().getString(R.string.add_collect));
			}
			collectBusy = false;
		}
	}

	//基本信息先读缓存，没有再请求
	private void loadNovelInfo() {
		// Reads BookCache slot 3 on a background thread; onPostExecute then runs on the main
		// thread, where views may be touched.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return bookCache.get(Integer.parseInt(bookId), 3);
			}

			@Override
			protected void onPostExecute(String json) {
				if (!TextUtils.isEmpty(json)) {
					// On a cache hit, the load is counted and the cached info is shown with
					// fromNetwork false, so the collect state comes from the local database
					// through refreshCollectState.
					loadCount++;
					dismissLoading();
					NovelInfo info = new Gson().fromJson(json, NovelInfo.class);
					if (info != null) {
						showNovelInfo(info, false);
					}
					refreshCollectState();
				} else {
					requestNovelInfo();
				}
			}
		}.execute();
	}

	private void requestNovelInfo() {
		int uid = AppUtils.getAppContext(this).getUserId();
		// Offline, the dialog is closed directly and the load is not counted.
		if (appContext.checkNoNetwork()) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		} else {
			HttpRequest request = new HttpRequest(this, NovelInfo.class,
					new HttpRequest.OnSuccessListener() {
				@Override
				public void onSuccess(Object o) {
					if (o != null) {
						showNovelInfo((NovelInfo) o, true);
					}
				}
			});
			request.setOnResponseListener(new HttpRequest.OnResponseListener() {
				@Override
				public void onResponse(String response) {
					// Caches the whole raw response under slot 3, the same format loadNovelInfo
					// later parses with Gson into NovelInfo.
					bookCache.put(Integer.parseInt(bookId), 3, response, 120L);
				}
			});
			request.setOnFinishListener(new HttpRequest.OnFinishListener() {
				@Override
				public void onFinish() {
					// The finish listener counts this load and lets dismissLoading close the
					// dialog at two.
					loadCount++;
					dismissLoading();
				}
			});
			request.setUrl(ApiUrls.NOVEL_DETAIL);
			request.addParam("id", bookId);
			request.addParam("userid", Integer.valueOf(uid));
			request.execute();
		}
	}

	//插图列表
	private void loadPics() {
		int uid = AppUtils.getAppContext(this).getUserId();
		// Requests the first page of illustrations; a null result leaves the picture section
		// unchanged.
		HttpRequest request = new HttpRequest(this, NovelDetailPic.class,
				new HttpRequest.OnSuccessListener() {
			@Override
			public void onSuccess(Object o) {
				if (o != null) {
					showPics((NovelDetailPic) o);
				}
			}
		});
		request.setUrl(ApiUrls.NOVEL_DETAIL_PIC);
		request.addParam("id", bookId);
		request.addParam("userid", Integer.valueOf(uid));
		request.addParam("start", Integer.valueOf(0));
		request.execute();
	}

	/**
	 * 获取作者区域评论
	 */
	public void loadAuthorComments(String id, int start) {
		Map<String, Object> params = new HashMap<>();
		params.put("ui", "NovelDetailActivity");
		params.put("ui_id", "NovelDetailActivity");
		params.put("bid", id);
		params.put("userid", appContext.isLogin() ? appContext.getUserId() : 0);
		params.put("start", 0);
		new JsonRequest(RequestManager.getInstance(this).getRequestQueue(), this, ApiUrls.NOVEL_AUTHOR_COMMENT, params,
				null, false, new JsonRequest.Callback() {
			@Override
			public void onSuccess(Object result, int resultStart, int count, int more, int total) {
				// Keeps the first three results. An empty list leaves the current items in place,
				// and the tips are refreshed either way.
				ArrayList<Comment> list = (ArrayList<Comment>) result;
				if (!list.isEmpty()) {
					authorComments.clear();
					int size = Math.min(list.size(), 3);
					for (int i = 0; i < size; i++) {
						authorComments.add(list.get(i));
					}
					authorCommentAdapter.notifyDataSetChanged();
				}
				updateCommentTips();
			}

			@Override
			public void onFailure(HttpResponse response) {}

			@Override
			public void onStart(RequestError info) {}
		});
	}

	/**
	 * 获取普通评论
	 */
	public void loadComments(String id, int start) {
		Map<String, Object> params = new HashMap<>();
		params.put("ui", "NovelDetailActivity");
		params.put("ui_id", "NovelDetailActivity");
		params.put("bid", id);
		params.put("userid", appContext.isLogin() ? appContext.getUserId() : 0);
		params.put("start", 0);
		params.put("type", 0);
		params.put("commentid", 0);
		new JsonRequest(RequestManager.getInstance(this).getRequestQueue(), this, ApiUrls.NOVEL_COMMENT, params,
				null, false, new JsonRequest.Callback() {
			@Override
			public void onSuccess(Object result, int resultStart, int count, int more, int total) {
				// As in loadAuthorComments, at most three comments are kept, and an empty response
				// does not clear the list.
				ArrayList<Comment> list = (ArrayList<Comment>) result;
				if (!list.isEmpty()) {
					comments.clear();
					int size = Math.min(list.size(), 3);
					for (int i = 0; i < size; i++) {
						comments.add(list.get(i));
					}
					commentAdapter.notifyDataSetChanged();
				}
				// The total count is shown only for a response starting at offset 0.
				if (resultStart == 0) {
					showCommentCount(total);
				}
				updateCommentTips();
			}

			@Override
			public void onFailure(HttpResponse response) {}

			@Override
			public void onStart(RequestError info) {}
		});
	}

	private void showCommentCount(int count) {
		// The check below runs on the formatted text, so only a total of exactly zero drops the
		// count from the button label.
		String text = formatCount(count);
		if (commentNumText != null) {
			commentNumText.setText(text);
		}
		if (!text.equals("0")) {
			if (allCommentBtn != null) {
				allCommentBtn.setText("\u67e5\u770b\u66f4\u591a\u8bc4\u8bba(" + text + ")");
			}
		} else if (allCommentBtn != null) {
			allCommentBtn.setText("\u67e5\u770b\u66f4\u591a\u8bc4\u8bba");
		}
	}

	//超过9999显示为"x.x万"
	private String formatCount(int count) {
		String text;
		// Example: 12345 becomes 1.2345, rounded to 1.2 plus the unit suffix; 15500 becomes 1.55,
		// rounded to 1.6; 9999 stays "9999".
		if (count > 9999) {
			String value = String.valueOf(count / 10000.0F);
			// Rounding mode 4 is BigDecimal.ROUND_HALF_UP, applied to the float's string form so
			// the rounding follows the printed digits.
			text = String.valueOf(new BigDecimal(value).setScale(1, 4).floatValue()) + "\u4e07";
		} else {
			text = String.valueOf(count);
		}
		return text;
	}

	protected void openAuthorComments() {
		Intent intent = new Intent(activity, BookAuthorCommentListActivity.class);
		// An empty bookId is sent as 0 instead of being parsed.
		intent.putExtra("bookid", !StringUtils.isEmpty(bookId) ? Integer.parseInt(bookId) : 0);
		intent.putExtra("type", 1);
		AppUtils.startActivity(activity, BookAuthorCommentListActivity.class, intent);
	}

	protected void openAllComments() {
		Intent intent = new Intent(activity, BookAllCommentActivity.class);
		intent.putExtra("bookid", StringUtils.toInt((Object) bookId));
		intent.putExtra("type", 1);
		if (bookInfo != null) {
			// Sends a fresh NovelDetailInfo with only the id, thumb and title copied from the
			// intent summary; nothing is sent when there is no summary.
			NovelDetailInfo info = new NovelDetailInfo();
			info.setBookid(bookInfo.getBookid());
			info.setThumb(bookInfo.getThumb());
			info.setTitile(bookInfo.getTitle());
			intent.putExtra("novelbookinfo", info);
		}
		startActivity(intent);
	}

	protected void updateCommentTips() {
		// With no normal comments, the tip is shown but the all-comments button stays visible.
		// With no author comments, the tip is shown and that button is hidden.
		if (comments != null && comments.size() != 0) {
			commentTip.setVisibility(8);
			allCommentBtn.setVisibility(0);
		} else {
			commentTip.setVisibility(0);
			allCommentBtn.setVisibility(0);
		}
		if (authorComments != null && authorComments.size() != 0) {
			authorCommentTip.setVisibility(8);
			allAuthorCommentBtn.setVisibility(0);
		} else {
			authorCommentTip.setVisibility(0);
			allAuthorCommentBtn.setVisibility(8);
		}
	}

	private void showPics(NovelDetailPic pic) {
		// An empty or missing picture list leaves the section as it was.
		if (pic.data != null && pic.data.size() != 0) {
			picList.clear();
			picList.addAll(pic.data);
			picHost = pic.src_host;
			picAdapter.setHost(pic.src_host);
			picLayout.setVisibility(0);
			picAdapter.notifyDataSetChanged();
			// The "more" icon appears only for more than ten pictures, e.g. eleven shows it and
			// ten hides it.
			if (picList.size() > 10) {
				illustrationGoImage.setVisibility(0);
			} else {
				illustrationGoImage.setVisibility(8);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are passed to the share SDK first so that its share callbacks fire.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		// -1 is Activity.RESULT_OK.
		if (resultCode == -1) {
			switch (requestCode) {
				case REQUEST_CODE:
					setCollected(true);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 显示基本信息
	 */
	private void showNovelInfo(NovelInfo info, boolean fromNetwork) {
		if (info != null && info.data != null) {
			novelInfo = info.data;
			// Only a network response sets the collect state, and a collected book is also written
			// to the local database so the cache path later finds it.
			if (fromNetwork) {
				setCollected(info.getCollect());
				if (info.getCollect()) {
					appContext.getNovelDb().addCollect(info.data.getBookid(), appContext.getUserId(),
							info.data.getTitle(), info.data.getThumb());
				}
			}
			// The cover is replaced only when the intent summary supplied no big thumbnail, which
			// avoids reloading an image already shown.
			if (bookInfo == null || TextUtils.isEmpty(bookInfo.getThumb_big())) {
				Uri uri = Uri.parse(info.data.getThumb_big());
				coverImage.setImageURI(uri);
			}
			statusText.setText(info.data.getStatusText());
			setBookName(info.data.getTitle());
			String author = getResources().getString(R.string.pic_novel_author_title)
					+ info.data.getAuthor();
			// The reward button is visible only when get_coin equals 1.
			if (novelInfo.getGet_coin() == 1) {
				rewardCheck.setVisibility(0);
			} else {
				rewardCheck.setVisibility(8);
			}
			authorText.setText(author);
			//作者有用户主页时加下划线
			if (novelInfo.getAuthor_userid() != 0) {
				// Flag 8 is Paint.UNDERLINE_TEXT_FLAG; setting 0 clears every paint flag,
				// including anti-aliasing.
				authorText.getPaint().setFlags(8);
				authorText.getPaint().setAntiAlias(true);
			} else {
				authorText.getPaint().setFlags(0);
			}
			authorText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// author_userid is checked at tap time, so authors without a user id do
					// nothing when tapped.
					if (novelInfo.getAuthor_userid() != 0) {
						Intent intent = new Intent(NovelDetailActivity.this, PersonalHomeActivity.class);
						intent.putExtra("targetid", novelInfo.getAuthor_userid());
						AppUtils.startActivity(NovelDetailActivity.this, PersonalHomeActivity.class, intent);
					}
				}
			});
			viewsText.setText(AppUtils.formatViews(info.data.getViews()));
			contentText.setExpandableText(info.data.getDescription());
			String date = "\u66f4\u65b0\u4e8e"
					+ new SimpleDateFormat("yyyy-MM-dd").format(new Date(info.data.getUpdatetime() * 1000L));
			dateText.setText(date);
			List<NovelDetailInfo.NovelDetailLabel> label = info.data.getLabel();
			List<NovelDetailInfo.NovelDetailLabel> labeltwo = info.data.getLabeltwo();
			// Labels are shown when either list is non-empty, and both lists are merged by
			// showLabels.
			if (label != null && label.size() > 0 || labeltwo != null && labeltwo.size() > 0) {
				showLabels(label, labeltwo);
			}
			// Overrides the status text set above. Status 1 uses the update-type text with the
			// current color; status 2 and all other values use fixed texts and their own colors.
			if (novelInfo.getStatus_bz() == 1) {
				String gxTypeText = novelInfo.getGxTypeText();
				statusText.setText(gxTypeText);
			} else if (novelInfo.getStatus_bz() == 2) {
				statusText.setText("\u5df2\u505c\u8f7d");
				statusText.setTextColor(getResources().getColor(R.color.yitingzai));
			} else {
				statusText.setText("\u5df2\u5b8c\u7ed3");
				statusText.setTextColor(getResources().getColor(R.color.yiwanjie));
			}
			// The illustrator line is set only when a name is present; otherwise the view keeps
			// its layout text.
			if (!TextUtils.isEmpty(novelInfo.getInset_author_name())) {
				String picAuthor = getResources().getString(R.string.pic_author_title)
						+ novelInfo.getInset_author_name();
				picAuthorText.setText(picAuthor);
			}
		}
	}

	private void setBookName(String name) {
		nameText.setText(name);
	}

	private void showLabels(List<NovelDetailInfo.NovelDetailLabel> labels, List<NovelDetailInfo.NovelDetailLabel> labelsTwo) {
		// The primary labels come first and the second list follows; a null list is simply
		// skipped.
		labelList.clear();
		if (labels != null) {
			labelList.addAll(labels);
		}
		if (labelsTwo != null) {
			labelList.addAll(labelsTwo);
		}
		labelLayout.setVisibility(0);
		labelAdapter.notifyDataSetChanged();
	}

	//同类型作品
	private void loadOtherNovels() {
		int uid = AppUtils.getAppContext(this).getUserId();
		HttpRequest request = new HttpRequest(this, NovelOtherInfo.class,
				new HttpRequest.OnSuccessListener() {
			@Override
			public void onSuccess(Object o) {
				if (o != null) {
					showOtherNovels((NovelOtherInfo) o);
				}
			}
		});
		request.setUrl(ApiUrls.NOVEL_OTHER);
		// Sends the book id both as bid and as except.
		request.addParam("bid", bookId);
		request.addParam("except", bookId);
		request.addParam("type", Integer.valueOf(0));
		request.addParam("start", Integer.valueOf(0));
		request.addParam("userid", Integer.valueOf(uid));
		request.execute();
	}

	private void openMoreList() {
		Intent intent = new Intent(this, NovelMoreListActivity.class);
		intent.putExtra("bookid", bookId);
		startActivity(intent);
	}

	private void showOtherNovels(NovelOtherInfo info) {
		if (info.data != null && info.data.size() != 0) {
			otherList.clear();
			otherList.addAll(info.data);
			otherAdapter.notifyDataSetChanged();
			otherLayout.setVisibility(0);
			// The "more" icon appears only when the response's more field equals 1.
			if (info.more == 1) {
				otherGoImage.setVisibility(0);
			} else {
				otherGoImage.setVisibility(8);
			}
		}
	}

	//同作者作品
	private void loadSameNovels() {
		int uid = AppUtils.getAppContext(this).getUserId();
		HttpRequest request = new HttpRequest(this, NovelOtherInfo.class,
				new HttpRequest.OnSuccessListener() {
			@Override
			public void onSuccess(Object o) {
				if (o != null) {
					showSameNovels((NovelOtherInfo) o);
				}
			}
		});
		request.setUrl(ApiUrls.NOVEL_SAME_AUTHOR);
		request.addParam("bid", bookId);
		request.addParam("userid", Integer.valueOf(uid));
		request.execute();
	}

	private void showSameNovels(NovelOtherInfo info) {
		if (info.data != null && info.data.size() != 0) {
			sameList.clear();
			sameList.addAll(info.data);
			sameAdapter.notifyDataSetChanged();
			sameLayout.setVisibility(0);
			// Uses the same more == 1 rule as the same-type grid.
			if (info.more == 1) {
				sameGoImage.setVisibility(0);
			} else {
				sameGoImage.setVisibility(8);
			}
		}
	}

	//切换评论tab 0作者区域 1普通评论
	private void switchTab(int tab, boolean changeContent) {
		// The indicator is animated on every call. The content is swapped only when the target
		// layout is GONE, so tapping the active tab does no view work.
		moveIndicator(tab);
		if (changeContent) {
			if (tab == 0) {
				if (authorLayout.getVisibility() == 8) {
					commentNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
					commentNumText.setTextColor(getResources().getColor(R.color.comment_txt_color));
					tabTitles[0].setTextColor(getResources().getColor(R.color.comment_title_select));
					tabTitles[1].setTextColor(getResources().getColor(R.color.comment_title));
					viewFlipper.removeAllViews();
					viewFlipper.addView(authorLayout);
					commentLayout.setVisibility(8);
				}
			} else if (commentLayout.getVisibility() == 8) {
				commentNumText.setBackgroundResource(R.drawable.comment_num_bg);
				commentNumText.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
				tabTitles[0].setTextColor(getResources().getColor(R.color.comment_title));
				tabTitles[1].setTextColor(getResources().getColor(R.color.comment_title_select));
				viewFlipper.removeAllViews();
				viewFlipper.addView(commentLayout);
				authorLayout.setVisibility(8);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Whenever the window regains focus, the normal comment tab is selected again.
		if (hasFocus) {
			switchTab(1, true);
		}
	}

	//指示器从当前tab移动到目标tab
	private void moveIndicator(int tab) {
		TextView title = tabTitles[tab];
		View tabView = tabViews[tab];
		if (currentTab != -1) {
			TextView lastTitle = tabTitles[currentTab];
			// Indicator centring example: tab left 0, title left 40, title width 80 and indicator
			// width 20 give fromX = 40 + 40 − 10 = 70.
			int lastLeft = tabViews[currentTab].getLeft() + lastTitle.getLeft();
			int fromX = lastTitle.getWidth() / 2 + lastLeft - tabIndicator.getWidth() / 2;
			int left = tabView.getLeft() + title.getLeft();
			int toX = title.getWidth() / 2 + left - tabIndicator.getWidth() / 2;
			TranslateAnimation animation = new TranslateAnimation(fromX, toX, 0.0F, 0.0F);
			animation.setDuration(100L);
			// fillAfter keeps the indicator at toX after the 100 ms animation, because the
			// translation is not applied to its layout.
			animation.setFillAfter(true);
			tabIndicator.startAnimation(animation);
			// currentTab is updated after the animation starts, so the next move begins from this
			// tab.
			currentTab = tab;
		}
	}

	protected void animateIndicator(int tab) {
		TextView title = tabTitles[tab];
		int left = tabViews[tab].getLeft() + title.getLeft();
		int toX = title.getWidth() / 2 + left - tabIndicator.getWidth() / 2;
		// Starts from the indicator's layout left, not from any offset left by an earlier
		// translation.
		int fromX = tabIndicator.getLeft();
		TranslateAnimation animation = new TranslateAnimation(fromX, toX, 0.0F, 0.0F);
		animation.setDuration(100L);
		animation.setFillAfter(true);
		tabIndicator.startAnimation(animation);
	}

	@Override
	protected void onResume() {
		super.onResume();
		userId = appContext.getUserId();
		// Later resumes reload both comment sections, recheck the local collect record and restart
		// the feed scroll stopped in onPause.
		if (!firstResume) {
			loadComments(bookId, 0);
			loadAuthorComments(bookId, 0);
			refreshCollectState();
			startAutoScroll();
		} else {
			firstResume = false;
		}
		// History is reread on every resume so that the button text follows reading done on other
		// screens.
		history = appContext.getNovelDb().getHistory(Integer.parseInt(bookId), appContext.getUserId());
		if (history != null) {
			gotoReadText.setText(R.string.novel_continue_read);
		} else {
			// Without history, the start chapter is reset to the first one whenever chapters are
			// already loaded.
			if (chapterList != null && !chapterList.isEmpty()) {
				currentChapter = chapterList.get(0);
			}
			gotoReadText.setText(R.string.novel_begin_read);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only clears the flag, so the already-posted scroll run still fires once and then stops.
		stopAutoScroll();
	}

	private void refreshCollectState() {
		// Uses the userId captured in onResume; a book counts as collected when the local database
		// has a record for it.
		setCollected(appContext.getNovelDb().getCollect(Integer.parseInt(bookId), userId) != null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (shareDialog != null) {
			// Drops the dialog reference before ButterKnife.unbind releases any bound views.
			shareDialog = null;
		}
		ButterKnife.unbind(this);
	}

	@Override
	protected void initWindow() {
		super.initWindow();
	}

	//按标签搜索
	private void openLabelSearch(Activity activity, NovelSearchResultActivity.SearchParams params, boolean flag) {
		Intent intent = new Intent(activity, NovCategorySearch.class);
		intent.putExtra("text", params.text);
		intent.putExtra("click", params.click);
		intent.putExtra("label", params.label);
		intent.putExtra("category", params.categoryId);
		// Only text, click, label and category are forwarded; flag is passed through to
		// AppUtils.startActivity.
		AppUtils.startActivity(activity, NovCategorySearch.class, intent, flag);
	}

	@Override
	public void onClick(View v) {
		// Only the three views registered with this listener reach here; other ids are ignored.
		switch (v.getId()) {
			case R.id.back_layout:
				finishPage();
				break;
			case R.id.iv_novel_detail_show:
				showCoverImage();
				break;
			case R.id.rl_contribution_top:
				openContributionRank();
				break;
			default:
				break;
		}
	}
}
