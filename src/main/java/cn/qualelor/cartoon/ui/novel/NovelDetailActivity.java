/*
 * Builds a novel's detail page. The header is first filled from a summary passed in the intent.
 * The screen then loads, in parallel, the book info and chapter list (each from the local cache if
 * present, otherwise from the network), plus the contribution ranking, gift feed, illustrations,
 * similar books and two short comment lists; each load fills its own section when it succeeds.
 * Only the info and chapter loads feed pendingLoads, which decides when the loading dialog is
 * dismissed. Collection state moves between the server, the local api client records and the favor
 * button through updateCollectState. Each onResume reloads the reading history that chooses where
 * reading starts; the gift-feed auto-scroll runs only between onResume and onPause.
 */
package cn.qualelor.cartoon.ui.novel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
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
import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CommentAdapter7;
import cn.qualelor.cartoon.adapter.CommentListAdapter3;
import cn.qualelor.cartoon.adapter.NovelGridAdapter;
import cn.qualelor.cartoon.adapter.NovelLabelAdapter;
import cn.qualelor.cartoon.adapter.NovelPicAdapter;
import cn.qualelor.cartoon.api.CacheManager;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.bean.CoinGive;
import cn.qualelor.cartoon.bean.CoinGiveInfo;
import cn.qualelor.cartoon.bean.CoinRank;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.common.ScreenUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpManager;
import cn.qualelor.cartoon.http.HttpRequest;
import cn.qualelor.cartoon.http.HttpRequest2;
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
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.cartoon.ContributionRankActivity;
import cn.qualelor.cartoon.ui.collect.CollectManager2;
import cn.qualelor.cartoon.ui.comment.BookAllCommentActivity;
import cn.qualelor.cartoon.ui.comment.BookAuthorCommentListActivity;
import cn.qualelor.cartoon.ui.comment.BookCommentDetailsActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.ui.pay.NewPropsRewardActivity;
import cn.qualelor.cartoon.ui.pay.UserGiveActivity;
import cn.qualelor.cartoon.ui.square.EditorCompleteImagesActivity;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util.SearchBar;
import cn.qualelor.cartoon.widget.ExpandableNewTextView;
import cn.qualelor.cartoon.widget.FollowListView;
import cn.qualelor.cartoon.widget.GridImageTxtView;
import cn.qualelor.cartoon.widget.HugeListView;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.ShareDialog;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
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
 * Acts as the shared click listener only for the back area, the cover image and the contribution
 * header, which are dispatched by id in onClick; every other control gets its own anonymous
 * listener.
 */
public class NovelDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Taken from the cdn field of the chapter-list response and also written into the static
	 * ApiEndpoints.cdnRootUrl, so code reading that static sees the host of whichever book was
	 * parsed last.
	 */
	private String cdnHost;
	/**
	 * Read as a string from the launching intent. Requests send it unchanged, but many intents and
	 * cache calls run it through Integer.parseInt, so it must hold a decimal integer or those
	 * paths throw NumberFormatException.
	 */
	private String bookId;
	TextView titleText,statusText,dateText,chapterCountText,picAuthorText,contributionPowerCount,commentNumText;
	SimpleDraweeView coverImage;
	TextView nameText,viewsText,authorText;
	ExpandableNewTextView descriptionText;
	RecyclerView picRecycler;
	FollowListView labelsView;
	LinearLayout labelLayout,picLayout,otherLayout,sameLayout,
			novelAuthorLayout,novelCommentLayout;
	HugeListView authorCommentList;
	GridImageTxtView otherGrid,sameGrid;
	CheckedTextView favorButton;
	private CheckedTextView rewardButton;
	LinearLayout newestChapterLayout,contributionNewsLayout;
	ScrollView contributionScroll;
	LinearLayout contributionTopLayout,contributionNewsContent;
	RelativeLayout contributionContentLayout;
	ImageButton fansButton;
	ImageView sameGoButton,otherGoButton;
	TextView gotoReadText,authorLabel,commentLabel,authorCommentTip,commentTip,allAuthorCommentButton,allCommentButton;
	ViewFlipper viewFlipper;
	ImageView illustrationGoButton,tabIndicator;
	RelativeLayout authorLayout,commentLayout,headLayout;
	FrameLayout startReadLayout;
	/**
	 * Stays null until parseDetailResponse runs; startReading and the onResume default-chapter
	 * logic both return or skip while it is null or empty.
	 */
	private ArrayList<ChapterInfo> chapters;

	private int userId;
	private CacheManager apiCache;
	/**
	 * initialDetail is the intent summary and may be null. novelDetail stays null until
	 * applyNovelInfo accepts a response, which is why click handlers needing a title or thumb test
	 * it first.
	 */
	private NovelDetailInfo initialDetail, novelDetail;
	private List<BookImageBean> bookImages;
	private NovelPicAdapter picAdapter;
	private ArrayList<NovelDetailInfo.NovelDetailLabel> labels;
	private NovelLabelAdapter labelAdapter;
	private List<NovelDetailInfo> otherNovels,sameNovels;
	private NovelGridAdapter otherAdapter,sameAdapter;
	/**
	 * Reloaded on every onResume. When non-null, startReading resumes from its chapter id and
	 * in-chapter index instead of the first chapter.
	 */
	private BookHistoryBean readHistory;
	/**
	 * The chapter handed to ReadActivity; it defaults to the first chapter and startReading
	 * replaces it with the history chapter when the cid matches.
	 */
	private ChapterInfo currentChapter;
	/**
	 * Gate for label taps and comment taps: those actions go ahead only when check returns true.
	 */
	private PublishCooldown loginChecker;

	private List<Comment> authorComments = new ArrayList<Comment>();
	private List<Comment> comments = new ArrayList<Comment>();
	protected CommentListAdapter3 commentAdapter;
	protected CommentAdapter7 authorCommentAdapter;
	public static final String EXTRA_BOOK_ID = "bookid";
	public static final int REQUEST_REFRESH = 209;
	/**
	 * tabTitles and tabViews are parallel arrays indexed by tab position, 0 for the author area
	 * and 1 for comments, filled in setupAdapters.
	 */
	private TextView[] tabTitles = new TextView[2];
	private View[] tabViews = new View[2];
	/**
	 * favorBusy blocks a second collect request until updateCollectState clears it. collected
	 * mirrors the favor button and is forwarded to the reading screens. firstResume skips the
	 * reload on the first onResume, because onCreate has just started the same loads.
	 */
	private boolean favorBusy = false, collected,firstResume = true;
	/**
	 * -1 means the tab indicator has never been placed: onWindowFocusChanged then runs switchTab
	 * once, and animateTabIndicator does nothing until that has happened.
	 */
	private int currentTabIndex = -1;
	protected LoadingDialog loadingDialog = null;
	private Handler handler = new Handler();
	/**
	 * The avatar size is computed for six slots even when fewer ranks arrive, so every avatar
	 * keeps the same size.
	 */
	private static final int TOP_RANK_COUNT = 6;
	/**
	 * Index of the next gift row to scroll to. It is not reset on pause, so auto-scroll resumes
	 * where it stopped.
	 */
	private int scrollIndex = 0;
	/**
	 * Read by the auto-scroll runnable; while false the runnable stops reposting itself.
	 */
	boolean isInForeground = true;
	public static final String PAGE_NAME = "NovelDetailActivity";
	/**
	 * pendingLoads counts finished book-info and chapter-list loads. hideLoadingIfDone dismisses
	 * the dialog when the count reaches this value and then resets it to zero.
	 */
	private static final int REQUIRED_LOAD_COUNT = 2; // 需要加载的数据数量
	private int pendingLoads = 0;
	private static final int AUTO_SCROLL_DELAY_MS = 2000;
	/**
	 * Cap on the gift rows built from one response, before the two looping copies are appended.
	 */
	private static final int MAX_GIVE_ITEMS = 10;

	private AppContext appContext;
	private Activity activity;
	RequestQueue requestClient;

	/**
	 * Maps a gift's goods name to a local drawable id used as that row's icon; a name missing from
	 * the map leaves the icon unset.
	 */
	private Map<String, Integer> propImages = new HashMap<String, Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName(PAGE_NAME);
		CollectManager2.clearFlags();
		setContentView(R.layout.activity_novel_detail);
		// The keys must match getGoods_name from the gift feed exactly, because createGiveItemView
		// looks them up with an exact-match contains.
		propImages.put("虫娘的角角", R.drawable.props_angle);
		propImages.put("催更卡", R.drawable.props_card);
		propImages.put("应援棒", R.drawable.props_baton);
		propImages.put("咸鱼", R.drawable.props_fish);
		propImages.put("明显不许的手办", R.drawable.props_dont);
		propImages.put("情书", R.drawable.props_letter);

		// initData must run first because it sets activity, bookId, apiCache and appContext, which
		// setupAdapters and every loader below depend on. showDetail needs the views bound by
		// initViews.
		initData();
		initViews();
		setupAdapters();
		showDetail();
		// 异步加载书籍信息（从本地缓存获取）
		loadNovelInfoAsync();
		// 从缓存获取目录信息
		loadDetailFromCache();
		// 加载贡献榜
		loadContributionRank();
		// 加载打赏动态
		loadCoinGiveInfo();
		// 加载插图
		loadPics();
		// 加载相似作品
		loadSameNovels();
		// 加载评论数据
		loadAuthorComments(bookId, 0);
		loadComments(bookId, 0);


		// At this point only a synchronous chapter-cache hit can have counted: the book-info
		// result arrives later in AsyncTask.onPostExecute. The count is therefore at most 1, so
		// the dialog is shown here, and hideLoadingIfDone closes it once both loads report.
		if (pendingLoads < REQUIRED_LOAD_COUNT) {
			loadingDialog = new LoadingDialog(this, true);
			loadingDialog.show();
		}
	}

	/**
	 * Fills the header from the intent summary, so the page shows content before any load returns.
	 * Missing text becomes an empty string. applyNovelInfo later overwrites these views with the
	 * full record.
	 */
	private void showDetail() {
		if(initialDetail != null){
			if(!TextUtils.isEmpty(initialDetail.getThumb_big())){
				Uri uri= Uri.parse(initialDetail.getThumb_big());
                coverImage.setImageURI(uri);
			}
			statusText.setText(TextUtils.isEmpty(initialDetail.getStatusText())?"":initialDetail.getStatusText());
			applyTitle(TextUtils.isEmpty(initialDetail.getTitle())?"":initialDetail.getTitle());
			String authorTx=getResources().getString(R.string.pic_novel_author_title)+
					          (TextUtils.isEmpty(initialDetail.getAuthor())?"":initialDetail.getAuthor());
			authorText.setText(authorTx);
			viewsText.setText(AppUtils.formatViews(initialDetail.getViews()));
			descriptionText.setExpandableText(TextUtils.isEmpty(initialDetail.getDescription())?"":initialDetail.getDescription());
			// updatetime is in seconds and Date expects milliseconds; for example 86400 becomes
			// 86400000, which formats as the day after the epoch in the device time zone.
			long timelong=initialDetail.getUpdatetime()*1000l;
			String update= new SimpleDateFormat("yyyy-MM-dd").format(new Date(timelong));
			String datetime="更新于" +update;
			dateText.setText(datetime);
		}
	}

	/**
	 * Only acts once both tracked loads have counted. Resetting to zero means a later increment
	 * starts a fresh count instead of dismissing again.
	 */
	private void hideLoadingIfDone() {
		if (pendingLoads >= REQUIRED_LOAD_COUNT) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			pendingLoads = 0;
		}
	}

	/**
	 * Pulls shared state from the application context and the launching intent; nothing here
	 * touches views, so it is safe to run before setContentView has bound them.
	 */
	private void initData() {
		appContext  = AppUtils.getAppContext(this);
		if(appContext == null)return;
		// loadGifDrawables runs at most once per application context, guarded by the shared mReady
		// flag.
		if (!appContext.mReady) {
			appContext.loadGifDrawables();
			appContext.mReady = true;
		}

		apiCache = appContext.getImageManager();
		bookId = getIntent().getStringExtra(EXTRA_BOOK_ID);
		activity = this;
		requestClient = new RequestQueue(this);
		loginChecker = new PublishCooldown();
		// The summary extra is optional; when absent, showDetail leaves the header empty until the
		// book info arrives.
		initialDetail = (NovelDetailInfo) getIntent().getSerializableExtra(
				"info");
	}

	/**
	 * Binds every view by id and attaches listeners whose handlers need no loaded data at bind
	 * time; those handlers check for null data themselves when tapped.
	 */
	private void initViews() {
		titleText = (TextView) findViewById(R.id.title_txt);
		coverImage = (SimpleDraweeView) findViewById(R.id.iv_novel_detail_show);
		coverImage.setOnClickListener(this);
		favorButton = (CheckedTextView) findViewById(R.id.ctv_novel_detail_favor);
		favorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCollect();
			}
		});
		nameText = (TextView) findViewById(R.id.tv_novel_detail_info_name);
		statusText = (TextView) findViewById(R.id.tv_novel_detail_info_status);
		authorText = (TextView) findViewById(R.id.tv_novel_detail_info_author);
		viewsText = (TextView) findViewById(R.id.tv_novel_detail_info_views);
		descriptionText = (ExpandableNewTextView) findViewById(R.id.tv_novel_detail_info_content);
		chapterCountText = (TextView) findViewById(R.id.tv_novel_detail_info_count);
		dateText = (TextView) findViewById(R.id.tv_novel_detail_info_date);
		picRecycler = (RecyclerView) findViewById(R.id.recycle_pic);
		labelsView = (FollowListView) findViewById(R.id.labels_view);

		authorLabel = (TextView) findViewById(R.id.author_txt);
		commentLabel = (TextView) findViewById(R.id.comment_txt);
		allCommentButton = (TextView) findViewById(R.id.all_comment_btn);

		otherGrid = (GridImageTxtView) findViewById(R.id.other_gridview);
		sameGoButton = (ImageView) findViewById(R.id.iv_novel_detail_same_go);
		sameGrid = (GridImageTxtView) findViewById(R.id.same_gridview);
		picLayout = (LinearLayout) findViewById(R.id.ll_novel_detail_pic);
		labelLayout = (LinearLayout) findViewById(R.id.ll_square_label);
		otherLayout = (LinearLayout) findViewById(R.id.ll_square_other);
		sameLayout = (LinearLayout) findViewById(R.id.ll_square_same);


		// 作者专区评论HeadViewItem
		allAuthorCommentButton=(TextView) findViewById(R.id.all_author_comment_btn);
		authorCommentList=(HugeListView)findViewById(R.id.author_area_list);
		novelAuthorLayout=(LinearLayout)findViewById(R.id.novel_author_linlay);
		novelCommentLayout=(LinearLayout)findViewById(R.id.novel_comment_linlay);
		viewFlipper=(ViewFlipper) findViewById(R.id.viewFlipper);
		commentTip =(TextView) findViewById(R.id.commene_tip);
		authorCommentTip =(TextView) findViewById(R.id.author_commene_tip);

		otherGoButton = (ImageView) findViewById(R.id.iv_novel_detail_other_go);
		otherGoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMoreOthers();
			}
		});
		gotoReadText = (TextView) findViewById(R.id.tv_gotoread);
		illustrationGoButton = (ImageView) findViewById(R.id.iv_novel_detail_illustration_go);
		illustrationGoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openIllustrations();
			}
		});
		tabIndicator = (ImageView) findViewById(R.id.imgTransTab);
		authorLayout = (RelativeLayout) findViewById(R.id.author_layout);
		commentLayout = (RelativeLayout) findViewById(R.id.comment_layout);
		headLayout = (RelativeLayout) findViewById(R.id.rl_novel_detail_head);
		startReadLayout = (FrameLayout) findViewById(R.id.fl_novel_detail_start_read);
		startReadLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startReading();
			}
		});
		newestChapterLayout = (LinearLayout) findViewById(R.id.ll_novel_detail_chapter_newest);
		picAuthorText = (TextView) findViewById(R.id.tv_novel_detail_info_pic_author);
		contributionPowerCount = (TextView) findViewById(R.id.tv_contribution_power_count);
		contributionScroll = (ScrollView) findViewById(R.id.sv_contribution_news);
		contributionNewsLayout = (LinearLayout) findViewById(R.id.rl_contribution_news);
		contributionTopLayout = (LinearLayout) findViewById(R.id.rv_contribution_top);
		contributionNewsContent = (LinearLayout) findViewById(R.id.ll_contribution_news_content);
		contributionContentLayout = (RelativeLayout) findViewById(R.id.rl_contribution_content);
		fansButton = (ImageButton) findViewById(R.id.ibtn_fans);
		commentNumText = (TextView) findViewById(R.id.comment_num_txt);

		// The contribution header, back area and cover use the activity itself as listener, so
		// their actions are chosen in onClick.
		RelativeLayout contributionLayout = (RelativeLayout) findViewById(R.id.rl_contribution_top);
		contributionLayout.setOnClickListener(this);

        RelativeLayout back=(RelativeLayout)findViewById(R.id.back_layout);
        back.setOnClickListener(this);

		LinearLayout chapterLayout = (LinearLayout) findViewById(R.id.ll_novel_detail_chapter);
		chapterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openChapterList();
			}
		});
		ImageView headDownload = (ImageView) findViewById(R.id.iv_novel_detail_download);
		headDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDownload();
			}
		});
		CheckedTextView shareButton = (CheckedTextView) findViewById(R.id.ctv_novel_detail_share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareNovel();
			}
		});
	}

	/**
	 * Sizes the cover and the start-reading button from the screen width, then creates each list
	 * with an empty backing list that later loads fill in place and refresh with
	 * notifyDataSetChanged.
	 */
	private void setupAdapters() {
		titleText.setText(R.string.novel_detail_title);
		// 设置封面尺寸
		ViewGroup.LayoutParams para = coverImage.getLayoutParams();
		// 获取屏幕尺寸
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = this.getWindowManager();
		wm.getDefaultDisplay().getMetrics(metrics);
		// Integer division happens first, giving a 72:43 cover: a 1080-pixel-wide screen gives
		// 1080/72=15, times 43 = 645 pixels; a 720-pixel screen gives 430.
		para.height = (int) (metrics.widthPixels / 72) * 43;
		coverImage.setLayoutParams(para);
		RelativeLayout.LayoutParams readStartLayoutParams = (RelativeLayout.LayoutParams) startReadLayout
				.getLayoutParams();
		// The right margin is a sixteenth of the screen width (1080 gives 67). The bottom margin
		// is space_45 minus half of space_75, which sets how far the button sits from the bottom
		// edge.
		readStartLayoutParams
				.setMargins(
						0,
						0,
						metrics.widthPixels / 16,
						(int) (this.getResources()
								.getDimension(R.dimen.space_45) - this
								.getResources().getDimension(
										R.dimen.space_75) / 2));
		startReadLayout.setLayoutParams(readStartLayoutParams);

		// 插图
		LinearLayoutManager manager = new LinearLayoutManager(activity);
		manager.setOrientation(LinearLayoutManager.HORIZONTAL);
		picRecycler
				.setLayoutManager(manager);
		bookImages = new ArrayList<>();
		picAdapter = new NovelPicAdapter(bookImages, activity);
		// Opens the full-size viewer with the whole image list and the tapped index. picHost is
		// only set by applyPics, so it is null until illustrations have loaded.
		picAdapter.setOnItemClickListener(new NovelPicAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				Intent intent = new Intent(activity,
						QcBigImageActivity.class);
				intent.putExtra("position", position);
				// 查看大图
				intent.putExtra("list", (Serializable)bookImages);
				intent.putExtra("host", picHost);
				if(novelDetail!=null){
					intent.putExtra("bookname", novelDetail.getTitle());
					intent.putExtra("authorName", novelDetail.getInset_author_name());
				}
				startActivity(intent);
			}
		});
		picRecycler.setAdapter(picAdapter);
		// 标签
		labels = new ArrayList<>();
		labelAdapter = new NovelLabelAdapter(activity, 0, labels);
		labelsView.setAdapter(labelAdapter);
		labelsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Only keyword, clicked, label and category reach the intent built in startSearch;
				// the type and from values set here are not forwarded.
				if(loginChecker.check(activity)) {
					NovelDetailInfo.NovelDetailLabel label = labels.get(position);
					NovelSearchResultActivity.SearchParams params = new NovelSearchResultActivity.SearchParams();
					params.category = label.getLabel_id();
					params.keyword = label.getLabelname();
					params.type = SearchBar.MODE_TAG;
					params.from = 1;
					params.label = 1;
					startSearch(NovelDetailActivity.this, params, false);
				}
			}
		});
		// 其他作品
		otherNovels = new ArrayList<>();
		otherAdapter = new NovelGridAdapter(otherNovels, activity,
				R.layout.edgridviewitem, false);
		otherGrid.setAdapter(otherAdapter);
		otherGrid.setOnItemClickListener(new GridImageTxtView.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position, long id) {
				NovelDetailInfo info = otherNovels.get(position);
				// Book ids are numeric, so they are turned into the string form openNovelDetail
				// and bookId expect by concatenating with an empty string.
				openNovelDetail("" + info.getBookid(),info);
			}
		});

		// 相似作品
		sameNovels = new ArrayList<>();
		sameAdapter = new NovelGridAdapter(sameNovels, activity,
				R.layout.edgridviewitem, false);
		sameGrid.setAdapter(sameAdapter);
		sameGrid.setOnItemClickListener(new GridImageTxtView.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position, long id) {
				NovelDetailInfo info = sameNovels.get(position);
				openNovelDetail("" + info.getBookid(),info);
			}
		});

		// Each tab area switches tabs with animate=true; only selectTab with animate set swaps the
		// flipper content.
		tabTitles[0] = authorLabel;
		tabViews[0] = authorLayout;
		authorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(0, true);
			}
		});
		tabTitles[1] = commentLabel;
		tabViews[1] = commentLayout;
		commentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(1, true);
			}
		});

		// Same target and extras as openContributionRank.
		fansButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(activity,ContributionRankActivity.class);
				intent.putExtra("id",Integer.parseInt(bookId));
				intent.putExtra("type",1);
				startActivity(intent);
			}
		});

		setupCommentListView();
	}

	/**
	 * 
	 * <p>
	 * 功能介绍: 跳转到封面大图查看
	 * </P>
	 */
	private void openCoverEditor(){
		if(novelDetail !=null){
			Intent intent =new Intent(activity,EditorCompleteImagesActivity.class);
			ArrayList<String> list= new ArrayList<String>();
			String thumb_large=TextUtils.isEmpty(novelDetail.getThumb_large())?
	                  novelDetail.getThumb_big():novelDetail.getThumb_large();
			list.add(thumb_large);
			intent.putStringArrayListExtra("paths",list);
			startActivity(intent);
		}
	}


	/**
	 *
	 * <p>
	 * 功能介绍: 跳转到贡献榜
	 * </P>
	 */
	private void openContributionRank(){
			Intent intent =new Intent(activity,ContributionRankActivity.class);
			intent.putExtra("id",Integer.parseInt(bookId));
			intent.putExtra("type",1);
			startActivity(intent);
	}

	/**
	 * 
	 * <p>
	 * 功能介绍: 加载贡献榜单
	 * </P>
	 */
	private void loadContributionRank() {
		int userId = AppUtils.getAppContext(activity).getUserId();
		HttpRequest2 request = new HttpRequest2(activity, CoinRank.class,
				new HttpRequest2.SuccessCallback() {
					@Override
					public void onSuccess(Object object) {
						if (object != null) {
							CoinRank rank = (CoinRank)object;
							if (rank.rank!=null&&rank.rank.size()>0) {
								contributionNewsLayout.setVisibility(View.VISIBLE);
								contributionContentLayout.setVisibility(View.VISIBLE);
								// Clearing first keeps a repeated success from stacking a second
								// set of avatars.
								contributionTopLayout.removeAllViews();
								float width = ScreenUtils.getScreenWidth(activity);
								int count = Math.min(TOP_RANK_COUNT, rank.rank.size());
								float padding = getResources().getDimension(
										R.dimen.space_5);
								// Six slots each lose two space_10 gaps, and the strip loses two
								// space_5 paddings. For example, with a width of 1080 and
								// dimensions of 20 and 10 pixels, 1080-240-20 = 820, and 820/6
								// gives 136-pixel avatars.
								float totalWidth = width
										- 2
										* getResources().getDimension(
												R.dimen.space_10)
										* TOP_RANK_COUNT - 2 * padding;
								int imageSize = (int) (totalWidth / TOP_RANK_COUNT);
								for (int i = 0; i < count; i++) {
									View view = View
											.inflate(
													activity,
													R.layout.item_contribution_strip_top,
													null);
									SimpleDraweeView iv = (SimpleDraweeView) view
											.findViewById(R.id.item_image);
									GenericDraweeHierarchy hierarchy = iv.getHierarchy();
                                    // Missing or failed avatars fall back to the default mine
                                    // avatar, and every avatar is clipped to a circle.
                                    hierarchy.setFailureImage(getResources()
                                         .getDrawable(R.drawable.icon_mine_avatar));
									RoundingParams roundingParams = RoundingParams.fromCornersRadius(0);
									roundingParams.setRoundAsCircle(true);
									hierarchy.setRoundingParams(roundingParams);
									ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
									layoutParams.width = imageSize;
									layoutParams.height = imageSize;
									iv.setLayoutParams(layoutParams);
									contributionTopLayout.addView(view);
									// parseUriOrNull yields a null URI for a null head string
									// instead of throwing, so that slot shows no image rather than
									// crashing.
									iv.setImageURI(UriUtil.parseUriOrNull(rank.rank.get(i).head));
								}
							}else{
								contributionNewsLayout.setVisibility(View.GONE);
							}
						}
					}
				});
		request.setUrl(ApiEndpoints.bookCoinRankUrl);
		request.addParam("book_id", bookId);
		request.addParam("userid", userId);
		request.addParam("start", 0);
		request.execute();
	}

	/**
	 * 
	 * <p>
	 * 功能介绍: 加载打赏信息
	 * </P>
	 */
	private void loadCoinGiveInfo() {
		int userId = AppUtils.getAppContext(activity).getUserId();
		HttpRequest2 request = new HttpRequest2(activity, CoinGiveInfo.class,
				new HttpRequest2.SuccessCallback() {
					@Override
					public void onSuccess(Object object) {
						if (object != null) {
							CoinGiveInfo info = (CoinGiveInfo)object;
							contributionPowerCount.setText(CartoonHelper.formatCount(info.getContribute()));
							List<CoinGive> list = info.getData();
							if(list == null||list.size()==0)return;
							int count = Math.min(list.size(),MAX_GIVE_ITEMS);
							contributionNewsContent.removeAllViews();
							for (int i = 0; i < count; i++) {
								CoinGive give = list.get(i);
								View view = createGiveItemView(give);
								contributionNewsContent.addView(view);
							}
							// 末尾补上前两条，用于循环滚动
							if(count>2){
								for (int i = 0; i < 2; i++) {
									CoinGive give = list.get(i);
									View view = createGiveItemView(give);
									contributionNewsContent.addView(view);
								}
							}
							startNewsAutoScroll();
						}
					}
				});
		request.setUrl(ApiUrls.coinGiveListUrl);
		request.addParam("bookid", bookId);
		request.addParam("userid", userId);
		request.addParam("book_type", 1);
		request.addParam("start", 0);
		request.addParam("home", 1);
		request.execute();
	}

	/**
	 * Inflates one feed row showing nickname, goods name, an "X" plus count and the formatted
	 * time. It only sets the icon when the goods name is a key in propImages.
	 */
	private View createGiveItemView(CoinGive give) {
		View view = View.inflate(activity,
				R.layout.item_contribution_strip_news, null);
		SimpleDraweeView iv = (SimpleDraweeView) view.findViewById(R.id.head_img);
		TextView tv = (TextView) view
				.findViewById(R.id.tv_contribution_news_content);
		TextView timeText = (TextView) view
				.findViewById(R.id.tv_contribution_news_time);
		TextView goodsnameText = (TextView) view.findViewById(R.id.tv_goodsname);
		TextView goodscountText = (TextView) view.findViewById(R.id.tv_goodcount);
		tv.setText(give.getNickname());
		goodsnameText.setText(give.getGoods_name());
		goodscountText.setText("X" + give.getGoods_count());
		timeText.setText(CartoonHelper.formatTimestamp(give.getCreatetime()));

		if (propImages.keySet().contains(give.getGoods_name())) {
			iv.setImageURI(Uri.parse("res:///"+propImages.get(give.getGoods_name())));
		}
		return view;
	}

	/**
	 * Wires the comment and author-area lists and their "more" buttons, plus the reward and
	 * gift-feed taps. It ends by putting only the comment layout into the flipper, which is the
	 * initial tab state.
	 */
	private void setupCommentListView() {
		allCommentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAllComments();
			}
		});

		allAuthorCommentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAuthorCommentList();
			}
		});
		authorCommentAdapter=new CommentAdapter7(this,authorComments,1,new CommentAdapter7.DeleteListener() {
			@Override
			public void onDeleted(int count, int totalCount) {
				// After a delete, the first page of author comments is reloaded instead of
				// removing the row locally, so the three-item preview refills from the server.
				loadAuthorComments(bookId,0);
			}
		});
		authorCommentList.setAdapter(authorCommentAdapter);
		authorCommentAdapter.setItemClickListener(new CommentAdapter7.ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				if (!loginChecker.check(activity)) return;
				if (!appContext.isNetworkConnected()) {
					appContext.checkNetworkAndTip();
				} else {
					Comment comment = authorComments.get(position);
					Intent detailsIntent = new Intent(activity,
							BookCommentDetailsActivity.class);
					// For a reply, the detail screen opens on the parent comment with the reply as
					// target; for a top-level comment, the comment itself is the id.
					if(comment.getReplyType()>0){
						detailsIntent.putExtra("id", comment.getParentId());
						detailsIntent.putExtra("targetid", comment.getCommentId());
					}else {
						detailsIntent.putExtra("id", comment.getCommentId());
					}
					detailsIntent.putExtra("pagetype", 1);
					detailsIntent.putExtra("bookid",comment.getBookId());
					startActivityForResult(detailsIntent, BookCommentDetailsActivity.REQUEST_CODE_DETAIL);
				}
			}
		});

		HugeListView listView = (HugeListView) findViewById(R.id.comments_list);
		commentAdapter = new CommentListAdapter3(this, comments,1,new CommentListAdapter3.OnCommentDeletedListener() {
			@Override
			public void onCommentDeleted(int count, int totalCount) {
				loadComments(bookId,0);
			}
		});
		commentAdapter.setItemClickListener(new CommentListAdapter3.OnCommentItemClickListener() {
			@Override
			public void onCommentItemClick(int index) {
				if (!loginChecker.check(activity))
					return;
				Comment comment = comments.get(index);
				Intent it = new Intent(activity, BookCommentDetailsActivity.class);
				it.putExtra("id", comment.getCommentId());
				it.putExtra("bookid",comment.getBookId());
				it.putExtra("pagetype", 1);
				startActivityForResult(it, BookCommentDetailsActivity.REQUEST_CODE_DETAIL);
			}
		});
		listView.setAdapter(commentAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		rewardButton = (CheckedTextView) findViewById(R.id.da_shang_layout);
		// Network is checked before login, so an offline user sees the toast and is never sent to
		// the login screen. When both summaries carry an author, the novelDetail value wins,
		// because the later putExtra with the same key replaces the earlier one.
		rewardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!appContext.isNetworkConnected()) {
					Toast.makeText(NovelDetailActivity.this,
							"网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				} else {
					if (appContext.isUserLogged()) {
							Intent intent = new Intent(
									NovelDetailActivity.this,
									NewPropsRewardActivity.class);
							intent.putExtra("bookid", Integer.parseInt(bookId));
							intent.putExtra("booktype",1);
							if (initialDetail != null
									&& initialDetail.getAuthor() != null) {
								intent.putExtra("author",
										initialDetail.getAuthor());
							}
							if (novelDetail != null
									&& novelDetail.getAuthor() != null) {
								intent.putExtra("author",
										novelDetail.getAuthor());
							}
							AppUtils.startActivity(NovelDetailActivity.this,
									NewPropsRewardActivity.class, intent);
							overridePendingTransition(R.anim.mine_push_bottom_in,
									R.anim.mine_push_bottom_out);
					} else {
						AppUtils.startActivity(NovelDetailActivity.this,
								LoginUI.class);
					}
				}
			}
		});

		// A tap anywhere on the feed opens the full gift list for this book rather than the tapped
		// row.
		contributionNewsContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NovelDetailActivity.this,UserGiveActivity.class);
				intent.putExtra("bookid", Integer.parseInt(bookId));
				intent.putExtra("booktype",1);
				AppUtils.startActivity(NovelDetailActivity.this,UserGiveActivity.class,intent);
			}
		});

		// 初始显示状态
		novelAuthorLayout.setVisibility(View.GONE);
		viewFlipper.removeAllViews();
		viewFlipper.addView(novelCommentLayout);
	}


	/**
	 *
	 * <p>
	 * 功能介绍: 标记页面已进入后台，停止自动滚动
	 * </P>
	 */
	private void markPaused(){
		isInForeground =false;
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * 
	 * <p>
	 * 功能介绍: 开始贡献榜自动滚动
	 * </P>
	 */
	private void startNewsAutoScroll() {
		final int childCount = contributionNewsContent.getChildCount();
		if (childCount < 2) return;
			Runnable rb = new Runnable() {

				@Override
				public void run() {
					if (contributionScroll != null&&isInForeground) {
						
						// Each tick scrolls the next row to the top. With the seven rows from the
						// five-gift example, ticks visit indices 0 to 5. After index 5,
						// scrollIndex is 6, which is greater than 7-2, so a snap to the top is
						// queued for 500 ms later and the next tick resumes at index 1.
						View view = contributionNewsContent.getChildAt(scrollIndex);
						contributionScroll.smoothScrollTo(0, view.getTop());
						scrollIndex++;
						if (scrollIndex > childCount - 2) {
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
                                   contributionScroll.scrollTo(0, 0);																
								}
							},500);
							scrollIndex = 1;
						}
						// The runnable reposts itself only inside the foreground check, so one
						// tick while paused ends the loop until startNewsAutoScroll is called
						// again.
						handler.postDelayed(this, AUTO_SCROLL_DELAY_MS);
					}
				}
			};
			handler.postDelayed(rb, AUTO_SCROLL_DELAY_MS);
	}
	
	/**
	 * 
	 * <p>
	 * 功能介绍: 关闭当前页并打开另一本书的详情页
	 * </P>
	 */
	private void openNovelDetail(String bookid,NovelDetailInfo detailInfo){
		ActivityStack.getInstance().finishActivity(NovelDetailActivity.class);
		CartoonHelper.openNovelDetail(activity,bookid,detailInfo);
	}

    private void closeSelf(){
        ActivityStack.getInstance().finishActivity(NovelDetailActivity.class);
    }

	/**
	 * 
	 * <p>
	 * 功能介绍:跳转章节列表
	 * </P>
	 */
	private void openChapterList() {
		if (novelDetail == null) return;
		Intent intent = new Intent(activity, ChapterActivity.class);
		intent.putExtra("id", bookId);
		intent.putExtra("name", novelDetail.getTitle());
		intent.putExtra("thumb", novelDetail.getThumb());
		intent.putExtra("collected", collected);
		startActivity(intent);
	}

	/**
	 * 
	 * <p>
	 * 功能介绍:跳转下载管理
	 * </P>
	 */
	private void openDownload() {
		if (!appContext.isUserLogged()) {
			AppUtils.startActivity(activity, LoginUI.class);
		}else{
			Intent intent = new Intent(activity, QcDownloadActivity.class);
			intent.putExtra("id", bookId);
			if (novelDetail != null) {
				intent.putExtra("name", novelDetail.getTitle());
				intent.putExtra("thumb", novelDetail.getThumb());
			}
			startActivityForResult(intent, REQUEST_REFRESH);			
		}		
	}

	/**
	 * 
	 * <p>
	 * 功能介绍:开始阅读
	 * </P>
	 */
	private void startReading() {
		if (null == chapters || chapters.isEmpty())
			return;

		Intent intent = new Intent(activity, ReadActivity.class);

		if (null == currentChapter) {
			currentChapter = chapters.get(0);
		}

		if (readHistory != null) {
			int cid = readHistory.getCid();
			int mindex = readHistory.getMindex();
			for (int i = 0; i < chapters.size(); i++) {
				if (chapters.get(i).getCid() == cid) {
					currentChapter = chapters.get(i);
					break;
				}
			}
			if (novelDetail != null) {
				intent.putExtra("bookName",
						StringUtils.isEmpty(novelDetail.getTitle()) ? ""
								: novelDetail.getTitle());
				intent.putExtra("bookThumb",
						StringUtils.isEmpty(novelDetail.getThumb()) ? ""
								: novelDetail.getThumb());
			}
			intent.putExtra("cid", cid);
			// The in-chapter index is sent as a String, not an int.
			intent.putExtra("mindex", mindex + "");
		}else{
			if(novelDetail==null)return;
			if (novelDetail != null) {
				intent.putExtra("bookid", novelDetail.getBookid());
				intent.putExtra("bookName",
						StringUtils.isEmpty(novelDetail.getTitle()) ? ""
								: novelDetail.getTitle());
				intent.putExtra("bookThumb",
						StringUtils.isEmpty(novelDetail.getThumb()) ? ""
								: novelDetail.getThumb());
			}
		}

		intent.putExtra("chapterinfo", currentChapter);
		intent.putExtra("chapterlist", chapters);
		intent.putExtra("collected", collected);
		// This int bookid replaces the value put in the no-history branch, because a later
		// putExtra with the same key overwrites the earlier one.
		intent.putExtra("bookid", Integer.parseInt(bookId));
		startActivity(intent);
	}

	/**
	 * 
	 * <p>
	 * 功能介绍: 收藏
	 * </P>
	 */
	private void toggleCollect() {
		if(!appContext.isUserLogged()){
			AppUtils.startActivity(activity, LoginUI.class);
		}else{
			if (favorBusy) return;

			favorBusy = true;
			CollectManager2.firstLoad = true;
			// A true result aborts the request, and favorBusy must be cleared here because no
			// callback will run to clear it.
			if (appContext.checkNetworkAndTip()) {
				favorBusy = false;
				return;
			}

			final int userId = appContext.getUserId();
			if (!collected) {
				HttpRequest2 request = new HttpRequest2(this, NovelAddCollect.class,
						new HttpRequest2.SuccessCallback() {
							@Override
							public void onSuccess(Object object) {
								if (object != null) {
									updateCollectState(true);
									if(novelDetail !=null){
										// Besides the server record, the book is saved in the
										// local api client's collect store, which
										// refreshCollectState reads on later resumes.
										appContext.getApiClient().addCollect(Integer.parseInt(bookId), userId,novelDetail.getTitle(),novelDetail.getThumb());
										
										boolean isExist=FileUtils.fileExists(AppConstants.CACHE_BOOK_DIR, bookId);
										if(isExist){
											// If the book already has a directory under the cache
											// dir, it is moved under the collect dir so its files
											// follow the collection.
											boolean is=FileUtils.moveFile(AppConstants.CACHE_BOOK_DIR+bookId, AppConstants.COLLECT_BOOK_DIR+bookId);
											System.out.println("移目录------"+is);
										}
									}else{
										System.out.println("minfo------ null----本地未保存此书收藏--------");
									}
								}
							}
						});
				request.setErrorCallback(new HttpRequest2.ErrorCallback() {
					@Override
					public void onError(HttpResponse httpStatus) {
						updateCollectState(collected);
					}
				});
				request.setPost(true);
				request.addParam("bid", bookId);
				request.addParam("userid", userId);
				request.setUrl(ApiEndpoints.addCollectUrl);
				request.execute();
			} else {
				HttpRequest2 request = new HttpRequest2(this, NovelDeleteCollect.class,
						new HttpRequest2.SuccessCallback() {
							@Override
							public void onSuccess(Object object) {
								if (object != null) {
									// Un-collecting also removes the local collect record and
									// deletes the book's directory under the collect dir if it
									// exists.
									updateCollectState(false);
									appContext.getApiClient().deleteCollect(Integer.parseInt(bookId), userId);
									
									File file=new File(AppConstants.COLLECT_BOOK_DIR+bookId);
									if(file.exists()){
										FileUtils.deleteFile(file);
										System.out.println("删除书----成功");
									}
								}
							}
						});
				request.setErrorCallback(new HttpRequest2.ErrorCallback() {
					@Override
					public void onError(HttpResponse httpStatus) {
						updateCollectState(collected);
					}
				});
				// The delete endpoint takes ids as a JSON array string: a bookId of 123 is sent as
				// ["123"].
				JSONArray array = new JSONArray();
				array.put(bookId);
				String ids = array.toString();
				request.setPost(true);
				request.addParam("bid", ids);
				request.addParam("userid", userId);
				request.setUrl(ApiEndpoints.delCollectUrl);
				request.execute();
			}
		}
	}

	/**
	 * 
	 * <p>
	 * 功能介绍: 从缓存获取目录数据
	 * </P>
	 */
	private void loadDetailFromCache() {
		String data = apiCache.get(Integer.parseInt(bookId), 4);
		if (!TextUtils.isEmpty(data)) {
			// The load is counted before parsing, so a malformed cache entry still counts toward
			// dismissing the dialog even though no chapters are shown.
			pendingLoads++;
			try {
				parseDetailResponse(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// 从网络加载数据
			loadDetailFromNetwork();
		}

	}

	/**
	 * 
	 * <p>
	 * 功能介绍: 从网络加载数据
	 * </P>
	 */
	private void loadDetailFromNetwork() {
		LinkedHashMap<String, Object> params = new LinkedHashMap<>();
		params.put("id", bookId);
		params.put("userid", appContext.isUserLogged()?appContext.getUserId():0);
		params.put("ui", "CatalogueFragment");
		params.put("ui_id", 0);
		RequestBuilder request = new RequestBuilder(this);
		request.setPost(false);
		request.setUrl(ApiEndpoints.chapterListUrl);
		request.setParams(params);
		RequestCallback callback = new RequestCallback() {

			@Override
			public void onStart(RequestError requestInfo) {
			}

			@Override
			public void onSuccess(Object object, RequestError requestInfo) {
			}

			@Override
			public void onFailure(HttpResponse response, RequestError requestInfo) {
			}

			@Override
			public void onError(HttpResponse response, RequestError requestInfo) {
			}

			@Override
			public void onFinish(boolean success, RequestError requestInfo) {
				pendingLoads++;
				hideLoadingIfDone();
			}

			@Override
			protected HttpResponse parseResponse(String content, HttpResponse response)
					throws Exception {
				JSONObject jsonObject = new JSONObject(content);
				String data = jsonObject.getString("data");
				apiCache.put(Integer.parseInt(bookId), 4, data, 120L);
				parseDetailResponse(data);
				return null;
			}
		};
		requestClient.add(request, callback);
		requestClient.start();
	}

	/**
	 * The same data string is read twice: Gson extracts the chapter list through BaseBean.getData,
	 * and org.json reads the cdn field. If cdn is missing, getString throws after chapters is set,
	 * and saving and display are skipped.
	 */
	private void parseDetailResponse(String data) throws JSONException {
		chapters = (ArrayList) ((BaseBean) new Gson().fromJson(data,new TypeToken<BaseBean<ArrayList<ChapterInfo>>>() {
				}.getType())).getData();
		cdnHost = new JSONObject(data).getString("cdn");
		ApiEndpoints.cdnRootUrl = cdnHost;
		saveChaptersAsync();
		showRecentChapters();
	}

	/**
	 * Runs in the background, clearing the book's stored chapters before saving each entry of the
	 * current list, so the stored catalogue matches the last parsed list rather than accumulating.
	 */
	private void saveChaptersAsync() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				appContext.getApiClient().deleteChapters(Integer.valueOf(bookId));
				for (int i = 0; i < chapters.size(); i++) {
					ChapterInfo info = chapters.get(i);
					appContext.getApiClient().saveChapter(info);
				}
				System.out.println("------目录保存成功---");
				return null;
			}
		}.execute();
	}

	/**
	 * Shows the three newest chapters, newest first: with ten chapters it takes indices 9, 8 and
	 * 7. Chapters that already have a history record for the user are greyed. An empty or null
	 * list hides the section.
	 */
	private void showRecentChapters() {

		if (chapters != null && chapters.size() > 0) {
			newestChapterLayout.setVisibility(View.VISIBLE);
			newestChapterLayout.removeAllViews();
			int i = chapters.size();
			int count = Math.min(chapters.size(), 3);
			for (int j = 0; j < count; j++) {
				 final ChapterInfo chapter = chapters.get(i - 1 - j);
				 final TextView chapterText = (TextView) View.inflate(activity,R.layout.tv_chapter, null);
				chapterText.setText(chapter.getName());
				// The user id is read from appContext, because on the cache path this runs from
				// onCreate before the first onResume has refreshed the userId field.
				if(appContext.getApiClient().getChapterHistory(appContext.getUserId(), chapter.getBookid(), chapter.getCid())!=null){
					chapterText .setTextColor(getResources().getColor(R.color.gray_light));
				}
				chapterText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, ReadActivity.class);
						intent.putExtra("chapterinfo", chapter);
						intent.putExtra("bookid",Integer.parseInt(bookId));
						if (novelDetail != null) {
							intent.putExtra("bookName",novelDetail.getTitle());
							intent.putExtra("bookThumb",novelDetail.getThumb());
						}
						intent.putExtra("chapterlist", chapters);
						intent.putExtra("collected", collected);
						startActivity(intent);
						// The row is greyed right after the tap so it reads as visited without
						// waiting for the history lookup to run again.
						chapterText.setTextColor(getResources().getColor(R.color.gray_light));
					}
				});
				newestChapterLayout.addView(chapterText);
			}

			chapterCountText.setVisibility(View.VISIBLE);
			// The chapter count text is set only when the list is non-empty; otherwise the count
			// view keeps its previous state.
			chapterCountText.setText("共" + chapters.size() + "章");
		} else {
			newestChapterLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 
	 * <p>
	 * 功能介绍: 查看插图
	 * </P>
	 */
	private void openIllustrations() {
		Intent intent = new Intent(activity, ChapterActivity.class);
		intent.putExtra("id", bookId);
		if (novelDetail != null) {
			intent.putExtra("name", novelDetail.getTitle());
			intent.putExtra("thumb", novelDetail.getThumb());
		}
		intent.putExtra("position", 2);
		startActivityForResult(intent, REQUEST_REFRESH);
	}

	private ShareDialog shareDialog;

	/**
	 * 
	 * <p>
	 * 功能介绍: 分享
	 * </P>
	 */
	private void shareNovel() {
		ShareContent content = ShareContentFactory.create(novelDetail, this);
		if (shareDialog == null) {
			shareDialog = new ShareDialog(this,
					new ShareAction(NovelDetailActivity.this));
			shareDialog.setOnShareListener(new UMShareListener() {

				@Override
				public void onStart(SHARE_MEDIA media) {

				}

				@Override
				public void onResult(SHARE_MEDIA media) {
					AppUtils.showToast(NovelDetailActivity.this, "分享成功");
					// The platform's enum name is passed on as the platform parameter of the
					// share-score request.
					rewardShareScore(media.toString());
				}

				@Override
				public void onError(SHARE_MEDIA media, Throwable throwable) {
					AppUtils.showToast(NovelDetailActivity.this, "分享失败");
				}

				@Override
				public void onCancel(SHARE_MEDIA media) {
					AppUtils.showToast(NovelDetailActivity.this, "取消分享");
				}
			});
		}
		shareDialog.setUmengContent(content);
		shareDialog.show();
	}

	/**
	 * Skipped for logged-out users. The response is read raw and only acted on when it has
	 * data.get_score; the score toast and level update come from that object. Missing keys are
	 * ignored and bad JSON is only printed.
	 */
	private void rewardShareScore(String platform) {
		if (!AppUtils.getAppContext(this).isUserLogged())	return;

		int userid = AppUtils.getAppContext(this).getUserId();
		HttpRequest2 request = new HttpRequest2(this, null,
				new HttpRequest2.SuccessCallback() {
					@Override
					public void onSuccess(Object object) {
						String responseStr = (String) object;
						try {
							JSONObject json = new JSONObject(responseStr);
							if (json.has("data")) {
								JSONObject datajsObject = json
										.getJSONObject("data");
								if (datajsObject.has("get_score")) {
									JSONObject getscojsObject = datajsObject
											.getJSONObject("get_score");
									GetScoreInfo info = new GetScoreInfo();
									info.parseJson(getscojsObject);
									AppUtils.showScoreToast(info, 0, activity);
									appContext.updateVipLevel(info.getExp_lv_id());
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		request.setUrl(ApiEndpoints.shareSuccessUrl);
		request.setPost(true);
		request.addParam("userid", userid);
		request.addParam("bid", bookId);
		request.addParam("platform", platform);
		request.setRawResult(true);
		request.execute();
	}

	/**
	 * collected is always updated, but the button text, check state and the favorBusy reset only
	 * happen while favorButton exists.
	 */
	protected void updateCollectState(boolean actived) {
		collected = actived;
		if (favorButton != null) {
			favorButton.setChecked(actived);
			if (actived) {
				favorButton
						.setText(getResources().getString(R.string.del_collect));
			} else {
				favorButton.setText(getResources().getString(
						R.string.add_collect));
			}
			favorBusy = false;
		}
	}

	/**
	 * 
	 * <p>
	 * 功能介绍: 获取数据
	 * </P>
	 */
	private void loadNovelInfoAsync() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return apiCache.get(Integer.parseInt(bookId), 3);
			}

			@Override
			protected void onPostExecute(String info) {
				if (!TextUtils.isEmpty(info)) {
					pendingLoads++;
					hideLoadingIfDone();
					NovelInfo infoBean = new Gson().fromJson(info, NovelInfo.class);
					if (infoBean != null) {
						applyNovelInfo(infoBean, false);
					}
					refreshCollectState();
				} else {
					// 如果本地没有缓存，直接从网络加载
					loadNovelInfoRemote();
				}
			}

		}.execute();

	}

	/**
	 * When checkNetworkAndTip reports a problem, the dialog is closed directly and no load is
	 * counted, because no request will finish.
	 */
	private void loadNovelInfoRemote() {
		int userId = AppUtils.getAppContext(this).getUserId();
		if (appContext.checkNetworkAndTip()) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
			return;
		}

		HttpRequest2 request = new HttpRequest2(this, NovelInfo.class,
				new HttpRequest2.SuccessCallback() {
					@Override
					public void onSuccess(Object object) {
						if (object != null) {
							NovelInfo info = (NovelInfo)object;
							applyNovelInfo(info, true);
						}
					}
				});
		request.setDataListener(new HttpRequest2.OnDataListener() {
			@Override
			public void onData(String data) {
				// The raw response body is cached under the key loadNovelInfoAsync reads, so the
				// next visit can render without the network.
				apiCache.put(Integer.parseInt(bookId), 3, data, 120L);
			}
		});

		request.setFinishListener(new HttpRequest2.OnFinishListener() {
			@Override
			public void onFinish() {				
				// Counted in the finish listener, so success and failure both count toward closing
				// the dialog.
				pendingLoads++;
				hideLoadingIfDone();
			}
		});
		request.setUrl(ApiEndpoints.bookInfoUrl);
		request.addParam("id", bookId);
		request.addParam("userid", userId);
		request.execute();
	}

	private String picHost;

	/**
	 * Fetches the first page of illustrations; only a non-null response reaches applyPics.
	 */
	private void loadPics() {
		int userId = AppUtils.getAppContext(this).getUserId();
		HttpRequest2 request = new HttpRequest2(this, NovelDetailPic.class,
				new HttpRequest2.SuccessCallback() {
					@Override
					public void onSuccess(Object object) {
						if (object != null) {
							NovelDetailPic pic = (NovelDetailPic)object;
							applyPics(pic);
						}
					}
				});
		request.setUrl(ApiEndpoints.bookPicUrl);
		request.addParam("id", bookId);
		request.addParam("userid", userId);
		request.addParam("start", 0);
		request.execute();
	}

	/**
	 * Shows at most the first three author-area comments. An empty result keeps the previous list,
	 * so a reload after a delete that leaves no comments still shows the old rows; visibility is
	 * updated in every case.
	 */
	public void loadAuthorComments(final String bid,final int ui_id){
		String page_name="NovelDetailActivity";

		Map<String,Object> params=new HashMap();
		params.put("ui", page_name);
		params.put("ui_id", page_name);
		params.put("bid",bid);
		params.put("userid",appContext.isUserLogged()?appContext.getUserId():0);
		params.put("start",0);

		new HttpRequest(HttpManager.getInstance(this).getClient(),this,ApiEndpoints.authorCommentUrl,params,null,false,
				new HttpRequest.ResponseListener() {
			@Override
			public void onResult(Object result, int start, int end, int count, int totalCount) {
				ArrayList<Comment> arrayList=(ArrayList<Comment>)result;
				if(!arrayList.isEmpty()){
					authorComments.clear();
					int size=Math.min(arrayList.size(),3);
					for(int i=0;i<size;i++){
						authorComments.add(arrayList.get(i));
					}
					authorCommentAdapter.notifyDataSetChanged();
				}
				updateCommentVisibility();
			}

			@Override
			public void onFailure(HttpResponse response) {

			}

			@Override
			public void onRequest(RequestError requestInfo) {

			}

		});
	}

	/**
	 * Same preview rule as the author area, but the server total updates the badge only when the
	 * result starts at 0, the first page.
	 */
	public void loadComments(final String bid,final int ui_id){
		String page_name="NovelDetailActivity";
		Map<String,Object> params=new HashMap();
		params.put("ui",page_name);
		params.put("ui_id",page_name);
		params.put("bid",bid);
		params.put("userid",appContext.isUserLogged()?appContext.getUserId():0);
		params.put("start",0);
		params.put("type",0);
		params.put("commentid",0);

		new HttpRequest(HttpManager.getInstance(this).getClient(),this,ApiEndpoints.commentUrl,params,null,false,
				new HttpRequest.ResponseListener() {
			@Override
			public void onResult(Object result, int start, int end, int count, int totalCount) {
				ArrayList<Comment> arrayList=(ArrayList<Comment>)result;
				if(!arrayList.isEmpty()){
					comments.clear();
					int size=Math.min(arrayList.size(),3);
					for(int i=0;i<size;i++){
						comments.add(arrayList.get(i));
					}
					commentAdapter.notifyDataSetChanged();
				}
				if(start==0)  updateCommentCount(totalCount);
				updateCommentVisibility();
			}

			@Override
			public void onFailure(HttpResponse response) {

			}

			@Override
			public void onRequest(RequestError requestInfo) {

			}

		});
	}

	/**
	 * Writes the compact total from formatCount into the tab badge when it exists.
	 */
	private void updateCommentCount(int total_count){
		String countText=formatCount(total_count);
		if(commentNumText!=null){
			commentNumText.setText(countText);
		}
		if(!countText.equals("0")){
			if(allCommentButton!=null){
				allCommentButton.setText(R.string.main_view_more);
			}
		}else{
			if(allCommentButton!=null){
				allCommentButton.setText(R.string.main_view_more);
			}
		}
	}

	/**
	 * Counts above 9999 are shown in units of ten thousand, rounded half-up to one decimal: 12345
	 * gives 1.2345, then 1.2, then "1.2" with the unit suffix; exactly 10000 gives "1.0" with the
	 * suffix. 9999 and below are returned unchanged.
	 */
	private String formatCount(int total_count){
		String countText=total_count+"";
		if(total_count>9999){
			String countValue =total_count/10000.0f+"";
			countText=new BigDecimal(countValue).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()+"万";
		}
		return countText;
	}

	/**
	 * An empty bookId sends 0 instead of throwing from parseInt.
	 */
	protected void openAuthorCommentList() {
		Intent intent = new Intent(activity,
				BookAuthorCommentListActivity.class);
		intent.putExtra("bookid", !StringUtils.isEmpty(bookId) ? Integer.parseInt(bookId) : 0);
		intent.putExtra("type",1);
		
		AppUtils.startActivity(activity,BookAuthorCommentListActivity.class, intent);
	}

	/**
	 * Only id, thumb and title are copied from the intent summary into a fresh info object, so the
	 * comment screen receives a minimal record; nothing is sent when there is no summary.
	 */
	protected void openAllComments() {
		Intent intent = new Intent(activity, BookAllCommentActivity.class);
		intent.putExtra("bookid", StringUtils.toInt(bookId));
		intent.putExtra("type",1);

		if (initialDetail != null) {
			NovelDetailInfo info = new NovelDetailInfo();
			info.setBookid(initialDetail.getBookid());
			info.setThumb(initialDetail.getThumb());
			info.setTitile(initialDetail.getTitle());
			intent.putExtra("novelbookinfo", info);
		}
		startActivity(intent);
	}

	/**
	 * 根据评论数据切换空提示与查看更多按钮
	 */
	protected void updateCommentVisibility() {
		if (comments==null||comments.size() == 0) {
			commentTip.setVisibility(View.VISIBLE);
			allCommentButton.setVisibility(View.VISIBLE);
		} else {
			commentTip.setVisibility(View.GONE);
			allCommentButton.setVisibility(View.VISIBLE);
		}

		if (authorComments==null||authorComments.size() == 0) {
			authorCommentTip.setVisibility(View.VISIBLE);
			allAuthorCommentButton.setVisibility(View.GONE);
		} else {
			authorCommentTip.setVisibility(View.GONE);
			allAuthorCommentButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Empty or missing data leaves the section hidden. Otherwise the list is replaced in place so
	 * the adapter's reference stays valid, the host is kept for the big-image viewer, and the
	 * "more" arrow appears only above ten images.
	 */
	private void applyPics(NovelDetailPic pic) {
		if ( pic.data==null|| pic.data.size() == 0)	return;
			bookImages.clear();
			bookImages.addAll(pic.data);
			picHost = pic.src_host;
			picAdapter.setHost(pic.src_host);
			picLayout.setVisibility(View.VISIBLE);
			picAdapter.notifyDataSetChanged();
			if (bookImages.size() > 10) {
				illustrationGoButton.setVisibility(View.VISIBLE);
			} else {
				illustrationGoButton.setVisibility(View.GONE);
			}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) return;
		
		switch (requestCode) {
		case REQUEST_REFRESH:
			updateCollectState(true);
			break;
		}
	}

	/**
	 * Ignores a response without data. Only a remote response carries the collect flag; a true
	 * flag is also written to the local store. The cover is replaced only when the intent summary
	 * had no big thumb, which avoids a second image load of the same picture.
	 */
	private void applyNovelInfo(NovelInfo info, boolean remote) {
		if (null == info || info.data == null)
			return;

		novelDetail = info.data;
		if (remote) {
			updateCollectState(info.getCollect());
			if (info.getCollect()) {
				appContext.getApiClient().addCollect(info.data.getBookid(),appContext.getUserId(),info.data.getTitle(),info.data.getThumb());
			}
		}
		if (initialDetail == null
				|| TextUtils.isEmpty(initialDetail.getThumb_big())) {
			Uri uri= Uri.parse(info.data.getThumb_big());
			coverImage.setImageURI(uri);
		}
		statusText.setText(info.data.getStatusText());

		applyTitle(info.data.getTitle());
		String authorTx=getResources().getString(R.string.pic_novel_author_title)+info.data.getAuthor();
		// The reward button is shown only when get_coin equals 1.
		if (novelDetail.getGet_coin() == 1) {
			rewardButton.setVisibility(View.VISIBLE);
		} else {
			rewardButton.setVisibility(View.GONE);
		}
		authorText.setText(authorTx);
		// A nonzero author user id underlines the author name; the click handler checks the same
		// id when tapped, so a zero id makes the name inert.
		if(novelDetail.getAuthor_userid()!=0){
			authorText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			authorText.getPaint().setAntiAlias(true);
		}else{
			authorText.getPaint().setFlags(0);
		}
		authorText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(novelDetail.getAuthor_userid()!=0){
					Intent intent=new Intent(NovelDetailActivity.this,PersonalNewHomeActivity.class);
					intent.putExtra("targetid",novelDetail.getAuthor_userid());
					AppUtils.startActivity(NovelDetailActivity.this, PersonalNewHomeActivity.class, intent);
				}
			}
		});
		viewsText.setText(AppUtils.formatViews(info.data.getViews()));
		descriptionText.setExpandableText(info.data.getDescription());

		long timelong=info.data.getUpdatetime()*1000l;
		String update= new SimpleDateFormat("yyyy-MM-dd").format(new Date(timelong));
		String datetime="更新于" +update;
		dateText.setText(datetime);
		
		// 标签
		List<NovelDetailInfo.NovelDetailLabel> label = info.data.getLabel();
		List<NovelDetailInfo.NovelDetailLabel> labeltwo = info.data.getLabeltwo();

		// The label section stays hidden unless at least one of the two lists has entries.
		if ((label != null && label.size() > 0)
				|| (labeltwo != null && labeltwo.size() > 0)) {
			applyLabels(label, labeltwo);
		}
		// status_bz 1 shows the update-type text; 2 shows the stopped text in its colour; any
		// other value shows the finished text in its colour.
		if (novelDetail.getStatus_bz() == 1) {
			String gxTypeText = novelDetail.getGxTypeText();
			statusText.setText(gxTypeText);
		} else if (novelDetail.getStatus_bz() == 2) {
			statusText.setText("已停载");
			statusText.setTextColor(getResources().getColor(R.color.yitingzai));
		} else {
			statusText.setText("已完结");
			statusText.setTextColor(getResources().getColor(R.color.yiwanjie));
		}
		// The illustrator line is set only when a name is present; otherwise the view keeps its
		// layout text.
		if (!TextUtils.isEmpty(novelDetail.getInset_author_name())) {
			String authorTitle=getResources().getString(R.string.pic_author_title)+novelDetail.getInset_author_name();
			picAuthorText.setText(authorTitle);
		}
	}
	
	private void applyTitle(String titile){
		nameText.setText(titile);
	}

	/**
	 * Primary labels come first, followed by the secondary ones, in one list the adapter already
	 * holds.
	 */
	private void applyLabels(List<NovelDetailInfo.NovelDetailLabel> label,
			List<NovelDetailInfo.NovelDetailLabel> labeltwo) {
		labels.clear();
		if (label != null) labels.addAll(label);
		if (labeltwo != null) labels.addAll(labeltwo);
		labelLayout.setVisibility(View.VISIBLE);
		labelAdapter.notifyDataSetChanged();
	}

	/**
	 * 
	 * <p>
	 * 功能介绍: 加载作者其他作品
	 * </P>
	 */
	private void loadOtherNovels() {
		int userId = AppUtils.getAppContext(this).getUserId();
		HttpRequest2 request = new HttpRequest2(this, NovelOtherInfo.class,
				new HttpRequest2.SuccessCallback() {
					@Override
					public void onSuccess(Object object) {
						if (object != null) {
							NovelOtherInfo other = (NovelOtherInfo)object;
							applyOtherNovels(other);
						}
					}
				});
		request.setUrl(ApiEndpoints.authorBooksUrl);
		request.addParam("bid", bookId);
		request.addParam("except", bookId);
		request.addParam("type", 0);
		request.addParam("start", 0);
		request.addParam("userid", userId);
		request.execute();
	}

	/**
	 * Opens the full list of this author's other books for the current book id.
	 */
	private void openMoreOthers() {
		Intent intent = new Intent(this, NovelMoreListActivity.class);
		intent.putExtra("bookid", bookId);
		startActivity(intent);
	}

	private void applyOtherNovels(NovelOtherInfo other) {
		if (other.data == null || other.data.size() == 0)	return;
		otherNovels.clear();
		otherNovels.addAll(other.data);
		otherAdapter.notifyDataSetChanged();
		otherLayout.setVisibility(View.VISIBLE);
		if (other.more == 1) {
			otherGoButton.setVisibility(View.VISIBLE);
		} else {
			otherGoButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 
	 * <p>
	 * 功能介绍: 加载相似作品
	 * </P>
	 */
	private void loadSameNovels() {
		int userId = AppUtils.getAppContext(this).getUserId();
		HttpRequest2 request = new HttpRequest2(this, NovelOtherInfo.class,
				new HttpRequest2.SuccessCallback() {
					@Override
					public void onSuccess(Object object) {
						if (object != null) {
							NovelOtherInfo other = (NovelOtherInfo)object;
							applySameNovels(other);
						}
					}
				});
		request.setUrl(ApiEndpoints.sameBooksUrl);
		request.addParam("bid", bookId);
		request.addParam("userid", userId);
		request.execute();
	}

	/**
	 * Empty data keeps the section hidden. The "more" arrow appears only when more equals 1.
	 */
	private void applySameNovels(NovelOtherInfo other) {
		if (other.data == null || other.data.size() == 0)	return;
		sameNovels.clear();
		sameNovels.addAll(other.data);
		sameAdapter.notifyDataSetChanged();
		sameLayout.setVisibility(View.VISIBLE);

		if (other.more == 1) {
			sameGoButton.setVisibility(View.VISIBLE);
		} else {
			sameGoButton.setVisibility(View.GONE);
		}
	}


	/**
	 * 切换作者专区与评论
	 * @param position
	 * @param animate
	 */
	private void selectTab(int position, boolean animate) {
		animateTabIndicator(position);

		if (animate) {
			if (position == 0) {
				// 作者专区显示
				if (novelAuthorLayout.getVisibility() == View.GONE) {
					commentNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
					commentNumText.setTextColor(getResources().getColor(R.color.comment_txt_color));
					tabTitles[0].setTextColor(getResources().getColor(R.color.comment_title_select));
					tabTitles[1].setTextColor(getResources().getColor(R.color.comment_title));
					// 开始切换
					viewFlipper.removeAllViews();
					viewFlipper.addView(novelAuthorLayout);
					novelCommentLayout.setVisibility(View.GONE);
				}
			} else {
				if (novelCommentLayout.getVisibility() == View.GONE) {
					commentNumText.setBackgroundResource(R.drawable.comment_num_bg);
					commentNumText.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
					tabTitles[0].setTextColor(getResources().getColor(R.color.comment_title));
					tabTitles[1].setTextColor(getResources().getColor(R.color.comment_title_select));
					// 开始切换
					viewFlipper.removeAllViews();
					viewFlipper.addView(novelCommentLayout);
					novelAuthorLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 初始化tab
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (currentTabIndex == -1) {
				//初始化
				switchTab(1);
			}
		}
	}

	/**
	 * Slides the indicator from the centre of the current tab title to the centre of the new one.
	 * For example, a tab at left 0 with a title at left 40, width 100, and a 20-pixel indicator
	 * gives 0+40+50-10 = 80. Does nothing until switchTab has set currentTabIndex.
	 */
	private void animateTabIndicator(int position) {
		TextView txt = tabTitles[position];
		View tab = tabViews[position];
		if (currentTabIndex != -1) {
			TextView curText = tabTitles[currentTabIndex];
			int currentLeft = tabViews[currentTabIndex].getLeft() + curText.getLeft();
			int fromXDelta = currentLeft + curText.getWidth() / 2 - tabIndicator.getWidth() / 2;
			int newLeft = tab.getLeft() + txt.getLeft();
			int toXDelta = newLeft + txt.getWidth() / 2 - tabIndicator.getWidth()/ 2;
			TranslateAnimation an = new TranslateAnimation(fromXDelta, toXDelta,0, 0);
			an.setDuration(100);
			an.setFillAfter(true);
			tabIndicator.startAnimation(an);
			currentTabIndex = position;
		}
	}

	/**
	 * 评论和作者专区切换
	 */
	protected void switchTab(int position) {
		TextView txt = tabTitles[position];
		int left = tabViews[position].getLeft() + txt.getLeft();
		int newLeft = left + txt.getWidth() / 2 - tabIndicator.getWidth() / 2;
		int fromXDelta = tabIndicator.getLeft();
		TranslateAnimation an = new TranslateAnimation(fromXDelta, newLeft,
				0, 0);
		an.setDuration(100);
		an.setFillAfter(true);
		tabIndicator.startAnimation(an);

		currentTabIndex = position;
		// 刷新UI
		if (position == 0) {
			commentNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
			commentNumText.setTextColor(getResources().getColor(R.color.comment_txt_color));
			tabTitles[0].setTextColor(getResources().getColor(R.color.text_recommend));
			tabTitles[1].setTextColor(getResources().getColor(R.color.comment_title));
		} else {
			commentNumText.setBackgroundResource(R.drawable.comment_num_bg);
			commentNumText.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
			tabTitles[0].setTextColor(getResources().getColor(R.color.comment_title));
			tabTitles[1].setTextColor(getResources().getColor(R.color.text_recommend));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		userId = appContext.getUserId();
		isInForeground = true;
		if (!firstResume) {
			loadComments(bookId,0);
			loadAuthorComments(bookId,0);
			refreshCollectState();
			startNewsAutoScroll();
		} else {
			firstResume = false;
		}

		readHistory = appContext.getApiClient().getBookHistory(Integer.parseInt(bookId),appContext.getUserId());
		if (null != readHistory) {
			gotoReadText.setText(R.string.novel_continue_read);
		} else {
			// Without history, reading starts from the first chapter once the chapter list exists.
			if (chapters != null && !chapters.isEmpty()) {
				currentChapter = chapters.get(0);
			}
			gotoReadText.setText(R.string.novel_begin_read);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		markPaused();
	}

	/**
	 * Collected means the local collect store has a record for this book and the current userId
	 * field.
	 */
	private void refreshCollectState() {
		updateCollectState(appContext.getApiClient().getCollect(Integer.parseInt(bookId),userId) != null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (shareDialog != null) shareDialog = null;
		if (null != requestClient) {
			requestClient.cancelAll();
			requestClient.stop();
			requestClient = null;
		}
		ButterKnife.unbind(this);
	}

	@Override
	protected void onBackKeyDown() {
		super.onBackKeyDown();
	}

	/**
	 * 
	 * <p>
	 * 功能介绍: 启动搜索
	 * </P>
	 * 
	 * @param activity
	 * @param params
	 */
	private void startSearch(Activity activity, NovelSearchResultActivity.SearchParams params,boolean finish) {
		Intent intent = new Intent(activity, NovelCategorySearchActivity.class);
		intent.putExtra("text", params.keyword);
		intent.putExtra("click", params.clicked);
		intent.putExtra("label", params.label);
		intent.putExtra("category", params.category);
		AppUtils.startActivity(activity, NovelCategorySearchActivity.class, intent, finish);
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back_layout:
				closeSelf();
				break;
			case R.id.iv_novel_detail_show:
				openCoverEditor();
				break;
			case R.id.rl_contribution_top:
				openContributionRank();
				break;
		}
	}
}
