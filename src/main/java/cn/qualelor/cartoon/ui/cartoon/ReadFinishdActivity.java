/*
 * Builds the page shown after a reader reaches the newest chapter of an ordinary comic. onCreate
 * reads the book and chapter from the intent, then initViews binds the views and starts separate
 * requests for comments, the ad, recommended books, authors, the user's own score, the score
 * statistics and the reward state; each response fills its own section. Book detail either arrives
 * with the intent or is fetched, and the circle section and status tip appear only when it is
 * already present. Every tap goes through the single onClick switch. A comment posted from
 * CommentBox returns through onActivityResult and can start an ordered chain of shares, while the
 * share dialog path reports a share reward instead.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.AuthorAdapter;
import cn.qualelor.cartoon.adapter.CircleDetailAdapter2;
import cn.qualelor.cartoon.adapter.CommentListAdapter3;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.AdInfo;
import cn.qualelor.cartoon.bean.AuthorInfo;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.BookLabel;
import cn.qualelor.cartoon.bean.BookPrivateInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.CartoonScoreBean;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.bean.EventBusMessage;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.bean.ShareRuleInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.MedalOpenDialog;
import cn.qualelor.cartoon.dialog.PushPermissionDialog;
import cn.qualelor.cartoon.event.StatsReporter;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.presenter.ReactionHelper;
import cn.qualelor.cartoon.presenter.WorkListPresenter;
import cn.qualelor.cartoon.qcbean.ConfirmPayInfo;
import cn.qualelor.cartoon.request.BookScoreLoader;
import cn.qualelor.cartoon.request.CartoonCommentLoader;
import cn.qualelor.cartoon.request.RecommendBooksLoader;
import cn.qualelor.cartoon.request.ShareScoreTask;
import cn.qualelor.cartoon.tiaoman.CommentBox;
import cn.qualelor.cartoon.tiaoman.TiaomanCommentDetailActivity;
import cn.qualelor.cartoon.ui.AdvertiseWebActivity;
import cn.qualelor.cartoon.ui.MainActivity;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.collect.CollectManager;
import cn.qualelor.cartoon.ui.comment.CartoonAllCommentActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;
import cn.qualelor.cartoon.ui.newsquare.SquareCircleDetailActivity;
import cn.qualelor.cartoon.ui.pay.NewPropsRewardActivity;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.BookNavigator;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.widget.AdShowForever;
import cn.qualelor.cartoon.widget.HugeListView;
import cn.qualelor.cartoon.widget.ScoreDialog;
import cn.qualelor.cartoon.widget.ShareDialog;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.Log;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.http.callback.JsonResponseCallback;

/**
 * 普通漫画 最新章节已阅读完毕页
 */
public class ReadFinishdActivity extends BaseActivity implements OnClickListener{

	/** 章节名称 */
	private String chapterName;

	/** 漫画IDkey */
	public static final String bookIdKey = "book_id";

	/** 漫画名称key */
	public static final String bookNameKey = "book_name";

	/** 横竖屏key */
	public static final String orientationKey = "orientation";

	/** 是否收藏key */
	public static final String pushSetKey = "push_set";

	/** 自定义对象 */

	public static final String bookDetailInfoKey = "bookdetailinfo";

	/** 漫画info */

	public static final String bookInfoKey = "book_info";

	public static final String bookStateKey = "book_state";

	/** 漫画名称 */
	private String bookName;

	/** 漫画ID */
	private int bookId;

	/** 漫画info */

	private int bookInfoId;

	/**
	 * Whether the book is in the user's collection. It starts from the push_set extra,
	 * toggleCollect's callbacks change it, and refreshCollectState copies it into the checkbox and
	 * label.
	 */
	private boolean collected;

	/**
	 * Only loadRewardState's response sets this; the reward button click does nothing while it is
	 * false.
	 */
	private boolean rewardEnabled = false;

	public static final String chapterIdKey = "chapter_id";

	/**
	 * Upper limit on how many loaded comments loadComments copies into the list; for example, 7
	 * loaded items keep the first 3.
	 */
	protected static final int MAX_VISIBLE_COMMENTS = 3;//显示3条
	/**
	 * 作者
	 */
	private String author;
	/**
	 * Bracketed, comma-separated ids of the current recommendations, rebuilt by buildBookIdList
	 * and sent with each recommendation click report; it starts empty.
	 */
	private StringBuffer bookIds;

	/**
	 * 微信分享
	 */
	private boolean shareToWx;

	/**
	 * 新浪分享
	 */
	private boolean shareToWb;

	/**
	 * QQ分享
	 */
	private boolean shareToQq;

	/**
	 * Either deserialized from the intent or filled later by loadBookDetail. Many paths check it
	 * for null: sharing, scoring, collecting and opening comments.
	 */
	private CartoonBookDetailInfo bookDetail;

	/**
	 * Created once in onCreate and handed to CartoonHelper.checkPushNotify after each collect.
	 */
	private PushPermissionDialog loadingDialog;
	private int chapterId;

	private StatsReporter statsReporter;
	public AppContext appContext;
	/**
	 * Only loadRewardState uses this queue; the other requests go through HttpClient or the loader
	 * classes.
	 */
	RequestQueue requestClient;

	private String authorName;

	private AuthorInfo authorInfo;

	private TextView commentButton, tipsText;

	private LinearLayout noCommentLayout;

	private RelativeLayout backLayout;

	private LinearLayout otherBooksLayout;

	private TextView goHomeText;

	private boolean adRequesting = false;

	private TextView rewardButton;

	private LinearLayout collectionLayout;

	private TextView collectText;

	private SimpleDraweeView adImage;

	private ImageView userCardImage;

	private List<Comment> comments = new ArrayList<>();

	private LinearLayout circleLayout;

	private HugeListView commentsList;

	private  CommentListAdapter3 commentAdapter;

	private LinearLayout shareLayout, scoreLayout;

	private String scoreAverage;//平均分

	private int scoreTotalNum;

	private LinearLayout endTipLayout;

	private TextView commentCountText;

	private RelativeLayout circleEmptyLayout;
	private TextView circlePostCount;

	private ScoreDialog scoreDialog;
	private ImageView scoreIcon;
	private ImageView scoreStar;

	private TextView scoreFlag;

	private RecyclerView recyclerView ,circleRecycler ,authorRecycler;

	private TextView interestText, moreCircleText, circleButton;

	private TextView tipText;
	private LinearLayout interestLayout;

	private LinearLayout commentContainer;

	private DisplayMetrics metrics = new DisplayMetrics();

	/**
	 * The same PublishCooldown instance gates comment-item clicks through tryProceed and
	 * recommendation loads through canProceed and markNow.
	 */
	private PublishCooldown networkChecker;

	/**
	 * Static, so the list outlives this activity and is shared by every instance of it.
	 */
	private static List<BookPrivateInfo> relatedBooks = new ArrayList<BookPrivateInfo>();

	private LinearLayout commentLayout;

	private TextView shareRewardText, changeAnotherText;

	private int screenWidth;

	private CheckBox collectCheckBox;

	private ReadFinishListener finishListener;

	/**
	 * Posts last delivered by circleLoader and handed to circleAdapter.
	 */
	private ArrayList<CircleDetailPostInfo> circlePosts;
	private CircleDetailAdapter2 circleAdapter;
	private WorkListPresenter circleLoader;

	/**
	 * The ad now on screen. While it is null, an ad click opens the default ad address from
	 * resources.
	 */
	private AdInfo adInfo;

	private ShareDialog shareDialog;

	private  boolean adLoaded;
	private com.transferee.transfer.Transferee imageTransferee;
	/**
	 * The share dialog captures this value the first time it is built, so a rule that arrives
	 * after that does not reach the existing dialog.
	 */
	private ShareRuleInfo shareRule;

	//U-Share 的 监听回调
	private UMShareListener shareListener = new UMShareListener() {
		@Override
		public void onStart(SHARE_MEDIA share_media) {

		}

		// Used only by the share dialog: a successful share shows a toast with the platform name
		// and then reports the share for a reward.
		@Override
		public void onResult(SHARE_MEDIA platform) {
			Log.d("plat", "platform" + platform);
			Toast.makeText(ReadFinishdActivity.this, platform.name() + " 分享成功啦" ,Toast.LENGTH_SHORT ).show();
			reportShareReward(platform);

		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			// The throwable is logged only when present; the toast is shown either way.
			Toast.makeText(ReadFinishdActivity.this, " 分享失败" ,Toast.LENGTH_SHORT ).show();
			if(t!=null){
				Log.d("throw", "throw:"+t.getMessage());
			}
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			Toast.makeText(ReadFinishdActivity.this, " 分享取消" , Toast.LENGTH_SHORT).show();
		}
	};


	/**
	 * Order matters here: the book fields must be final before initViews reads them, and the score
	 * dialog is built last with the resolved bookId.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("ReadFinishdActivity");
		appContext = AppUtils.getAppContext(this);
		setContentView(R.layout.activity_readfinished);
		// Registration is paired with the unregister in onDestroy; ShowMedalDialog receives events
		// only in between.
		EventBus.getDefault().register(ReadFinishdActivity.this); // 注册eventbus
		requestClient = new RequestQueue(this);
		Intent intent = getIntent();
		// The extras are read by literal keys that match the key constants above, such as
		// book_info, book_name, push_set, book_id and chapter_id.
		bookInfoId = intent.getIntExtra("book_info", 0);
		bookName = intent.getStringExtra("book_name");
		authorName = intent.getStringExtra("author");
		endTipLayout = (LinearLayout) findViewById(R.id.end_tip);
		collected = intent.getBooleanExtra("push_set", false);
		bookId = intent.getIntExtra("book_id", 0);
		chapterId = intent.getIntExtra("chapter_id", 0);
		chapterName = intent.getStringExtra("chaptername");
		statsReporter = new StatsReporter(this);
		bookIds = new StringBuffer("");
		// A detail object passed in the intent overrides the id, title and author read from the
		// plain extras.
		if (intent.hasExtra("CartoonBookDetailInfo")) {
			bookDetail = (CartoonBookDetailInfo) intent
					.getSerializableExtra("CartoonBookDetailInfo");
			bookId = bookDetail.getBookid();
			// 书籍名称
			bookName = bookDetail.getTitle();
			// 书籍作者
			authorName = bookDetail.getAuthor();
		} else {
			// The fetch is asynchronous, so bookDetail is still null when initViews runs; the
			// status tip and circle section are therefore not set up on this path.
			loadBookDetail();

		}

		// Stores the width used to size recommendation cards, for example a third of 1080 px for
		// each card.
		AppUtils.getDisplay(this).getMetrics(metrics);
		screenWidth = metrics.widthPixels;

		networkChecker=new PublishCooldown();

		loadingDialog = new PushPermissionDialog(ReadFinishdActivity.this);

		MobclickAgent.onEvent(this, "event_cartoon_tail");
		MobclickAgent.onEvent(this, "event_ordinarycartoon_newview");
		EventTracker.track(this, "event_ordinarycartoon_newview", 0, null);

		initViews();
		loadShareRule();
		// Built after initViews so it gets the final bookId. A successful score submission reloads
		// the user's own score, which updates the score button.
		scoreDialog = new ScoreDialog(ReadFinishdActivity.this,bookId);
		scoreDialog.setOnSendSuccessListener(new ScoreDialog.onSendSuccessListener() {
			@Override
			public void onsendsuccess() {
				loadBookScore();
			}
		});
	}

	/**
	 * Runs on every return to the page, so the collect checkbox and label follow the current
	 * collected flag.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshCollectState();
	}

	/**
	 * 加载分享规则
	 * 
	 */
	private void loadShareRule() {
		// The request is signed and carries the user id. The response decides whether the share
		// reward hint is visible and stores the rule for the share dialog.
		HttpClient.get()
				.url(ApiUrls.SHARE_RULE)
				.addParam("userid", String.valueOf(appContext.getUserId()))
				.sign(true, null).build()
				.execute(new JsonResponseCallback(mThis, ShareRuleInfo.class) {

					@Override
					public void onResponse(Object response, int id) {
						handleShareRule((ShareRuleInfo) response, id);
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						super.onError(call, e, id);
					}

					public void handleShareRule(final ShareRuleInfo shareRuleInfo,
							int id) {

						super.onResponse(shareRuleInfo, id);
						if (shareRuleInfo != null) {
							// A prize value of 1 shows the reward hint next to share; any other
							// value hides it.
							if (shareRuleInfo.getPrize() == 1) {
								shareRewardText.setVisibility(View.VISIBLE);
							}else{
								shareRewardText.setVisibility(View.GONE);
							}

							// Saved only when the response parses. showShareDialog passes it to
							// the ShareDialog constructor.
							shareRule = shareRuleInfo;

						}
					}
				});

	}

	/**
	 * Counts one view of the ad by reading the stored counter, adding one and writing it back; for
	 * example, a stored 4 becomes 5. Ads with no merchant or product id are not counted. The last
	 * argument here is 1, while countAdEvent passes 2, so views and clicks keep separate counters.
	 */
	private void countAdView(AdInfo adInfo){
		if(adInfo ==null || adInfo.merchant_id == 0 || adInfo.product_id == 0){
			return;
		}

		int viewCount = appContext.getApiClient().getAdCount(adInfo.product_id, adInfo.merchant_id, adInfo.position_id, 1);
		viewCount++;
		appContext.getApiClient().setAdCount(adInfo.product_id, adInfo.merchant_id, adInfo.position_id, viewCount, 1);
	}

	private void initViews() {
		TextView titleText = (TextView) findViewById(R.id.title_txt);

		if (!StringUtils.isEmpty(bookName)) {
			titleText.setText(bookName);
		} else {
			titleText.setText("漫画推荐");
		}

		changeAnotherText = (TextView) findViewById(R.id.tv_change_another);

		goHomeText = (TextView) findViewById(R.id.go_home_page_tv);
		goHomeText.setVisibility(View.VISIBLE);

		backLayout = (RelativeLayout) findViewById(R.id.back_layout);

		adImage = (SimpleDraweeView) findViewById(R.id.iv_ad_cartoon_recommend);
		// This local width shadows the field. The ad keeps a fixed width-to-height ratio, so 1080
		// px wide gives (int)(1080 / 3.73) = 289 px tall.
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int height = (int)(screenWidth / 3.73);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adImage.getLayoutParams();
		params.height = height;
		adImage.setLayoutParams(params);
		userCardImage = (ImageView) findViewById(R.id.iv_UserCard);
		shareRewardText = (TextView) findViewById(R.id.tv_share_jiang);
		commentCountText = (TextView) findViewById(R.id.t_comment_number);
		authorRecycler = (RecyclerView) findViewById(R.id.readfinish_author_rv);

		adImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The page-view event is sent on every click. The unique-view event is sent only
				// when shouldCountUv finds no click earlier the same day under position 1, type 5;
				// the current time is then stored so that later clicks that day are skipped.
				if (ReadFinishdActivity.this.adInfo != null) {
					HashMap<String, String> map = new HashMap<>();
					map.put("点击普通漫画最新章节尾页广告事件",
							"点击普通漫画最新章节尾页广告事件_" + adInfo.id + "/" + adInfo.title);

					String eventCode = "event_ad_ordinarycartoon_newtailview_pv";
					MobclickAgent.onEvent(ReadFinishdActivity.this, eventCode, map);
					EventTracker.track(ReadFinishdActivity.this, eventCode, 5, map);

					Long currentTime = System.currentTimeMillis();
					boolean hasNewClick = shouldCountUv(1, currentTime, 5);
					if (hasNewClick) {

						appContext.getApiClient().setClickTime(1, currentTime, 5, 0, 0);

						String uvEvent = "event_ad_ordinarycartoon_newtailview_uv";
						MobclickAgent.onEvent(ReadFinishdActivity.this, uvEvent, map);
						EventTracker.track(ReadFinishdActivity.this, uvEvent, 5, map);
					}

					// Clicks are counted only for ads with both merchant and product ids, the same
					// rule countAdView uses.
					if(adInfo != null && adInfo.merchant_id != 0 && adInfo.product_id != 0){
						countAdEvent(adInfo.merchant_id,adInfo.product_id,adInfo.position_id);
					}

					// The ad type chooses the target: 1 opens value as a web URL, 2 a comic
					// detail, 3 a novel detail, 4 a long comic and 5 a card detail. Any other type
					// only records analytics.
					int type = adInfo.type;
					if (type == 1) {
						Intent intent = new Intent(mThis, AdvertiseWebActivity.class);
						intent.putExtra("url", adInfo.value);
						AppUtils.startActivityWithIntent(mThis, AdvertiseWebActivity.class, intent);
					}else if(type == 2){
						openBookDetail(Integer.parseInt(adInfo.value));
					}else if(type == 3){
						CartoonHelper.openNovelDetail(mThis,""+adInfo.value,null);
					}else if(type == 4){
						BookNavigator.openLongComic(ReadFinishdActivity.this,Integer.valueOf(adInfo.value));
					}else if(type == 5){
						Intent intent = new Intent(mThis,CardDetailActivity.class);
						intent.putExtra("work_id",Integer.valueOf(adInfo.value));
						AppUtils.startActivityWithIntent(mThis, CardDetailActivity.class, intent);
					}

				} else {
					// With no ad loaded yet, the click still opens the fixed ad address.
					Intent intent = new Intent(mThis, AdvertiseWebActivity.class);
					intent.putExtra("url",getResources().getString(R.string.ad_address));
					AppUtils.startActivityWithIntent(mThis, AdvertiseWebActivity.class, intent);
				}
			}
		});

		noCommentLayout = (LinearLayout) findViewById(R.id.ll_none_comment);
		commentsList = (HugeListView) findViewById(R.id.comments_list);
		commentButton = (TextView) findViewById(R.id.comment_btn);

		otherBooksLayout = (LinearLayout) findViewById(R.id.ll_other);
		tipText = (TextView) findViewById(R.id.tip);

		updateStatusTip();

		rewardButton = (TextView) findViewById(R.id.ll_shang);
		collectionLayout = (LinearLayout) findViewById(R.id.ll_collection);
		commentContainer = (LinearLayout) findViewById(R.id.fl_comment);
		commentLayout = (LinearLayout) findViewById(R.id.ll_comment);
		shareLayout = (LinearLayout) findViewById(R.id.ll_share);
		scoreLayout = (LinearLayout) findViewById(R.id.ll_score);

		collectText = (TextView) findViewById(R.id.tv_collect);
		collectCheckBox = (CheckBox) findViewById(R.id.cb_collect);
		scoreIcon = (ImageView) findViewById(R.id.ibtn_score);
		scoreStar = (ImageView) findViewById(R.id.score_txt);
		scoreFlag = (TextView) findViewById(R.id.tv_score_flag);
		tipsText = (TextView) findViewById(R.id.tips);
		interestText = (TextView) findViewById(R.id.tv_xingqu);

		sendCommentButton = (TextView) findViewById(R.id.send_comment_btn);

		circleLayout = (LinearLayout) findViewById(R.id.ll_circle);
		circleRecycler = (RecyclerView) findViewById(R.id.ry_circle);
		StaggeredGridLayoutManager circleRecyclerLayoutMgr = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
		circleRecycler.setLayoutManager(circleRecyclerLayoutMgr);
		moreCircleText = (TextView) findViewById(R.id.t_more3);
		circleEmptyLayout = (RelativeLayout) findViewById(R.id.tip_layout3);
		circleButton = (TextView) findViewById(R.id.circle_btn);
		circlePostCount = (TextView) findViewById(R.id.t_post_number);
		interestLayout = (LinearLayout) findViewById(R.id.ll_xingqu);

		// The circle section starts hidden; only circleLoader's success callback shows it.
		if (circleLayout.getVisibility() == View.VISIBLE) {
			circleLayout.setVisibility(View.GONE);
		}

		// When offline, the comment, circle and interest sections are hidden up front, because
		// their requests either will not run or have nothing to show.
		if(!appContext.isNetworkConnected() ){
			if(commentContainer.getVisibility() == View.VISIBLE){
				commentContainer.setVisibility(View.GONE);
			}
			if (circleLayout.getVisibility() == View.VISIBLE) {
				circleLayout.setVisibility(View.GONE);
			}
			if (interestLayout.getVisibility() == View.VISIBLE) {
				interestLayout.setVisibility(View.GONE);
			}

		}

		imageTransferee = com.transferee.transfer.Transferee.getDefault(ReadFinishdActivity.this);

		bindClickListeners();

		//comment list
		commentAdapter = new CommentListAdapter3(this,comments,0,new CommentListAdapter3.OnCommentDeletedListener() {
			@Override
			public void onCommentDeleted(int position, int userId) {

				loadComments(bookId,0);
			}
		});

		// The circle section is built only when the detail came with the intent and names a circle
		// through a nonzero thid.
		if (bookDetail != null && bookDetail.getThid() != 0) {
			circleLoader = new WorkListPresenter(ReadFinishdActivity.this, new LoadCallback() {
				@Override
				public void onSuccess(String result) {

					// The section is shown on any success. The post count and the circle button
					// are hidden when the work count is 0; otherwise the count is shown in
					// formatted form.
					if (circleLayout.getVisibility() == View.GONE) {
						circleLayout.setVisibility(View.VISIBLE);
					}
					if (circleLoader != null) {
						if (circlePostCount != null) {
							if (circleLoader.getWorkNum() == 0) {
								if (circlePostCount.getVisibility() == View.VISIBLE) {
									circlePostCount.setVisibility(View.GONE);
								}
								if (circleButton.getVisibility() == View.VISIBLE) {
									circleButton.setVisibility(View.GONE);
								}
							} else {
								if (circlePostCount.getVisibility() == View.GONE) {
									circlePostCount.setVisibility(View.VISIBLE);
								}
								if (circleButton.getVisibility() == View.GONE) {
									circleButton.setVisibility(View.VISIBLE);
								}
								circlePostCount.setText(AppUtils.formatCount(circleLoader.getWorkNum()));
							}
						}

						// A non-empty post list fills the adapter and shows the recycler; an empty
						// or missing list falls through and shows the empty tip instead.
						circlePosts = circleLoader.getWorks();
						if (circlePosts != null && circlePosts.size() > 0) {
							circleAdapter.setPosts(circlePosts);
							setCircleVisible(true);
							return;
						}
					}
					setCircleVisible(false);
				}

				@Override
				public void onFailure(String message) {
					// On failure the whole circle section is hidden again.
					if (circleLayout.getVisibility() == View.VISIBLE) {
						circleLayout.setVisibility(View.GONE);
					}
					setCircleVisible(false);
				}
			});

			if(circleAdapter == null){
				circleAdapter = new CircleDetailAdapter2(this, 0);
			}
			if (circleAdapter != null) {
				circleAdapter.setLayoutMode(1);
			}
			// The adapter is attached and the works are loaded only when an image transferee was
			// obtained, so without one the section stays hidden.
			if (imageTransferee != null) {
				circleAdapter.setTransferee(imageTransferee);
				circleAdapter.setShowCircleName(true);
				circleRecycler.setAdapter(circleAdapter);
				if (circleLoader != null) {
					circleLoader.loadWorks(bookDetail.getBookid());
				}
			}

			// Opens the tapped post with request code 100, the same code the score-send screen
			// uses.
			circleAdapter.setOnPostClickListener(new CircleDetailAdapter2.OnPostClickListener() {
				@Override
				public void onPostClick(int position, CircleDetailPostInfo post) {
					Intent intent = new Intent(ReadFinishdActivity.this, CardDetailActivity.class);
					intent.putExtra("work_id", post.getId());
					intent.putExtra("position", position);
					intent.putExtra("show_circle", true);
					startActivityForResult(intent, 100);
				}
			});

		}
		// The label attached to comments prefers update_chapter_name, then updateChapterName, then
		// a fixed "any chapter" text. loadBookDetail and openCommentBox use the same order.
		if (bookDetail != null) {
			if (TextUtils.isEmpty(bookDetail.getUpdate_chapter_name())) {

				if (TextUtils.isEmpty(bookDetail.getUpdateChapterName())) {
					commentAdapter.setSourceName("章节不限");
				} else {
					commentAdapter.setSourceName(bookDetail.getUpdateChapterName());

				}
			} else {

				commentAdapter.setSourceName(bookDetail.getUpdate_chapter_name());
			}
		}
		//comment list act
		commentAdapter.setItemClickListener(new CommentListAdapter3.OnCommentItemClickListener() {

			@Override
			public void onCommentItemClick(int position) {
				// Taps pass through the PublishCooldown gate first; a tap it rejects is ignored,
				// and an offline tap only shows a toast.
				if(networkChecker.tryProceed(mThis)) {

					if (!appContext.isNetworkConnected()) {
						AppUtils.showToast(ReadFinishdActivity.this, "网络连接失败，请检查网络设置", 2000);
					} else {
						//进入详情页

						Comment bean = comments.get(position);
						Intent intent = new Intent(ReadFinishdActivity.this, TiaomanCommentDetailActivity.class);
						intent.putExtra("commentid", bean.getCommentId());
						intent.putExtra("bookid", bean.getBookId());
						intent.putExtra("bookname", bookName);
						intent.putExtra("chapterid", bean.getChapterId());
						intent.putExtra("name", chapterName);
						intent.putExtra("pagetype", 0);
						intent.putExtra("chapter_name", chapterName);
						// Thumbnail and CDN are read from bookDetail and are passed only once the
						// detail is loaded.
						if (bookDetail != null) {
							intent.putExtra("thumb", bookDetail.getThumb());
							intent.putExtra("cdn", bookDetail.getCdn());
						}
						intent.putExtra("cartoontype", 0);
						startActivityForResult(intent, 12);
					}
				}
			}
		});
		commentsList.setAdapter(commentAdapter);
		//load data
		loadComments(bookId,0);
		loadAdImage(bookId);
		loadRecommendBooks();
		loadAuthors();
		loadBookScore();
		loadScoreStats();
		loadRewardState(ReadFinishdActivity.this);

	}

	/**
	 * Leaves the tip unchanged when there is no detail or no status. Otherwise status "1" shows
	 * the still-updating text, "2" the paused text, and any other value the finished text.
	 */
	private void updateStatusTip() {
		if(bookDetail ==null || TextUtils.isEmpty(bookDetail.getStatus_bz()))
			return;

		switch(bookDetail.getStatus_bz()){
			case "1":
				tipText.setText("作者大大正在爆肝赶稿中");
				break;
			case "2":
				tipText.setText("作者大大已停载");
				break;
			default:
				tipText.setText("完结撒花*★,°*:.☆\\(￣▽￣)/$:*.°★*");
		}
	}

	//bind click
	private void bindClickListeners(){
		// Every view here sends its click to onClick. Both the collection row and its checkbox
		// lead to toggleCollect.
		commentButton.setOnClickListener(this);
		goHomeText.setOnClickListener(this);
		rewardButton.setOnClickListener(this);
		collectionLayout.setOnClickListener(this);
		commentLayout.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
		scoreLayout.setOnClickListener(this);
		backLayout.setOnClickListener(this);
		collectCheckBox.setOnClickListener(this);
		changeAnotherText.setOnClickListener(this);
		circleButton.setOnClickListener(this);
		moreCircleText.setOnClickListener(this);
		sendCommentButton.setOnClickListener(this);

	}


	/**
	 * Counts one click on the ad by reading, adding one and writing back, under counter kind 2.
	 * For example, stored 9 becomes 10.
	 */
	private void countAdEvent(int merchantId, int productId, int positionId){
		int currentCount = appContext.getApiClient().getAdCount(productId, merchantId, positionId, 2);
		currentCount++;
		appContext.getApiClient().setAdCount(productId, merchantId, positionId, currentCount, 2);
	}

	/**
	 * A CheckBox flips its own state when tapped, so this resets it to collected, for example
	 * after a failed request, and sets the matching text and color.
	 */
	protected void refreshCollectState() {
		collectCheckBox.setChecked(collected);
		if (collected) {
			collectText.setText(R.string.del_strip_collect);
			collectText.setTextColor(ContextCompat.getColor(ReadFinishdActivity.this,R.color.square_detail_bottom_text));
		} else {
			collectText.setText(R.string.set_update_push1);
			collectText.setTextColor(ContextCompat.getColor(ReadFinishdActivity.this,R.color.author_txt_color));
		}
	}

	/**
	 * Loads comments for the book and the current chapter. It updates the total count and the "all
	 * comments" button, then shows at most MAX_VISIBLE_COMMENTS items.
	 */
	private void loadComments(int bookId,int sid){
		AppContext appContext = AppUtils.getAppContext(this);
		int userId = appContext.getUserId();

		new CartoonCommentLoader(appContext,sid,bookId,0,new CartoonCommentLoader.CommentListCallback() {
			@Override
			public void onLoaded(int code, int sid, int bookId, List<Comment> items, int pageSize, int totalCount) {
				// A positive total shows the formatted count and the all-comments button; zero
				// hides both.
				if(totalCount>0) {
					if(commentCountText.getVisibility() == View.GONE) {

						commentCountText.setVisibility(View.VISIBLE);
					}
					if (commentButton.getVisibility() == View.GONE){

						commentButton.setVisibility(View.VISIBLE);
					}
					commentCountText.setText(AppUtils.formatCount(totalCount));
				}else{
					if(commentCountText.getVisibility() == View.VISIBLE) {

						commentCountText.setVisibility(View.GONE);
					}
					if (commentButton.getVisibility() == View.VISIBLE){

						commentButton.setVisibility(View.GONE);
					}
				}
				// An empty result leaves the current list and the no-comment layout as they are;
				// only a non-empty result replaces the list.
				if (!items.isEmpty()) {
					comments.clear();
					int size = items.size();
					if (size != 0) {
						noCommentLayout.setVisibility(View.GONE);
						// For example, 5 returned items with a limit of 3 show items 0 to 2.
						int validSize = Math.min(size, MAX_VISIBLE_COMMENTS);
						for (int i = 0; i < validSize; i++) {
							comments.add(items.get(i));
						}
					} else {
						noCommentLayout.setVisibility(View.VISIBLE);
					}
					commentAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onError(RequestError error) {
			}
		},userId,chapterId,1).execute();
	}

    public void loadAdImage(int bookId) {
		// Any ad info already held by the API client is shown at once, before the refresh below
		// arrives.
		AdInfo adInfo = appContext.getApiClient().getAdInfo(LockType.READ_FINISH_AD);

			if(adInfo != null){
				this.adInfo = adInfo;
				if(adInfo.thumb != null && !"".equals(adInfo.thumb)){
					adImage.setImageURI(Uri.parse(adInfo.thumb));
				}
			}

		// AdShowForever fetches the ad for this slot and book; its callback swaps in the new image
		// and ad and counts a view. The ad from the API client is not counted.
		AdShowForever adShowForever = new AdShowForever(this,LockType.READ_FINISH_AD,bookId);
		adShowForever.getAdInfo();
		adShowForever.setAdShowForeverListener(new AdShowForever.AdShowForeverListener() {
			@Override
			public void refershAdImg(AdInfo adinfo) {
				Uri uri = Uri.parse(adinfo.thumb);
				adImage.setImageURI(uri);
				ReadFinishdActivity.this.adInfo = adinfo;

				countAdView(adinfo);
			}
		});


    }

	public void setFinishListener(ReadFinishListener listener){
		this.finishListener = listener;
	}

	public interface ReadFinishListener{
		public void onFinish();
	}

	/**
	 * 加载推荐漫画（相关图书）
	 */
	protected void loadRecommendBooks(){
		// A load runs only when no ad request is flagged and the PublishCooldown allows it.
		// markNow records this attempt in the same gate before the request goes out.
		if(!adRequesting && networkChecker.canProceed(this,false)){
			networkChecker.markNow();
			int userId = appContext.getUserId();
			new RecommendBooksLoader(appContext, userId,2, "[6,7]", 3, bookId,new RecommendBooksLoader.RecommendCallback() {
				@Override
				public void onLoaded(List<BookPrivateInfo> items, int pageSize, int pageIndex, String preRequestId) {
					if (items != null && items.size() != 0) {
						// Clearing the row first means "change another" replaces the cards instead
						// of adding to them.
						otherBooksLayout.removeAllViews();
						interestText.setVisibility(View.VISIBLE);
						// relatedBooks is static and shared by every instance of this activity.
						// Each card keeps its own entry for its click handler, and the list must
						// be refilled before the cards are built.
						relatedBooks.clear();
						relatedBooks.addAll(items);
						// The id list is rebuilt before the cards, so click reports always carry
						// the ids of the batch on screen.
						buildBookIdList(items);
						for (int i = 0; i < relatedBooks.size(); i++) {
							View view = LayoutInflater.from(mThis)
									.inflate(R.layout.ltgridviewitem,otherBooksLayout,false);
							final SimpleDraweeView image = (SimpleDraweeView) view
									.findViewById(R.id.item_image);
							View imageDivider = view
									.findViewById(R.id.item_line_horizontal);

							// The first card has no divider; every later card shows one.
							if (i == 0){
								if (imageDivider.getVisibility() == View.VISIBLE){
									imageDivider.setVisibility(View.GONE);
								}
							}else{
								if (imageDivider.getVisibility() == View.GONE){
									imageDivider.setVisibility(View.VISIBLE);
								}
							}

							final TextView name = (TextView) view
									.findViewById(R.id.item_name);

							final TextView latest = (TextView) view
									.findViewById(R.id.item_latest);
							latest.setVisibility(View.VISIBLE);

							// Card width is a third of the screen, and the image height is 4/3 of
							// that width after integer division; 1080 px gives 360 wide and 480
							// tall.
							int imageViewWidth = screenWidth / 3;
							int imageViewHeight = imageViewWidth / 3 * 4;
							LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(imageViewWidth,ViewGroup.LayoutParams.WRAP_CONTENT);
							LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageViewWidth, imageViewHeight);
							image.setLayoutParams(imageParams);
							view.setLayoutParams(cardParams);

							// The tag carries the card's index, which the click handler uses for
							// analytics.
							image.setTag(i);
							if (relatedBooks.get(i).getThumb() != null){
								image.setImageURI(Uri.parse(relatedBooks.get(i).getThumb()));
							}
							name.setText(relatedBooks.get(i).getTitle());

							List<BookLabel> tags = relatedBooks.get(i).getLabel();
							if (tags != null && tags.size() > 0) {
								StringBuffer sb = new StringBuffer();
								for (int t = 0; t < tags.size(); t++) {
									sb.append(tags.get(t).getmLabelName() + " ");
								}
								String tagsStr = sb.toString().trim();
								if (!TextUtils.isEmpty(tagsStr)) {
									// 去除字符串最后的空格
									sb.delete(sb.length() - 1, sb.length());
									latest.setText(sb.toString().trim());
								}
							}

							// Each listener captures its own book, so later changes to the static
							// list do not change what an existing card opens.
							final BookPrivateInfo cardBook = relatedBooks.get(i);
							image.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// The index from the tag plus one serves as the analytics
									// label and as the unique-view key under type 1; the first
									// card is 1.
									int position = (int) image.getTag();
									// 推荐点击
									HashMap<String, String> map = new HashMap<>();
									int position1 = position + 1;
									map.put("点击普通漫画最新章节尾页兴趣点",
											"普通漫画最新章节尾页兴趣点" + position1);
									MobclickAgent.onEvent(
											ReadFinishdActivity.this,
											"event_cartoon_lnterest");
									MobclickAgent
									.onEvent(
											ReadFinishdActivity.this,
											"event_ordinarycartoon_newview_interest_pv",
											map);

									EventTracker.track(ReadFinishdActivity.this, "event_ordinarycartoon_newview_interest_pv",1,map);

									Long currentTime = System
											.currentTimeMillis();
									boolean hasNewClick = shouldCountUv(
											position1, currentTime, 1);
									if (hasNewClick) {
										appContext
												.getApiClient()
												.setClickTime(position1,
														currentTime, 1,
														0, 0);
										//点击相关图书的uv统计
										MobclickAgent
										.onEvent(
												ReadFinishdActivity.this,
												"event_ordinarycartoon_newview_interest_uv",
												map);
										EventTracker.track(ReadFinishdActivity.this, "event_ordinarycartoon_newview_interest_uv",1,map);

									}

									// 打开书籍详情
									if (relatedBooks != null) {
										BookPrivateInfo bookInfo = cardBook;
										// view_type 0 opens the ordinary book reader; any other
										// value opens the strip-comic detail for the same book.
										if (bookInfo.getView_type() == 0){
											BookNavigator.openBook(ReadFinishdActivity.this,bookInfo);
										}else{
											CartoonHelper.startTiaomanDetail(
													ReadFinishdActivity.this,
													bookInfo.getId(),true,bookInfo);
										}
										if (statsReporter != null) {
											statsReporter.report(
													bookInfo.getBookid(),
													getBookIds().toString(),
													"gxqmh", "yuedu");
										}
									}

								}
							});

							otherBooksLayout.addView(view);

						}

					}else{
						// An empty result only hides the header; cards from an earlier batch stay
						// in the row.
						interestText.setVisibility(View.GONE);
					}

				}
				@Override
				public void onFailure() {

				}
			}).execute();

		}

	}

	/**
	 * Builds a bracketed id list: ids 12 and 34 give "[12,34]". An empty list leaves the buffer
	 * empty. Either way the result replaces bookIds.
	 */
	public void buildBookIdList(List<BookPrivateInfo> items) {
		StringBuffer sb = new StringBuffer("");
		try {
			if (items.size() > 0) {
				sb.append("[");
				for (BookPrivateInfo info : items) {
					sb.append(info.getBookid());
					sb.append(",");
				}

				int len = sb.length();
				// Returns before replacing bookIds, which keeps the previous list.
				if (len <= 1) {
					return;
				}
				sb.deleteCharAt(len - 1);
				sb.append("]");
			}
		} catch (Exception e) {

		}
		this.bookIds = sb;
	}

	public StringBuffer getBookIds() {
		return bookIds;
	}



	/**
	 * Fetches the book's average score and the number of ratings; the ScoreActivity launch in
	 * onClick uses both.
	 */
	protected void loadScoreStats(){

		AppContext appContext = AppUtils.getAppContext(ReadFinishdActivity.this);
		new BookScoreLoader(ReadFinishdActivity.this,appContext.getUserId(),bookId,new BookScoreLoader.BookScoreCallback() {
			@Override
			public void success(int status, int userScore, int totalNum, int scoreCount, double averageScore) {
				// The average is rounded to one decimal place, so 4.36 becomes "4.4".
				scoreAverage = String.format(Locale.CHINA,"%.1f",averageScore);
				scoreTotalNum = totalNum;

			}
		}).start();


	}

	/**
	 * Fetches the current user's own score for this book, not the average. The request uses
	 * the bookId field, so the detail need not be loaded first.
	 */
	protected void loadBookScore(){
		AppContext appContext = AppUtils.getAppContext(ReadFinishdActivity.this);
		HttpClient.get().url(ApiUrls.BOOK_USER_SCORE)
				.addParam("book_id", String.valueOf(bookId))
				.addParam("userid", String.valueOf(appContext.getUserId()))
				.build().execute(new ResultCallback2() {
			@Override
			public void onResponse(Object response, int id) {
				handleScoreResponse((String)response, id);
			}

			@Override
			public void onError(Call call, Exception e, int id) {

			}


			public void handleScoreResponse(String response, int id) {

				BaseBean o  = GsonUtils.fromJsonToBean(response, CartoonScoreBean.class);
				if (o != null) {

					CartoonScoreBean bean = (CartoonScoreBean) o.getData();
					if (bean != null) {
						showScore(bean.getScore());

					}
				}

			}

		});


	}

	/**
	 * A positive score switches the button to star mode and sets the flag to "已评分". onClick
	 * compares against that text to choose between viewing scores and scoring, so the text doubles
	 * as state.
	 */
	private void showScore(int score){

		if (score > 0) {
			scoreIcon.setVisibility(View.GONE);
			scoreStar.setVisibility(View.VISIBLE);
			showStarImage(score);
			scoreFlag.setText("已评分");
			scoreFlag.setTextColor(getResources().getColor(R.color.read_finish_score));

		}else{
			scoreIcon.setVisibility(View.VISIBLE);
			scoreStar.setVisibility(View.GONE);
			scoreFlag.setText("评分");
			scoreFlag.setTextColor(getResources().getColor(R.color.author_txt_color));

		}
	}

	/**
	 * Only scores 1 to 5 have an image; any other value leaves the previous star image in place.
	 */
	private void showStarImage(int score){
		switch(score){
		case 1:
			scoreStar.setImageResource(R.mipmap.icon_star_1);
			break;
		case 2:
			scoreStar.setImageResource(R.mipmap.icon_star_2);
			break;
		case 3:
			scoreStar.setImageResource(R.mipmap.icon_star_3);
			break;
		case 4:
			scoreStar.setImageResource(R.mipmap.icon_star_4);
			break;
		case 5:
			scoreStar.setImageResource(R.mipmap.icon_star_5);
			break;
		}

	}

	/**
	 * A GET request asks whether this user can still give a coin reward for the book; the answer
	 * sets the reward button, the tips text and rewardEnabled.
	 */
	private void loadRewardState(Context context) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("userid", appContext.getUserId());
		map.put("bookid", bookId);
		map.put("ui", 0);
		map.put("ui_id", 0);
		RequestBuilder request = new RequestBuilder(
				context);
		request.setPost(false);
		request.setUrl(ApiUrls.READ_FINISH_REWARD);
		request.setParams(map);
		RequestCallback callback = new RequestCallback() {

			@Override
			protected HttpResponse parseResponse(String responseStr, HttpResponse response)
			throws Exception {
				// The work happens in parseResponse: data must hold get_coin. A missing key or a
				// non-numeric value throws out of this method, and the earlier button state stays.
				JSONObject responseJson = new JSONObject(responseStr);

				String dataStr = responseJson.getString("data");
				if (dataStr != null) {
					JSONObject data = new JSONObject(dataStr);

					String coinStr = data.getString("get_coin");
					if (coinStr != null) {
						int coin = Integer.parseInt(coinStr);
						// get_coin 1 shows the reward button with the "can still" wording and
						// enables the reward click; any other value hides it.
						if (coin == 1) {
							rewardButton.setVisibility(View.VISIBLE);
							tipsText.setText("还可以用以下方式支持哦");
							rewardEnabled = true;
						} else {
							rewardButton.setVisibility(View.GONE);
							tipsText.setText("可以用以下方式支持哦");
							rewardEnabled = false;
						}
					}

				}

				// Returns null because the UI has already been updated here; the other callbacks
				// are empty.
				return null;
			}

			@Override
			public void onStart(com.netlib.http.core.RequestError handle) {

			}

			@Override
			public void onSuccess(Object data, com.netlib.http.core.RequestError handle) {

			}

			@Override
			public void onFailure(HttpResponse response,
					com.netlib.http.core.RequestError handle) {

			}

			@Override
			public void onError(HttpResponse response,
					com.netlib.http.core.RequestError handle) {

			}

			@Override
			public void onFinish(boolean cache, com.netlib.http.core.RequestError handle) {

			}

		};

		requestClient.add(request, callback);
	}

	protected void openBookDetail(int targetBookId) {
		BookNavigator.openCartoonDetail(this, targetBookId);
	}

	/**
	 * True when no click is stored for this position and type, or when the stored click fell on a
	 * different day. For example, a click stored yesterday returns true, while one stored earlier
	 * today returns false.
	 */
	private boolean shouldCountUv(int position, Long currentTime,int type) {
		Long lastClickTime = appContext.getApiClient().getClickTime(position, type, 0,
				0);
		return (lastClickTime == 0 || !StringUtils.isSameDay(lastClickTime, currentTime));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_layout:
			MobclickAgent.onEvent(ReadFinishdActivity.this, "event_ordinarycartoon_tail_return_button");
			EventTracker.track(ReadFinishdActivity.this, "event_ordinarycartoon_tail_return_button", 0, null);

			finish();
			break;

		case R.id.circle_btn:
			openCircle();
			break;

		// Reuses loadRecommendBooks, so the PublishCooldown gate can refuse a fresh batch.
		case R.id.tv_change_another://换一批

			loadRecommendBooks();

			break;
		case R.id.comment_btn:
			MobclickAgent.onEvent(ReadFinishdActivity.this, "event_ordinarycartoon_tail_all_discuss_button");
			EventTracker.track(ReadFinishdActivity.this, "event_ordinarycartoon_tail_all_discuss_button",0, null);
			openAllComments();
			break;
		case R.id.ll_share:
			MobclickAgent.onEvent(ReadFinishdActivity.this, "event_ordinarycartoon_tail_share_button");
			EventTracker.track(ReadFinishdActivity.this, "event_ordinarycartoon_tail_share_button", 0, null);
			showShareDialog();
			break;
		case R.id.ll_shang:
			MobclickAgent.onEvent(ReadFinishdActivity.this,
					"event_ordinarycartoon_tail_reward_button");
			EventTracker.track(ReadFinishdActivity.this,
					"event_ordinarycartoon_tail_reward_button", 0, null);
			// While rewardEnabled is false the click only logs analytics. When it is true, a
			// logged-out user is sent to login instead of the reward page.
			if (rewardEnabled) {
				if (appContext.isUserLogged()) {
					Intent intent = new Intent(this,
							NewPropsRewardActivity.class);
					intent.putExtra("bookid", bookId);
					intent.putExtra("booktype", 0);
					if (author != null) {
						intent.putExtra("author", author);
					}
					intent.putExtra("from", "ReadFinishdActivity");
					startActivity(intent);
					overridePendingTransition(R.anim.mine_push_bottom_in,
							R.anim.mine_push_bottom_out);
				} else {
					startActivity(new Intent(this, LoginUI.class));
				}

			}
			break;
		case R.id.go_home_page_tv:
			MobclickAgent.onEvent(ReadFinishdActivity.this, "event_ordinarycartoon_tail_tohome_button");
			EventTracker.track(ReadFinishdActivity.this, "event_ordinarycartoon_tail_tohome_button",0, null);
			AppUtils.openActivity(ReadFinishdActivity.this, MainActivity.class, true);
			break;
		case R.id.send_comment_btn:
			openCommentBox();
			break;

		case R.id.ll_collection:
			toggleCollect();
			break;
		case R.id.cb_collect:
			toggleCollect();
			break;
		case R.id.ll_comment:
			MobclickAgent.onEvent(ReadFinishdActivity.this, "event_ordinarycartoon_tail_discuss_button");
			EventTracker.track(ReadFinishdActivity.this, "event_ordinarycartoon_tail_discuss_button",0, null);
			openCommentBox();
			break;
		case R.id.ll_score:
			MobclickAgent.onEvent(ReadFinishdActivity.this, "event_ordinarycartoon_tail_score_button");
			EventTracker.track(ReadFinishdActivity.this, "event_ordinarycartoon_tail_score_button",0, null);
			// The displayed flag text decides the branch: once "已评分" is shown, the page opens the
			// score overview with the stored average and total; otherwise scoring needs login and
			// a mobile number.
			if(scoreFlag.getText().equals("已评分"))  {
				Intent it = new Intent(ReadFinishdActivity.this,ScoreActivity.class);
				if(bookDetail != null){
					it.putExtra("bookid",bookDetail.getBookid());
					it.putExtra("bookname", bookDetail.getTitle());
					it.putExtra("bookurl", bookDetail.getThumb());
				}
				it.putExtra("bookscore", scoreAverage);
				it.putExtra("bookScoreTotalNum", scoreTotalNum);
				it.putExtra("alreadyScore", 1);
				it.putExtra("cartoontype", 1);
				startActivity(it);

			}else{

				if (appContext.isUserLogged()) {
					if(!TextUtils.isEmpty(appContext.getMobile())){
						Intent it = new Intent(this,ScoreSendActivity.class);
						if(bookDetail != null){
							it.putExtra("bookid",bookDetail.getBookid());
						}
						// The score screen's result with resultCode 1 is handled in
						// onActivityResult, which shows the star without a new request.
						startActivityForResult(it, 100);
					}else{
						AppUtils.showVerifyPrompt(this);
					}


				}else{
					AppUtils.toLogin(this);
				}

			}
			break;

		case R.id.t_more3:
			openCircle();
			break;
			default:
				break;
		}
	}

	/**
	 * Posting a comment needs login and a mobile number. The box opens with request code 10, and
	 * onActivityResult looks for resultCode 10 to start the share chain.
	 */
	private void openCommentBox(){
		if (!AppUtils.getAppContext(this).isUserLogged()) {
			AppUtils.startActivity(this, LoginUI.class);
		} else {
			if (TextUtils.isEmpty(appContext.getMobile())){
				AppUtils.showVerifyPrompt(this);
			}else{
				Intent in = new Intent(ReadFinishdActivity.this,
						CommentBox.class);
				in.putExtra("bookid", bookId);
				in.putExtra("isshow", true);
				in.putExtra("from", true);

				if (bookDetail == null || TextUtils.isEmpty(bookDetail.getUpdate_chapter_name())) {

					if (bookDetail == null || TextUtils.isEmpty(bookDetail.getUpdateChapterName())) {
						in.putExtra("comment_tip", "章节不限");
					} else {
						in.putExtra("comment_tip", bookDetail.getUpdateChapterName());

					}
				} else {
					in.putExtra("comment_tip", bookDetail.getUpdate_chapter_name());
				}

				// The chapter is passed only when a positive id came with the intent.
				if (chapterId > 0) {
					in.putExtra("chapterid", chapterId);
				}
				startActivityForResult(in, 10);
				overridePendingTransition(R.anim.mine_push_bottom_in,
						R.anim.mine_push_bottom_out);
			}

		}
	}
	/**
	 * The dialog needs a loaded detail with at least one chapter; otherwise a network-failure
	 * toast is shown.
	 */
	private void showShareDialog(){

		if (bookDetail == null || bookDetail.getChapterList().size() == 0) {
			Toast.makeText(this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
			return;
		}
		ShareContent umengContent = ShareContentFactory.createBookContent(bookDetail, String.valueOf(chapterId), ReadFinishdActivity.this, null);

		// One dialog is built and reused; only its content is replaced for each show.
		if(shareDialog == null ){
			shareDialog = new ShareDialog(this,new ShareAction(this),shareRule);
			shareDialog.setOnShareListener(shareListener);
		}
		shareDialog.setUmengContent(umengContent);
		shareDialog.show();

	}

	/**
	 * Shares comment text to one platform: plat 0 and 2 each show their own progress message, and
	 * any other value shows the third. The listener then moves on to the next platform flagged by
	 * onActivityResult.
	 */
	public void shareToPlatform(String shareText, int plat) {
		if(plat == 0){
			AppUtils.showMessage(this, "正在分享到微博...");
		}else if(plat == 2){
			AppUtils.showMessage(this, "正在分享到微信...");
		}else{
			AppUtils.showMessage(this, "正在分享到QQ空间...");
		}
		final ShareContent umengContent = ShareContentFactory.createCommentContent(this,bookDetail.getThumb_large(), bookDetail.getTitle(), String.valueOf(chapterId),
				"" + bookId, shareText, plat);
		final String finalShareText = shareText;
		ShareContentFactory.share(new ShareAction(this), plat, new UMShareListener() {
			@Override
			public void onStart(SHARE_MEDIA share_media) {

			}

			@Override
			public void onResult(SHARE_MEDIA platform) {
				AppUtils.showTip(ReadFinishdActivity.this, "分享成功");

				// The chain always runs WEIXIN_CIRCLE, then QZONE (plat 4), then SINA (plat 0),
				// skipping platforms whose flag is off; each step starts the next one flagged.
				if (platform.name().equals("WEIXIN_CIRCLE")) {

					if (shareToQq) {
						shareToPlatform(finalShareText, 4);
					} else if (shareToWb) {
						shareToPlatform(finalShareText, 0);
					}

					MobclickAgent.onEvent(ReadFinishdActivity.this,
							"event_discuss_share_success_circleoffriends_num");
					EventTracker.track(ReadFinishdActivity.this, "event_discuss_share_success_circleoffriends_num",0, null);

					// The overall success event is logged only when this step ends the chain, so a
					// chain that shares to several platforms counts one success, and only when its
					// last step succeeds.
					if (!shareToQq && !shareToWb) {
						MobclickAgent.onEvent(ReadFinishdActivity.this,
								"event_discuss_share_success_num");
						EventTracker.track(ReadFinishdActivity.this, "event_discuss_share_success_num",0, null);

					}

				} else if (platform.name().equals("QZONE")) {

					if (shareToWb) {
						shareToPlatform(finalShareText, 0);
					}
					MobclickAgent.onEvent(ReadFinishdActivity.this,
							"event_discuss_share_success_qzone_num");
					EventTracker.track(ReadFinishdActivity.this, "event_discuss_share_success_qzone_num",0, null);

					if (!shareToWb) {
						MobclickAgent.onEvent(ReadFinishdActivity.this,
								"event_discuss_share_success_num");
						EventTracker.track(ReadFinishdActivity.this, "event_discuss_share_success_num",0, null);

					}

				} else if (platform.name().equals("SINA")) {
					MobclickAgent.onEvent(ReadFinishdActivity.this,
							"event_discuss_share_success_weibo_num");
					EventTracker.track(ReadFinishdActivity.this, "event_discuss_share_success_weibo_num",0, null);

					MobclickAgent.onEvent(ReadFinishdActivity.this,
							"event_discuss_share_success_num");
					EventTracker.track(ReadFinishdActivity.this, "event_discuss_share_success_num",0, null);

				}

			}

			@Override
			public void onError(SHARE_MEDIA platform, Throwable t) {
				AppUtils.showTip(ReadFinishdActivity.this, "分享失败");

				// Errors and cancels move the chain on in the same order, so one failed platform
				// does not stop the later ones.
				if (platform.name().equals("WEIXIN_CIRCLE")) {

					if (shareToQq) {
						shareToPlatform(finalShareText, 4);
					} else if (shareToWb) {
						shareToPlatform(finalShareText, 0);
					}

				} else if (platform.name().equals("QZONE")) {

					if (shareToWb) {
						shareToPlatform(finalShareText, 0);
					}

				} else if (platform.name().equals("SINA")) {

				}

			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				AppUtils.showTip(ReadFinishdActivity.this, "取消分享");

				if (platform.name().equals("WEIXIN_CIRCLE")) {

					if (shareToQq) {
						shareToPlatform(finalShareText, 4);
					} else if (shareToWb) {
						shareToPlatform(finalShareText, 0);
					}

				} else if (platform.name().equals("QZONE")) {

					if (shareToWb) {
						shareToPlatform(finalShareText, 0);
					}

				} else if (platform.name().equals("SINA")) {

				}
			}

		}, umengContent);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to the share SDK so that its pending share callbacks can complete.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		// A comment was posted and the box returned share choices. The one-second delay runs the
		// first share after this activity is back in front.
		if (requestCode == 10 && resultCode == 10) {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					final String shareText = data.getStringExtra("content");
					shareToQq = data.getBooleanExtra("qqshare", false);
					shareToWx = data.getBooleanExtra("wxshare", false);
					shareToWb = data.getBooleanExtra("wbshare", false);

					// Only the first flagged platform starts here: WeChat first, then QQ, then
					// Weibo. The listeners in shareToPlatform start the rest.
					if (shareToWx) {
						shareToPlatform(shareText, 2);
					} else if (shareToQq) {

						shareToPlatform(shareText, 4);
					} else if (shareToWb) {
						shareToPlatform(shareText, 0);

					}

					if (shareToWx || shareToQq || shareToWb) {
						MobclickAgent.onEvent(ReadFinishdActivity.this,
								"event_discuss_share_num");
						EventTracker.track(ReadFinishdActivity.this, "event_discuss_share_num",0, null);

					}

				}
			}, 1000L);
		}

		// Any request that returns resultCode 1 with data is treated as a score result, and the
		// star is shown from its score extra.
		if (resultCode == 1 && data != null){
			int score = data.getIntExtra("score", 0);
			String alreadyComment = data.getStringExtra("content");
			scoreIcon.setVisibility(View.GONE);
			scoreStar.setVisibility(View.VISIBLE);
			showStarImage(score);
			scoreFlag.setText("已评分");
			scoreFlag.setTextColor(getResources().getColor(R.color.read_finish_score));

		}
	}

	/**
	 * Changes the collection state. Logged-in users go through the server and mirror the result
	 * locally; guests change only the local copy under user 0. Each path ends in
	 * refreshCollectState so that the checkbox matches collected.
	 */
	protected void toggleCollect() {
		AppContext appContext = AppUtils.getAppContext(mThis);

		if (!appContext.isNetworkConnected()) {
			AppUtils.showToast(ReadFinishdActivity.this, "网络连接失败，请检查网络设置", 2000);
		} else {
			final int userId = appContext.getUserId();
			if (!collected) {
				MobclickAgent.onEvent(ReadFinishdActivity.this,
						"event_ordinarycartoon_tail_favorite_button");
				EventTracker.track(ReadFinishdActivity.this, "event_ordinarycartoon_tail_favorite_button",0, null);

				final CollectBook book = new CollectBook();
				book.setBookId(bookId);
				if (bookDetail != null)
					book.setThumb((bookDetail.getThumb()));
				book.setUserId(userId);

				if(appContext.isUserLogged()){
					CollectManager.addCollect(ReadFinishdActivity.this, book, userId, new CollectManager.CollectAddTask.AddCallback() {

						@Override
						public void onAddSuccess(int errorCode, int statusCode) {

							// The local copy is updated only after the server accepts the add.
							collected = true;
							//本地添加收藏
							CollectManager.addLocalCollect(appContext, book, userId, true);

							refreshCollectState();

						}
                       /*
                        * 添加失败
                        */
						@Override
						public void onAddFailure(int errorCode, int statusCode) {

							// Reverting to false and refreshing undoes the checkbox's own toggle.
							collected = false;
							refreshCollectState();

						}
					});

				}else{
					//添加本地收藏
					collected = CollectManager.addLocalCollect(appContext, book, 0, true);
					refreshCollectState();
				}

				// Runs after every add attempt, whether logged in or not, and whatever the
				// outcome.
				CartoonHelper.checkPushNotify(appContext,loadingDialog);

			} else {
				if(appContext.isUserLogged()){

					CollectManager.removeCollect(appContext, bookId, userId, new CollectManager.CollectRemoveTask.RemoveCallback() {

						@Override
						public void onRemoveSuccess(int errorCode, int statusCode) {

							//删除网络收藏

							collected = false;
							CollectManager.deleteLocalCollect(appContext, bookId, userId, true);
							refreshCollectState();

						}
						@Override
						public void onRemoveFailure(int errorCode, int statusCode) {
							//删除网络收藏失败
							collected = true;
							refreshCollectState();
						}

					});


				}else{
					// A failed local delete leaves collected true, but the checkbox has already
					// flipped itself; onResume resyncs it.
					boolean success = CollectManager.deleteLocalCollect(appContext, bookId, 0, true);
					if(success){
						collected = false;
						refreshCollectState();
					}

				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		EventBus.getDefault().unregister(ReadFinishdActivity.this); // 注销eventbus
		// The adapter's GIF text views are released here, after the views they belong to are gone.
		if (commentAdapter != null && commentAdapter.gifTexts != null){
			for (GifTextView gifView : commentAdapter.gifTexts){
				if (gifView != null){
					gifView.destroy();
				}
			}
		}
	}

	/**
	 * 进入评论列表
	 */
	protected void openAllComments() {
		// Opens the full comment list for the book and the current chapter; the detail object is
		// added only when loaded.
		Intent intent = new Intent(mThis, CartoonAllCommentActivity.class);
		intent.putExtra("bookid", bookId);
		if (bookDetail != null)
			intent.putExtra("bookinfo", bookDetail);
		intent.putExtra("chapterid",chapterId);
		intent.putExtra("chaptername", chapterName);
		intent.putExtra("type", 0);
		startActivity(intent);
	}

	/**
	 * Fetches the book detail when the intent did not include it. The request goes out before
	 * initViews creates commentAdapter, and the handler later uses that adapter.
	 */
	private void loadBookDetail() {
		if (!appContext.isNetworkConnected()) {
			AppUtils.showToast(this, "网络连接失败，请检查网络", Toast.LENGTH_SHORT);
		} else {
			String url = (ApiUrls.CARTOON_DETAIL);
			HttpClient.get().url(url).addParam("bookid", String.valueOf(bookId)).addParam("userid", String.valueOf(appContext.getUserId())).sign(true, null).build().execute(new ResultCallback2() {

				@Override
				public void onResponse(Object response, int id) {
					handleBookDetailResponse((String)response, id);
				}

				@Override
				public void onError(Call call, Exception e, int id) {

				}


				public void handleBookDetailResponse(String response, int id) {
					if (response != null) {
						BaseBean o = GsonUtils.fromJsonToBean(response, CartoonBookDetailInfo.class);
						// Only code 0 with data replaces bookDetail. The comment source label is
						// then set in the same order initViews uses.
						if (o != null && o.getCode() == 0) {
							bookDetail = (CartoonBookDetailInfo) o.getData();
							if (bookDetail != null) {
								if (TextUtils.isEmpty(bookDetail.getUpdate_chapter_name())) {

									if (TextUtils.isEmpty(bookDetail.getUpdateChapterName())) {
										commentAdapter.setSourceName("章节不限");
									} else {
										commentAdapter.setSourceName(bookDetail.getUpdateChapterName());
									}
								} else {

									commentAdapter.setSourceName(bookDetail.getUpdate_chapter_name());
								}

							}

						}
					}

				}
			});

		}

	}
	
	/**
	 * Converts dp to pixels and rounds to the nearest pixel: 15 dp at density 1.5 gives (int)(22.5
	 * + 0.5) = 23.
	 */
	private int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * Counts above 9999 are shown in units of ten thousand, rounded half-up to one decimal place:
	 * 12345 gives "1.2万" and 10000 gives "1.0万". Smaller counts are shown as they are.
	 */
	private String formatCount(int num) {
		String formatted = "";

		if (num > 9999) {
			String str = String.valueOf(num / (float) 10000);
			BigDecimal bigDecimal = new BigDecimal(str);

			float d = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP)
					.floatValue();
			formatted = String.valueOf(d) + "万";

		} else {
			formatted = String.valueOf(num);
		}
		return formatted;
	}

	/**
	 * 上报分享的分享
	 */
	private void reportShareReward(final SHARE_MEDIA platform) {

		// Only logged-in users are reported. The parameter map is used only to compute the
		// signature, and the task itself gets the user, book, signature and platform.
		AppContext appContext = (AppContext) getApplicationContext();
		if (appContext.isUserLogged()) {

			Map<String, Object> params = new HashMap<>();
			params.put("ui_id", 0);
			params.put("ui", mPageName);
			params.put("userid", appContext.getUserId());
			params.put("bid", bookId);
			params.put("platform", platform.toString());
			String sign = QuickAsy.getSign(params);

			ShareScoreTask task = new ShareScoreTask(this,appContext.getUserId(),bookId,sign, platform.toString());
			task.setPageName(mPageName);
			task.setCallback(new RequestTask.ResultCallback2() {
				@Override
				public void onResult(Object result, Map<String, Object> params,
						Map<String, File> files) {
					if (result != null) {
						GetScoreInfo info = null ;
						HashMap<String,Object> resultMap = ((HashMap<String,Object>)result);
						// The result map may hold info and coins; missing coins count as 0.
						if (resultMap.containsKey("info")) {
							info = (GetScoreInfo) resultMap.get("info");
						}
						int coins = 0 ;
						if(resultMap.containsKey("coins")){
							coins = (Integer)resultMap.get("coins");
						}

						// A score-info result shows the reward, updates the user's level and hides
						// the share-reward hint, so later shares on this page show no hint.
						if (info != null) {
							AppUtils.showScoreReward(info,coins,ReadFinishdActivity.this);
							appContext.updateVipLevel(info.getExp_lv_id());//修改等级
							shareRewardText.setVisibility(View.GONE);
						}

					}
				}

				@Override
				public void onResponse(RequestError error, Map<String, Object> params,
						Map<String, File> files) {

					System.out.println("getMsg.getErrorCode()====" +error.getErrorCode()+ "------"+ error.getErrorMsg());


				}

				@Override
				public void onError(ApiException e, Map<String, Object> params, Map<String, File> files) {

				}

				@Override
				public void onFinished() {

				}
			});

			task.execute();

		}
	}

	/**
	 * 查看勋章弹窗
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void ShowMedalDialog(EventBusMessage<String> eventBusMessage) {
		if (eventBusMessage != null) {

			// Only code 4 messages that carry a ReadFinishdActivity value open the medal dialog.
			// Any exception while reading the value or showing the dialog is ignored.
			switch (eventBusMessage.getCode()) {
				case 4://勋章

					try {

						if(eventBusMessage.hasKey("ReadFinishdActivity")){
							ConfirmPayInfo payInfo = (ConfirmPayInfo)eventBusMessage.getValue("ReadFinishdActivity");
							MedalOpenDialog medalOpenDialog = new MedalOpenDialog(ReadFinishdActivity.this,payInfo);
							medalOpenDialog.show();
						}
					}catch(Exception e){

					}
					break;

				default:

					break;
			}

		}
	}

	/**
	 * Showing changes the views only when the recycler is not already visible; hiding always
	 * resets all three views.
	 */
	private void setCircleVisible(boolean visible){
		if (visible){
			if (circleRecycler.getVisibility() != View.VISIBLE){
				circleRecycler.setVisibility(View.VISIBLE);
				circleEmptyLayout.setVisibility(View.GONE);
				circleButton.setVisibility(View.VISIBLE);
			}
		}else{
			circleRecycler.setVisibility(View.GONE);
			circleEmptyLayout.setVisibility(View.VISIBLE);
			circleButton.setVisibility(View.GONE);
		}
	}

	public void setImageTransferee(com.transferee.transfer.Transferee transferee) {
		this.imageTransferee = transferee;
	}

	/**
	 * Opens the circle named by the detail's thid with page type 2.
	 */
	private void openCircle() {
		Intent intent = new Intent(ReadFinishdActivity.this,SquareCircleDetailActivity.class);
		intent.putExtra("circleId", bookDetail.getThid());
		intent.putExtra("pagetype", 2);
		startActivity(intent);
	}

	private TextView sendCommentButton;


	private AuthorAdapter authorAdapter;
	/**
	 * Loads the book's authors into a grid. Nothing is requested when offline, and only code 0
	 * with a non-empty list builds the adapter.
	 */
	private void loadAuthors() {
		if (appContext == null || !appContext.isNetworkConnected()) {
			return;
		}
		HttpClient.get().url(ApiUrls.BOOK_AUTHORS)
				.addParam("userid", String.valueOf(appContext.getUserId()))
				.addParam("bookid", String.valueOf(bookId))
				.sign(true, "")
				.build()
				.execute(new ResultCallback2() {
					@Override
					public void onResponse(Object response, int id) {
						handleAuthorsResponse((String) response, id);
					}

					@Override
					public void onError(Call call, Exception e, int id) {
					}

					public void handleAuthorsResponse(String response, int id) {

						if (response != null) {
							BaseBean o = GsonUtils.fromJsonToBaseBean(response, AuthorInfo.class);
							if (o != null && o.getCode() == 0) {
								List<AuthorInfo> authorList = (List<AuthorInfo>) o.getData();
								if (authorList != null && authorList.size() > 0) {
									if (authorAdapter != null){

										authorAdapter = null;
									}
									StaggeredGridLayoutManager authorListLayoutMgr;
									// Up to four authors get one column each, and the side padding
									// grows as the count falls: 4 uses 32 px, 3 uses 50 px and 2
									// uses 100 px. A single author keeps the existing padding.
									// Five or more authors wrap into 4 columns.
									if(authorList.size() <= 4){
										switch(authorList.size()){
											case 4:
												authorRecycler.setPadding(32,0,32,0);
												break;
											case 3:
												authorRecycler.setPadding(50,0,50,0);
												break;
											case 2:
												authorRecycler.setPadding(100,0,100,0);
												break;
										}
										authorListLayoutMgr = new StaggeredGridLayoutManager(authorList.size(), StaggeredGridLayoutManager.VERTICAL);
									}else {
										authorListLayoutMgr = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
									}
									authorAdapter = new AuthorAdapter(ReadFinishdActivity.this,authorList,R.layout.item_author_read_finish);
									authorRecycler.setLayoutManager(authorListLayoutMgr);
									authorRecycler.setAdapter(authorAdapter);
									authorAdapter.setAuthorClickListener(new AuthorAdapter.AuthorClickListener() {
										@Override
										public void onFollowClick(AuthorInfo authorInfo, int position) {
											// The follow button toggles by the author's current
											// is_concern value; logged-out users are sent to
											// login.
											if (appContext.isUserLogged()) {
												if (authorInfo.getIs_concern() == 1) {//已关注
													unconcernAuthor(authorInfo, position);
												}else{
													concernAuthor(authorInfo, position);
												}
											} else{
												startActivity(new Intent(ReadFinishdActivity.this, LoginUI.class));
												overridePendingTransition(R.anim.mine_push_bottom_in, R.anim.mine_push_bottom_out);
											}
										}

										@Override
										public void onAuthorClick(AuthorInfo authorInfo) {

											// A non-numeric author id opens the home page with
											// target id 0.
											if(!TextUtils.isEmpty(authorInfo.getAuthor_id())){
												int authorId = 0;
												try{
													authorId = Integer.parseInt(authorInfo.getAuthor_id());
												}catch (Exception e){

												}
												Intent intent = new Intent(ReadFinishdActivity.this, PersonalNewHomeActivity.class);
												intent.putExtra("targetid", authorId);
												AppUtils.startActivityWithIntent(ReadFinishdActivity.this,PersonalNewHomeActivity.class,intent);
											}

										}
									});

								}
							}
						}

					}
				});

	}
	/**
	 * Follows the author. Code 0 awards score from the raw response and marks the row followed;
	 * any other code shows the server message.
	 */
	private void concernAuthor(final AuthorInfo authorInfo, final int position) {
		if (appContext == null || authorInfo == null){

			return;
		}
		int userId = appContext.getUserId();
		HttpClient.post().url(ApiUrls.FOLLOW_AUTHOR)
				.addParam("userid", String.valueOf(userId))
				.addParam("id", String.valueOf(authorInfo.getAuthor_id()))
				.addParam("type", "1")
				.build().execute(new ResultCallback2() {

			@Override
			public void onResponse(Object response, int id) {
				handleConcernResponse((String) response, id);
			}

			@Override
			public void onError(Call call, Exception e, int id) {

			}

			public void handleConcernResponse(String response, int id) {

				if (response != null) {
					// No bean class is passed, so only the code and message of the response are
					// read.
					BaseBean bean = GsonUtils.fromJsonToBean(response, null);
					if (bean != null) {
						if (bean.getCode() == 0) {
							new ReactionHelper().awardScore(response, ReadFinishdActivity.this);
							try{
								authorInfo.setIs_concern(1);//已关注
								authorAdapter.notifyItemChanged(position);
							}catch(Exception e){

							}
						} else {//关注失败
							AppUtils.showToast(appContext, bean.getMsg(), Toast.LENGTH_SHORT);
						}
					}

				}
			}
		});

	}

	/**
	 * Unfollows the author, mirroring concernAuthor: code 0 clears is_concern and redraws the row,
	 * and any other code shows the server message.
	 */
	private void unconcernAuthor(final AuthorInfo authorInfo, final int position) {
		if (appContext == null || authorInfo == null){

			return;
		}
		int userId = appContext.getUserId();
		HttpClient.post().url(ApiUrls.UNFOLLOW_AUTHOR)
				.addParam("userid", String.valueOf(userId))
				.addParam("id", String.valueOf(authorInfo.getAuthor_id()))
				.addParam("type", "1")
				.build().execute(new ResultCallback2() {

			@Override
			public void onResponse(Object response, int id) {
				handleUnconcernResponse((String) response, id);
			}

			@Override
			public void onError(Call call, Exception e, int id) {

			}

			public void handleUnconcernResponse(String response, int id) {

				if (response != null) {
					BaseBean bean = GsonUtils.fromJsonToBean(response, null);
					if (bean != null) {
						if (bean.getCode() == 0) {
							authorInfo.setIs_concern(0);
							authorAdapter.notifyItemChanged(position);
						} else {//取消关注失败
							AppUtils.showToast(appContext, bean.getMsg(), Toast.LENGTH_SHORT);
						}
					}

				}
			}
		});

	}
}
