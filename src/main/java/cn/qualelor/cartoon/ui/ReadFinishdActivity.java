/*
 * Shows the page that follows the last read chapter of a comic. It reads the book id, name,
 * collect flag and orientation from the launching intent, then initViews starts independent loads:
 * a comment preview, a cached-then-fresh ad, recommended books, author info, the user's own score
 * and reward eligibility. Each callback fills its own views. Clicks go through one onClick switch
 * to collecting, the comment box, sharing, scoring, rewarding and navigation. The pushSet flag is
 * the collect state shared by toggleCollect, its callbacks and refreshCollect; comment-box results
 * return through onActivityResult and drive a chain of shares through shareToPlatform.
 */
package cn.qualelor.cartoon.ui;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.adapter.CommentAdapter3;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.bean.AdInfo;
import cn.qualelor.cartoon.bean.AuthorInfo;
import cn.qualelor.cartoon.bean.BookPrivateInfo;
import cn.qualelor.cartoon.common.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util.SignUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.constant.LockType;
import cn.qualelor.cartoon.control.LoginChecker;
import cn.qualelor.cartoon.helper.RecommendLoader;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.model.BookInfo;
import cn.qualelor.cartoon.model.CartoonCollect;
import cn.qualelor.cartoon.model.Comment;
import cn.qualelor.cartoon.model.ScoreInfo;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.task.BookListRequest;
import cn.qualelor.cartoon.task.BookStatRequest;
import cn.qualelor.cartoon.task.CommentDetailLoader;
import cn.qualelor.cartoon.task.ShareTask;
import cn.qualelor.cartoon.task.UserGradeRequest;
import cn.qualelor.cartoon.tiaoman.CommentBox;
import cn.qualelor.cartoon.tiaoman.StripManDetailActivity;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareHelper;
import cn.qualelor.cartoon.widget.AdLoader;
import cn.qualelor.cartoon.widget.HugeListView;
import cn.qualelor.cartoon.widget.ScoreDialog;
import cn.qualelor.cartoon.widget.ShareDialog;

import com.netlib.http.core.RequestQueue;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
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

import org.json.JSONObject;

/**
 * 阅读完成页
 * */
public class ReadFinishdActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Intent extra key for the initial collect flag; onCreate copies it into pushSet, defaulting
	 * to false.
	 */
	public static final String PUSH_SET_KEY = "push_set";

	/**
	 * Intent extra key for the book id; a missing extra gives 0, which every load request then
	 * sends as the book id.
	 */
	public static final String BOOK_ID_KEY = "book_id";

	/**
	 * Intent extra key for the orientation; only a value equal to
	 * ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE forces landscape, and any other value leaves the
	 * orientation unchanged.
	 */
	public static final String ORIENTATION_KEY = "orientation";

	public static final String BOOK_STATE_KEY = "book_state";
	public static final String BOOK_INFO_KEY = "book_info";
	public static final String BOOK_NAME_KEY = "book_name";
	public static final String BOOK_DETAIL_INFO_KEY = "bookdetailinfo";
	/**
	 * Most comments copied into the preview list; a page of ten comments shows only its first
	 * three.
	 */
	protected static final int PREVIEW_LIMIT = 3;
	private RelativeLayout backLayout; // 返回按钮
	private TextView titleText, tipText; // 提示文字
	private String bookName; // 书名
	private int bookInfoFlag;
	private boolean bookState;
	private boolean requesting = false;
	private HugeListView commentsList;
	private SimpleDraweeView authorHead; // 作者头像
	private SimpleDraweeView adImageView; // 广告位
	private LinearLayout otherLayout; // 猜你喜欢列表
	/**
	 * Static, so it is shared by every instance of this activity; each recommendation load clears
	 * and refills it, and each card keeps its own entry so a later refill does not change which
	 * book that card opens.
	 */
	private static List<BookPrivateInfo> bookList = new ArrayList<BookPrivateInfo>();
	private RecommendLoader statHelper;
	private RecyclerView recyclerView;
	private LinearLayout noCommentLayout; // 暂无评论
	private TextView authorNameView; // 作者昵称
	private TextView commentButton; // 查看所有评论按钮
	/**
	 * Backs commentAdapter; it is changed in place before notifyDataSetChanged, and the comment
	 * click handler indexes into it by adapter position.
	 */
	private List<Comment> comments = new ArrayList<Comment>(); // 评论
	private AuthorInfo authorInfo;
	/**
	 * Set by the reward-state response parser; until a response sets it true, clicks on the reward
	 * button do nothing.
	 */
	boolean canReward = false;
	private LinearLayout collectionLayout; // 收藏按钮
	private LinearLayout commentLayout; // 吐槽按钮
	private LinearLayout shareLayout; // 分享按钮
	private LinearLayout scoreLayout; // 评分按钮
	private int screenWidth; // 屏幕宽度
	private LinearLayout endTipLayout;
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	private RelativeLayout homeRightLayout; // 家
	private TextView interestText;
	private TextView collectText;
	private TextView tipsText;
	private CheckBox collectCheckBox;
	private ImageView scoreIcon;
	/**
	 * Gates two things: checkLogin before a comment detail opens, and canLoad/startLoad before the
	 * recommendation request.
	 */
	private LoginChecker dataLoader;
	/**
	 * Last ad shown, from the cache or from AdLoader; while it is null, an ad click opens the
	 * default ad address resource.
	 */
	private AdInfo adInfo;
	private CommentAdapter3 commentAdapter;
	private String authorName;
	/**
	 * These three flags come from the comment box result; the share listener in shareToPlatform
	 * reads them to choose the next platform in the chain.
	 */
	private boolean weiboShared;
	private boolean wxShared;
	private boolean qqShared;
	private ShareDialog shareDialog;
	private TextView scoreText;
	private ScoreDialog scoreDialog;
	/**
	 * onDestroy unregisters receiver only when it is non-null.
	 */
	private DownloadManager downloadManager;
	private BroadcastReceiver receiver;
	private TextView rewardView;
	private String author;
	private int bookId; // 书ID
	/**
	 * Seeded from the intent, changed only by toggleCollect and its callbacks, and drawn by
	 * refreshCollect.
	 */
	private boolean pushSet;// 是否收藏
	public AppContext appContext;
	RequestQueue netClient;
	/**
	 * Shared BookInfo instance; it supplies the state tip, the fallback author name, the share
	 * content and the collect thumbnail. Each user checks it for null first, except
	 * shareToPlatform.
	 */
	BookInfo bookDetail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("ReadFinishdActivity");
		appContext =  AppUtils.getAppContext(this);
		setContentView(R.layout.activity_readfinished);
		// Request queue used only by loadRewardStatus; the other loads run through their own task
		// classes.
		netClient = new RequestQueue(this);
		Intent intent = getIntent();
		this.bookInfoFlag = intent.getIntExtra(
				ReadFinishdActivity.BOOK_INFO_KEY, 0);
		bookState = intent.getBooleanExtra(ReadFinishdActivity.BOOK_STATE_KEY,
				false);
		bookName = intent.getStringExtra(ReadFinishdActivity.BOOK_NAME_KEY);
		author = intent.getStringExtra("author");
		endTipLayout = (LinearLayout) this.findViewById(R.id.end_tip);
		pushSet = intent.getBooleanExtra(ReadFinishdActivity.PUSH_SET_KEY,
				false);
		bookId = intent.getIntExtra(ReadFinishdActivity.BOOK_ID_KEY, 0);
		// The default is a Configuration constant, but the value is compared with an ActivityInfo
		// constant. Only an extra equal to SCREEN_ORIENTATION_LANDSCAPE changes the requested
		// orientation.
		int orientation = intent.getIntExtra(ReadFinishdActivity.ORIENTATION_KEY,
				Configuration.ORIENTATION_PORTRAIT);
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// screenWidth is read later to size each recommendation cover, so it must be set before
		// initViews starts loadRecommend.
		AppUtils.getDisplay(this)
				.getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		// Must be assigned before initViews, because updateTipText and the author fallback read
		// bookDetail during that call.
		bookDetail = BookInfo.getInstance();
		dataLoader = new LoginChecker();
		statHelper = new RecommendLoader(this);
		downloadManager = (DownloadManager) this
				.getSystemService(Context.DOWNLOAD_SERVICE);
		// initViews also starts every network load, so the views must exist before any callback
		// can touch them.
		initViews();
		// After a score is submitted, the listener runs loadScoreState again, so the
		// icon-or-number display and the average refresh without reopening the page.
		scoreDialog = new ScoreDialog(this, bookId);
		scoreDialog.setOnSubmitListener(new ScoreDialog.OnSubmitListener() {

			@Override
			public void onSubmit() {
				loadScoreState();
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only redraws the checkbox and label from pushSet; nothing here reloads the collect state
		// from storage or the server.
		this.refreshCollect();
	}

	private void initViews() {
		titleText = (TextView) this.findViewById(R.id.title_txt); // 标题文字
		// When StringUtils.isEmpty reports the passed name as empty, a fixed recommendation title
		// is shown instead.
		if (StringUtils.isEmpty(bookName)) {
			titleText.setText("漫画推荐");
		} else {
			titleText.setText(bookName);
		}
		homeRightLayout = (RelativeLayout) this.findViewById(R.id.rl_go_home_right);
		homeRightLayout.setVisibility(View.VISIBLE);
		backLayout = (RelativeLayout) this.findViewById(R.id.back_layout); // 返回按钮

		adImageView = (SimpleDraweeView) this
				.findViewById(R.id.iv_ad_cartoon_recommend); // 广告图片
		// The pv event fires on every click. The uv event and a view record are added only when
		// shouldCountView (id 1, type 5) finds no record from the same day, so the uv is counted
		// at most once per day.
		adImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (adInfo != null) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("点击普通漫画最新章节尾页广告事件",
							"点击普通漫画最新章节尾页广告事件" + "_" + adInfo.id + "/"
									+ adInfo.title);
					MobclickAgent.onEvent(ReadFinishdActivity.this,
							"event_ad_ordinarycartoon_newtailview_pv", map);
					Long viewTime = System.currentTimeMillis();
					boolean b = shouldCountView(1, viewTime, 5);
					if (b) {
						appContext.getAdRecordDao().insertViewRecord(1, viewTime, 5, 0, 0);
						MobclickAgent.onEvent(ReadFinishdActivity.this, "event_ad_ordinarycartoon_newtailview_uv", map);
					}
					// Dispatch by ad type: 1 opens AdvertiseWebActivity with value as the URL, 2
					// the book detail page, 3 a web page through BookNavigator, and 4 the
					// strip-comic detail. Any other type only records the analytics.
					int type = adInfo.type;
					if (type == 1) {
						Intent intent = new Intent(context,
								AdvertiseWebActivity.class);
						intent.putExtra("url", adInfo.value);
						AppUtils.openActivity(context, AdvertiseWebActivity.class,
								intent);
					} else if (type == 2) {
						// For types 2 and 4 the value must be a numeric string; otherwise
						// Integer.valueOf throws NumberFormatException.
						openBookDetail(Integer
								.valueOf(adInfo.value));
					} else if (type == 3) {
						BookNavigator.openWebPage(context, adInfo.value + "", null);
					} else if (type == 4) {
						Intent intent1 = new Intent(context,
								StripManDetailActivity.class);
						intent1.putExtra("bookid", Integer
								.valueOf(adInfo.value));
						AppUtils.openActivity(context,
								StripManDetailActivity.class, intent1);

					}
				} else {
					// No ad has been cached or loaded yet, so the click falls back to the
					// ad_address string resource.
					Intent intent = new Intent(context,
							AdvertiseWebActivity.class);
					intent.putExtra("url", getResources().getString(
							R.string.ad_address)); // 广告跳转链接
					AppUtils.openActivity(context, AdvertiseWebActivity.class,
							intent);
				}
			}

		});
		noCommentLayout = (LinearLayout) findViewById(R.id.ll_none_comment);
		this.commentsList = (HugeListView) findViewById(R.id.comments_list);
		commentButton = (TextView) this.findViewById(R.id.comment_btn);
		otherLayout = (LinearLayout) findViewById(R.id.ll_other); // 猜你喜欢列表
		authorHead = (SimpleDraweeView) this.findViewById(R.id.author_head); // 作者头像
		authorNameView = (TextView) this.findViewById(R.id.author_name); // 作者昵称
		tipText = (TextView) this.findViewById(R.id.tip); // 完结撒花
		updateTipText();
		rewardView = (TextView) findViewById(R.id.ll_shang);
		collectionLayout = (LinearLayout) findViewById(R.id.ll_collection); // 收藏
		commentLayout = (LinearLayout) findViewById(R.id.ll_comment); // 吐槽
		shareLayout = (LinearLayout) findViewById(R.id.ll_share); // 分享
		scoreLayout = (LinearLayout) findViewById(R.id.ll_score); // 评分
		collectText = (TextView) findViewById(R.id.tv_collect);
		collectCheckBox = (CheckBox) findViewById(R.id.cb_collect);
		scoreIcon = (ImageView) findViewById(R.id.ibtn_score);
		scoreText = (TextView) findViewById(R.id.score_txt);
		tipsText = (TextView) findViewById(R.id.tips);
		interestText = (TextView) findViewById(R.id.tv_xingqu);

		bindClickListeners();
		// A click on a comment item reloads the preview from offset 0, replacing the current three
		// entries.
		commentAdapter = new CommentAdapter3(this, comments, 0, new CommentAdapter3.OnCommentItemListener() {

			@Override
			public void onItemClick(int position, int commentId) {
				//刷新评论
				loadComments(bookId, 0);
			}
		});
		commentAdapter.setOnCommentClickListener(new CommentAdapter3.OnCommentClickListener() {
			
			@Override
			public void onCommentClick(int position) {
				// checkLogin runs first; for a logged-in user who is offline, a toast is shown and
				// nothing opens.
				if (dataLoader.checkLogin(context)) {
					if (appContext.isNetworkConnected()) {
						// position is an index into comments, which holds at most PREVIEW_LIMIT
						// entries, so it must come from this adapter.
						Comment bookComment = comments.get(position);
						Intent intent = new Intent(context,
								BookCommentDetailsActivity.class);
						intent.putExtra("id",
								bookComment.getId());
						intent.putExtra("bookid",
								bookComment.getBookId());
						startActivityForResult(intent,
								BookCommentDetailsActivity.REQUEST_CODE_REPLY);
					} else {
						AppUtils
								.showToast(
										ReadFinishdActivity.this,
										"网络连接失败，请检查网络设置",
										2000);
					}
					

				}
			}
		});
		// The adapter is attached before loadComments runs, so the success callback's
		// notifyDataSetChanged always has a bound list.
		commentsList.setAdapter(commentAdapter);
		// These six loads are independent and asynchronous; their callbacks can finish in any
		// order, and each one touches only its own views and fields.
		loadComments(bookId, 0);
		loadAd(bookId);
		loadRecommend();
		loadAuthor(bookId);
		loadScoreState();
		loadRewardStatus(this);
	}

	/**
	 * Sets the banner from the book's state; nothing changes when bookDetail is null.
	 */
	private void updateTipText() {
		if (bookDetail != null) {
			// State 1 and state 2 each get their own message; every other value, 0 included, gets
			// the completion message.
			switch (bookDetail.getState()) {
			case 1:
				tipText.setText("作者大大正在爆肝赶稿中");
				break;
			case 2:
				tipText.setText("作者大大已停载");
				break;
			default:
				tipText.setText("完结撒花*★,°*:.☆\\(￣▽￣)/$:*.°★*");
				break;
			}
		}
	}

	/**
	 * All these views share the single onClick switch, keyed by view id; the collect row and its
	 * checkbox both lead to toggleCollect.
	 */
	private void bindClickListeners() {
		commentButton.setOnClickListener(this);
		homeRightLayout.setOnClickListener(this);
		rewardView.setOnClickListener(this);
		collectionLayout.setOnClickListener(this);
		commentLayout.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
		scoreLayout.setOnClickListener(this);
		backLayout.setOnClickListener(this);
		collectCheckBox.setOnClickListener(this);
		authorHead.setOnClickListener(this);
	}

	/**
	 * 刷新收藏状态
	 */
	protected void refreshCollect() {
		collectCheckBox.setChecked(pushSet);
		if (pushSet) {
			collectText.setText(R.string.del_strip_collect);
		} else {
			collectText.setText(R.string.set_update_push1);
		}
	}

	/**
	 * Requests one page of comments for the book starting at start. On success it replaces the
	 * preview with at most PREVIEW_LIMIT entries and shows the total count on the button. onStart
	 * and onError do nothing.
	 */
	private void loadComments(int bookId, int start) {
		AppContext app = AppUtils.getAppContext(this);
		int currentUserId = app.getUserId();
		CommentDetailLoader task = new CommentDetailLoader(app, start, bookId, 0, new CommentDetailLoader.CommentListCallback() {
			@Override
			public void onSuccess(int pageIndex, int type, int uiId,
					List<Comment> data, int currentIndex, int totalCount) {
				// An empty result leaves the current preview, the button text and the no-comment
				// layout as they were.
				if (!data.isEmpty()) {
					comments.clear();
					int commentCount = data.size();
					// The total goes through formatCount; for example, 12345 comments show as
					// "(1.2万)", and 850 as "(850)".
					commentButton.setText(getResources().getString(
							R.string.look_more_comment)+ "("+formatCount(totalCount)+")");
					if (commentCount == 0) {
						noCommentLayout.setVisibility(View.VISIBLE);
					} else {
						noCommentLayout.setVisibility(View.GONE);
						int limit = Math.min(commentCount, PREVIEW_LIMIT);
						for (int i = 0; i < limit; i++) {
							comments.add(data.get(i));
						}
					}
					commentAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onError(ApiError error) {
			}
		}, currentUserId, 0, 1);
		task.execute();
	}

	/**
	 * 加载广告信息
	 */
	public void loadAd(final int bookId) {
		// An 8dp corner radius is applied before any image is set, so both the cached and the
		// fresh image are drawn rounded.
		RoundingParams roundingParams = RoundingParams.fromCornersRadius(
				AppUtils.dipToPx(context, 8));
		adImageView.getHierarchy().setRoundingParams(roundingParams);
		// The cached ad is shown first so the slot is filled before the network answers;
		// AdLoader's result then replaces it.
		AdInfo adInfo = appContext.getAdRecordDao().getCachedAd(
				LockType.READ_FINISH);
		if (adInfo != null) {
			this.adInfo = adInfo;
			// A null or empty thumb leaves the image unset, but adInfo is still stored, so a click
			// on the slot still dispatches by the ad's type.
			if (adInfo.thumb == null || "".equals(adInfo.thumb))
				;
			else {
				Uri uri = Uri.parse(adInfo.thumb);
				adImageView.setImageURI(uri);
			}
		}
		// The listener replaces both the picture and this.adInfo, so the next click follows the
		// freshly loaded ad instead of the cached one.
		final AdLoader adLoader = new AdLoader(
				this, LockType.READ_FINISH, bookId);
		adLoader.load();
		adLoader.setOnAdLoadListener(new AdLoader.OnAdLoadListener() {
			@Override
			public void onAdLoaded(AdInfo info) {
				Uri uri = Uri.parse(info.thumb);
				adImageView.setImageURI(uri);
				ReadFinishdActivity.this.adInfo = info;
			}
		});
	}

	/**
	 * 获取为你推荐
	 */
	protected void loadRecommend() {
		// Runs only when requesting is false and dataLoader.canLoad allows it; startLoad is called
		// before the request is built.
		if (!requesting && dataLoader.canLoad(this, false)) {
			dataLoader.startLoad();
			final AppContext app = AppUtils.getAppContext(this);
			int userId = app.getUserId();
			BookListRequest task = new BookListRequest(app, userId, 2, "[6,7]",
					3, bookId, new BookListRequest.BookListCallback() {
						@Override
						public void onSuccess(List<BookPrivateInfo> data,
								int pageIndex, int timestamp, String message) {
							// A null or empty list hides the interest heading and adds no cards.
							if (data != null && data.size() != 0) {
								interestText.setVisibility(View.VISIBLE);
								// Each success appends one inflated card per book to otherLayout;
								// existing child views are not removed here.
								bookList.clear();
								bookList.addAll(data);
								for (int i = 0; i < bookList.size(); i++) {
									// 获取布局文件
									final View view = LayoutInflater.from(
											context).inflate(
											R.layout.ltgridviewitem, null);
									final SimpleDraweeView imageView = (SimpleDraweeView) view
											.findViewById(R.id.item_image);
									GenericDraweeHierarchy hierarchy1 = imageView
											.getHierarchy();
									hierarchy1
											.setPlaceholderImage(context
													.getResources()
													.getDrawable(
															R.drawable.icon_cover));
									hierarchy1
											.setFailureImage(context
													.getResources()
													.getDrawable(
															R.drawable.icon_cover));
									RoundingParams roundingParams = RoundingParams
											.fromCornersRadius(dp2px(context, 5));
									roundingParams.setBorder(
											context.getResources().getColor(
													R.color.new_homepage_frame_color), 1);
									hierarchy1
											.setRoundingParams(roundingParams);
									final TextView itemText = (TextView) view
											.findViewById(R.id.item_name);
									TextView itemLatest = (TextView) view
											.findViewById(R.id.item_latest);
									itemLatest
											.setVisibility(View.VISIBLE);
									int padding = dp2px(context, 12);
									view.setPadding(padding, padding, padding,
											padding);
									ViewGroup.LayoutParams params = imageView
											.getLayoutParams();
									// Three cards share the width, less 24dp each. For example,
									// 1080px at density 3 gives 1080/3 - 72 = 288px wide.
									params.width = screenWidth
											/ 3
											- dp2px(context, 24);
									// Integer division runs before the multiply, so a 3:4 cover is
									// 288/3*4 = 384px tall; a 290px width also gives 96*4 = 384.
									params.height = params.width / 3 * 4;
									imageView.setLayoutParams(params);
									// The click handler reads the index back from the tag for
									// analytics, and keeps its own entry of the static bookList.
									imageView.setTag(i);
									// view_type 0 uses thumb and 1 uses thumb_2. Any other type,
									// or a null thumb, keeps the icon_cover placeholder set on the
									// hierarchy.
									if (bookList.get(i).getView_type() == 0) {
										if (bookList.get(i).getThumb() != null) {
											imageView
													.setImageURI(Uri
															.parse(bookList
																	.get(i)
																	.getThumb()));
										}
									} else if (bookList.get(i).getView_type() == 1) {
										if (bookList.get(i).getThumb_2() != null) {
											imageView
													.setImageURI(Uri
															.parse(bookList
																	.get(i)
																	.getThumb_2()));
										}
									}

									itemText.setText(bookList.get(i).getTitle()); // 书名
									itemLatest.setText(bookList.get(i)
											.getAuthor());
									final BookPrivateInfo cardBook = bookList.get(i);
									imageView
											.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													int pos = (Integer) imageView
															.getTag(); // 列表位置
													HashMap<String, String> map = new HashMap<String, String>();
													Long viewTime = System
															.currentTimeMillis();
													// The card position plus one is the record id with
													// type 2, so each position is counted at most once
													// per day; the uv event is sent with an empty map.
													boolean b=shouldCountView(pos+1,viewTime,2);
													if (b) {
														app.getAdRecordDao().insertViewRecord(pos+1, viewTime, 2, 0, 0);
														MobclickAgent.onEvent(
																ReadFinishdActivity.this,
																"event_djmarkstarview_interest_uv", map);
													}
													if (bookList != null) {
														BookPrivateInfo bookPrivateInfo = cardBook;

														// view_type 0 opens the book detail page; any other
														// value goes straight to the read page, both with
														// the card's own BookPrivateInfo.
														if (bookPrivateInfo
																.getView_type() == 0) {
															BookNavigator
																	.openBookDetail(ReadFinishdActivity.this,
																			bookPrivateInfo
																					.getId(),
																			true,
																			bookPrivateInfo);
														} else {
															BookNavigator
																	.openReadPage(ReadFinishdActivity.this,
																			bookPrivateInfo
																					.getId(),
																			true,
																			bookPrivateInfo);
														}

													}
												}
											});
									otherLayout.addView(view); // 将inflate到的view添加到布局中
								}
							} else {
								interestText.setVisibility(View.GONE);
							}
						}

						@Override
						public void onStart() {
						}
					});
			task.execute();
		}
	}

	/**
	 * 加载作者信息
	 */
	public void loadAuthor(int bookid) {
		// Sends userid and bid to AUTHOR_INFO_URL; the response is parsed into AuthorInfo and
		// handed to onLoad.
		int userId = appContext.getUserId();
		JsonRequest request2 = new JsonRequest(context,
				AuthorInfo.class,
				new JsonRequest.AdLoadCallback() {
					@Override
					public void onLoad(Object adInfo) {
						authorInfo = (AuthorInfo) adInfo;
						// A null result and a failed request both fall back to the author name in
						// bookDetail, so the name shows even when the author call gives nothing.
						if (authorInfo == null) {
							if (bookDetail != null) {
								authorNameView.setText(bookDetail.getAuthor());
							}
						} else {
							showAuthor(authorInfo);
						}
					}
				});
		request2.setFailCallback(new JsonRequest.AdFailCallback() {
			public void onFail(HttpResponse response) {
				if (bookDetail != null) {
					authorNameView.setText(bookDetail.getAuthor());
				}
			}
		});

		request2.setUrl(ApiUrls2.AUTHOR_INFO_URL);
		request2.addParam("userid", userId);
		request2.addParam("bid", bookid);
		request2.execute();
	}

	protected void loadStat() {
		AppContext app = AppUtils.getAppContext(this);
		int userId = app.getUserId();
		// Fetches the book's statistics; only the score is used, and review and complaint counts
		// are ignored.
		BookStatRequest task = new BookStatRequest(this, userId, this.bookId,
				new BookStatRequest.BookStatCallback() {

					@Override
					public void onSuccess(int bookId, int reviewCount1,
							int reviewCount2, int complaintCount, double score) {
						// Shown with one decimal under Locale.CHINA; for example, 7.46 becomes
						// "7.5" and 8.0 becomes "8.0".
						String scoreStr = String.format(Locale.CHINA, "%.1f",
								score);
						scoreText.setText(scoreStr);
					}
				});
		task.execute();
	}

	/**
	 * Asks for the current user's own grade of this book; it runs at page start and again after
	 * each ScoreDialog submit.
	 */
	protected void loadScoreState() {
		AppContext app = AppUtils.getAppContext(this);
		int userId = app.getUserId();
		UserGradeRequest task = new UserGradeRequest(this, userId, this.bookId,
				new UserGradeRequest.UserGradeCallback() {
					@Override
					public void onSuccess(int bookId, int userId,
							int myScore) {
						updateScoreView(myScore);
					}
				});
		task.execute();
	}

	private void updateScoreView(int myScore) {
		// A myScore of -1 shows the score icon and hides the number. Any other value hides the
		// icon, shows the text and calls loadStat to fill it with the score.
		if (myScore != -1) {
			scoreIcon.setVisibility(View.GONE);
			scoreText.setVisibility(View.VISIBLE);
			this.loadStat();
		} else {
			scoreIcon.setVisibility(View.VISIBLE);
			scoreText.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the author name so the reward intent can carry it.
	 */
	private void showAuthor(AuthorInfo authorInfo) {
		if (authorInfo != null) {
			this.authorName = authorInfo.getAuthor();
			if (!StringUtils.isEmpty(authorInfo
					.getHead())) {
				// The head view is enabled only when a head URL exists, so a disabled head
				// receives no taps; onClick checks the URL again before it navigates.
				authorHead.setEnabled(true);
				Uri uri = Uri.parse(authorInfo
						.getHead());
				authorHead.setImageURI(uri);
			} else {
				authorHead.setEnabled(false);
			}
			authorNameView.setText(authorName);
		}
	}

	/**
	 * Sends a GET (setPost(false)) to REWARD_STATE_URL with userid, bookid and ui and ui_id both
	 * 0. All work happens in parseResponse, which updates the views directly.
	 */
	private void loadRewardStatus(Context context) {
		HashMap<String, Object> queryString = new HashMap<String, Object>();
		queryString.put("userid", appContext.getUserId());
		queryString.put("bookid", bookId);
		queryString.put("ui", 0);
		queryString.put("ui_id", 0);
		RequestBuilder requestBuilder = new RequestBuilder(context);
		// Parameters go in the query string because the request is not a POST.
		requestBuilder.setPost(false);
		requestBuilder.setUrl(ApiUrls2.REWARD_STATE_URL);
		requestBuilder.setParams(queryString);
		RequestCallback jsonResponseHandler = new RequestCallback() {

			@Override
			protected HttpResponse parseResponse(String text,
					HttpResponse mHttpResponse) throws Exception {
				// getString throws JSONException when "data" or "get_coin" is missing, and
				// Integer.parseInt throws on a non-numeric get_coin. Either way the views and
				// canReward stay as they were.
				JSONObject jsonObject = new JSONObject(text);
				String data = jsonObject.getString("data");
				if (data != null) {
					JSONObject canreward = new JSONObject(data);
					String get_coin = canreward.getString("get_coin");
					if (get_coin != null) {
						int get_coin1 = Integer.parseInt(get_coin);
						// get_coin 1 shows the reward button, sets the "still can support" tip and
						// allows reward clicks; any other integer hides the button and clears
						// canReward.
						if (get_coin1 == 1) {
							rewardView.setVisibility(View.VISIBLE);
							tipsText.setText("还可以用以下方式支持哦");
							canReward = true;
						} else {
							rewardView.setVisibility(View.GONE);
							tipsText.setText("可以用以下方式支持哦");
							canReward = false;
						}

					}
				}

				// The result is returned as null because the views were already updated; the empty
				// onSuccess gets nothing to act on.
				return null;
			}

			@Override
			public void onStart(com.netlib.http.core.RequestError mRequestInfo) {
			}

			@Override
			public void onSuccess(Object result, com.netlib.http.core.RequestError mRequestInfo) {
			}

			@Override
			public void onFailure(HttpResponse mHttpResponse,
					com.netlib.http.core.RequestError mRequestInfo) {
			}

			@Override
			public void onError(HttpResponse mHttpResponse,
					com.netlib.http.core.RequestError mRequestInfo) {
			}

			@Override
			public void onFinish(boolean cancel, com.netlib.http.core.RequestError mRequestInfo) {
			}
		};
		netClient.add(requestBuilder, jsonResponseHandler);
	}

	/**
	 * 打开漫画详情
	 * 
	 * @param bookId
	 */
	protected void openBookDetail(int bookId) {
		// Any open BookNewDetailsActivity is finished through ActivityStack before a new one
		// starts with the id extra.
		ActivityStack
				.getInstance().finishActivity(BookNewDetailsActivity.class);
		Intent intent = new Intent(this,
				BookNewDetailsActivity.class);
		intent.putExtra("id", bookId);
		AppUtils.openActivity(this, BookNewDetailsActivity.class,
				intent);
	}

	/**
	 * 判断本次浏览是否需要统计
	 */
	private boolean shouldCountView(int id, Long viewTime, int type) {
		// Looks up the time last recorded for this (id, type) pair; the caller stores a new record
		// when this returns true.
		Long count = appContext.getAdRecordDao().getViewTime(id, type, 0,
				0);
		// 0 means no record: count it. A record that StringUtils.isSameDay places on the same day
		// as viewTime means the view was already counted; an earlier day counts again.
		if (count == 0L) {
			return true;
		} else if (StringUtils.isSameDay(count, viewTime)) {
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back_layout: // 返回按钮
			MobclickAgent.onEvent(this,
					"event_ordinarycartoon_tail_return_button");
			finish();
			break;
		case R.id.comment_btn: // 查看热门评论
			MobclickAgent.onEvent(this,
					"event_ordinarycartoon_tail_all_discuss_button");
			this.openAllComments();
			break;
		case R.id.ll_share: // 分享
			MobclickAgent.onEvent(this,
					"event_ordinarycartoon_tail_share_button");
			showShareDialog();
			break;
		case R.id.ll_shang:
			MobclickAgent.onEvent(this,
					"event_ordinarycartoon_tail_reward_button");
			// With canReward false, the click records the event and does nothing more. Logged-in
			// users get PropsRewardActivity with bookid, booktype 0 and the author when known;
			// others get the login screen.
			if (canReward) {
				if (appContext.isLogin()) {
					Intent intent1 = new Intent(ReadFinishdActivity.this,
							PropsRewardActivity.class);
					intent1.putExtra("bookid", bookId);
					intent1.putExtra("booktype", 0);
					// authorName stays null until showAuthor runs, so the extra is left out when
					// the author info has not loaded.
					if (authorName != null) {
						intent1.putExtra("author", authorName);
					}
					startActivity(intent1);
					overridePendingTransition(R.anim.mine_push_bottom_in,
							R.anim.mine_push_bottom_out);
				} else {
					startActivity(new Intent(ReadFinishdActivity.this,
							LoginUI.class));
				}
			}
			break;
		case R.id.rl_go_home_right: // 家
			MobclickAgent
					.onEvent(this, "event_ordinarycartoon_tail_tohome_button");
			AppUtils.returnToActivity(ReadFinishdActivity.this,
					MainActivity.class, true);
			break;
		case R.id.ll_collection: // 收藏
			toggleCollect();
			break;
		case R.id.cb_collect: // 收藏
			toggleCollect();
			break;
		case R.id.ll_comment: // 评论
			MobclickAgent.onEvent(this,
					"event_ordinarycartoon_tail_discuss_button");
			openCommentBox();
			break;
		case R.id.ll_score: // 评分
			MobclickAgent.onEvent(this,
					"event_ordinarycartoon_tail_score_button");
			scoreDialog.show();
			break;
		case R.id.author_head: // 作者头像
			// Needs loaded author info with a head URL and a non-zero author user id; when
			// offline, it shows a toast and returns before navigating.
			if (authorInfo != null
					&& !StringUtils.isEmpty(authorInfo
							.getHead())
					&& authorInfo.getAuthor_userid() != 0) {
				// The return exits onClick directly; break would have the same effect, since this
				// is the last action of the case.
				if (!AppUtils.getAppContext(context).isNetworkConnected()) {
					AppUtils
							.showShortToast(context, "网络连接失败，请检查网络设置");
					return;
				}
				Intent intent = new Intent(context,
						PersonalHomeActivity.class);
				intent.putExtra("targetid",
						authorInfo.getAuthor_userid());
				AppUtils.openActivity(context,
						PersonalHomeActivity.class, intent);
			}
			break;
		default:
			break;
		}
	}

	private void openCommentBox() {
		// A logged-out user is sent to login and the comment box is not opened.
		boolean loginState = AppUtils.getAppContext(this).isLogin();
		if (!loginState) {
			AppUtils.launchActivity(ReadFinishdActivity.this,
					LoginUI.class);
		} else {
			Intent intent = new Intent(ReadFinishdActivity.this,
					CommentBox.class);
			intent.putExtra("bookid", bookId);
			intent.putExtra("isshow", true);
			intent.putExtra("from", true);
			intent.putExtra("comment_tip", "章节不限");
			// Request code 10 pairs with onActivityResult, which also requires result code 10
			// before it reads the content and share flags.
			startActivityForResult(intent, 10);
			overridePendingTransition(R.anim.mine_push_bottom_in,
					R.anim.mine_push_bottom_out);
		}

	}

	private void showShareDialog() {
		// With no bookDetail or an empty chapter list, no share content can be built, and a
		// network-failure toast is shown.
		if (bookDetail == null
				|| bookDetail.getChapterList().size() == 0) {
			Toast.makeText(this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
		} else {
			ShareContent shareContent = ShareHelper.buildBookShare(bookDetail, null, this, null);
			// The dialog and its ShareAction are created once and reused; the content is rebuilt
			// on every open so it follows the current bookDetail.
			if (shareDialog == null) {
				shareDialog = new ShareDialog(this, new ShareAction(this));
				shareDialog.setShareListener(shareListener);
			}
			// Shares from this dialog report through shareListener, which uploads a share record
			// only on success.
			shareDialog.setShareContent(shareContent);
			shareDialog.show();
		}

	}

	/**
	 * 吐槽/分享到朋友圈: type 2 ; 吐槽/分享到qq空间: type 3 ; 吐槽/分享到新浪微博: type 0 ;
	 * 
	 * @param content
	 */
	public void shareToPlatform(final String content, final int type) {
		// Type 0 is Weibo and type 2 is WeChat; any other value, 3 in the callers, shows the QQ
		// Zone message.
		if (type == 0) {
			AppUtils.showMessage(this, "正在分享到微博...");
		} else if (type == 2) {
			AppUtils.showMessage(this, "正在分享到微信...");
		} else {
			AppUtils.showMessage(this, "正在分享到QQ空间...");
		}
		// Reads bookDetail without a null check, so a share can be started only once it is loaded.
		ShareContent shareContent = ShareHelper.buildCommentShare(this,
				bookDetail.getThumb_large(), bookDetail.getTitle(),
				null, bookId + "", content, type);

		ShareAction shareAction = new ShareAction(this);
		UMShareListener listener = new UMShareListener() {

			@Override
			public void onResult(SHARE_MEDIA platform) {
				AppUtils.showShortToast(ReadFinishdActivity.this, platform.name()
						+ "分享成功");
				// The chain runs WeChat, then QQ Zone, then Weibo. After WeChat, QQ goes next if
				// chosen, otherwise Weibo; after QQ Zone, Weibo goes next if chosen. Weibo ends
				// the chain. Error and cancel continue the chain the same way.
				if (platform.name().equals("WEIXIN_CIRCLE")) {
					if (qqShared) {
						shareToPlatform(content, 3);
					} else if (weiboShared) {
						shareToPlatform(content, 0);
					}
					MobclickAgent
							.onEvent(
									ReadFinishdActivity.this,
									"event_discuss_share_success_circleoffriends_num");
					// The overall success event fires only at the last platform in the chain. With
					// WeChat and Weibo chosen, WeChat's success skips it and Weibo's success
					// counts it once; if the last share fails, it is not counted.
					if (!qqShared && !weiboShared) {
						MobclickAgent
								.onEvent(
										ReadFinishdActivity.this,
										"event_discuss_share_success_num");
					}
				} else if (platform.name().equals("QZONE")) {
					if (weiboShared) {
						shareToPlatform(content, 0);
					}
					MobclickAgent
							.onEvent(
									ReadFinishdActivity.this,
									"event_discuss_share_success_qzone_num");
					if (!weiboShared) {
						MobclickAgent
								.onEvent(
										ReadFinishdActivity.this,
										"event_discuss_share_success_num");
					}
				} else if (platform.name().equals("SINA")) {
					MobclickAgent
							.onEvent(
									ReadFinishdActivity.this,
									"event_discuss_share_success_weibo_num");
					MobclickAgent
							.onEvent(
									ReadFinishdActivity.this,
									"event_discuss_share_success_num");
				}
			}

			@Override
			public void onError(SHARE_MEDIA platform, Throwable t) {
				AppUtils.showShortToast(ReadFinishdActivity.this, platform.name()
						+ "分享失败");
				// On an error, the chain still moves to the next chosen platform, but no success
				// events are recorded.
				if (platform.name().equals("WEIXIN_CIRCLE")) {
					if (qqShared) {
						shareToPlatform(content, 3);
					} else if (weiboShared) {
						shareToPlatform(content, 0);
					}
				} else if (platform.name().equals("QZONE")) {
					if (weiboShared) {
						shareToPlatform(content, 0);
					}
				} else if (platform.name().equals("SINA")) {
				}
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				// A cancel continues the chain exactly as an error does, without a toast.
				if (platform.name().equals("WEIXIN_CIRCLE")) {
					if (qqShared) {
						shareToPlatform(content, 3);
					} else if (weiboShared) {
						shareToPlatform(content, 0);
					}
				} else if (platform.name().equals("QZONE")) {
					if (weiboShared) {
						shareToPlatform(content, 0);
					}
				} else if (platform.name().equals("SINA")) {
				}
			}
		};
		// The share starts two seconds after the progress message is posted, without blocking the
		// calling thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ShareHelper.share(shareAction, type, listener, shareContent);
			}
		}, 2000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded first for every request code, so the share SDK gets its results before this
		// activity's own handling.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		// Assumes data is non-null whenever the comment box returns result code 10.
		if (requestCode == 10 && resultCode == 10) { // 吐槽返回结果
			String content = data.getStringExtra("content");
			qqShared = data.getBooleanExtra("qqshare", false);
			wxShared = data.getBooleanExtra("wxshare", false);
			weiboShared = data.getBooleanExtra("wbshare", false);
			// Starts only the first chosen platform, in the order WeChat, QQ, Weibo; the listener
			// in shareToPlatform continues with the rest.
			if (wxShared) {
				shareToPlatform(content, 2);
			} else if (qqShared) {
				shareToPlatform(content, 3);
			} else if (weiboShared) {
				shareToPlatform(content, 0);
			}
			// event_discuss_share_num is counted once per comment when any platform was chosen,
			// however many platforms follow.
			if (wxShared || qqShared || weiboShared) {
				MobclickAgent.onEvent(this, "event_discuss_share_num");
			}
		}
	}

	/**
	 * 收藏或取消收藏
	 */
	protected void toggleCollect() {
		// Offline taps show a toast and change nothing, so pushSet and the checkbox stay as they
		// were.
		final AppContext app = AppUtils.getAppContext(context);
		if(!app.isNetworkConnected()){
			AppUtils
					.showToast(
							ReadFinishdActivity.this,
							"网络连接失败，请检查网络设置",
							2000);
			return ;
		}
		final int userId = app.getUserId();
		// pushSet picks between adding and removing. For logged-in users it changes only in the
		// server callback, so the checkbox keeps its old state until the request returns.
		if (!pushSet) {
			MobclickAgent.onEvent(this,
					"event_ordinarycartoon_tail_favorite_button");
			final CartoonCollect collect = new CartoonCollect();
			collect.setBookId(bookId);
			if (bookDetail != null) {
				collect.setThumb(bookDetail.getThumb());
			}
			collect.setUserId(userId);
			// A logged-in add saves the local copy and sets pushSet only after the server
			// confirms; a failure leaves pushSet false.
			if (app.isLogin()) {
				CollectLoader.addCollect(app, collect,
						userId, new CollectLoader.AddCollectTask.SetPushCallback() {

							@Override
							public void onSuccess(int type, int bookId) {
								pushSet = true;
								CollectLoader.saveLocalCollect(app, collect,
										userId, true);
								refreshCollect();
							}

							@Override
							public void onFail(int type, int bookId) {
								pushSet = false;
								refreshCollect();
							}
						});
			} else {
				// A logged-out add is saved locally under user 0, and the boolean returned by
				// saveLocalCollect becomes pushSet.
				pushSet = CollectLoader.saveLocalCollect(app, collect,
						0, true);
				refreshCollect();
			}
			// Runs as soon as the add is started, before the server callback for logged-in users.
			BookNavigator.syncCollect(app, statHelper);

		} else {
			// A logged-in removal clears the local copy only after the server confirms; a failure
			// restores pushSet to true.
			if (app.isLogin()) {
				CollectLoader.removeCollect(app, this.bookId, userId,
						new CollectLoader.CancelCollectTask.CancelPushCallback() {

							@Override
							public void onSuccess(int type, int bookId) {
								pushSet = false;
								CollectLoader.removeLocalCollect(app, ReadFinishdActivity.this.bookId,
										userId, true);
								refreshCollect();
							}

							@Override
							public void onFail(int type, int bookId) {
								pushSet = true;
								refreshCollect();
							}
						});
			} else {
				// A logged-out removal clears pushSet only when removeLocalCollect returns true;
				// otherwise the box stays checked.
				boolean result = CollectLoader.removeLocalCollect(
						app, this.bookId, 0, true);
				if (result) {
					pushSet = false;
					refreshCollect();
				}

			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistered after super.onDestroy; the null check skips the call when no receiver was
		// set.
		if (receiver != null)
			unregisterReceiver(receiver);
	}

	/**
	 * 跳转到所有评论页
	 */
	protected void openAllComments() {
		Intent intent = new Intent(context,
				BookAllCommentActivity.class);
		intent.putExtra("bookid", bookId);
		AppUtils.openActivity(context, BookAllCommentActivity.class,
				intent);
	}

	private int dp2px(Context context, float dp) {
		// Rounds to the nearest pixel by adding 0.5 before truncation; for example, 5dp at density
		// 2.75 gives 13.75 + 0.5 = 14.25, so 14px.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);

	}
	private String formatCount(int originValue) {
		String result;
		// Counts of 10000 and above are shown in units of 10000 with one decimal: 12345 gives
		// "1.2万", 10000 gives "1.0万", and 99999 rounds up to "10.0万".
		if (originValue>9999) {
			String aString = String.valueOf(originValue / 10000.0f);
			// Building the BigDecimal from the float's string form rounds the printed digits, so
			// 1.25 becomes 1.3 under ROUND_HALF_UP.
			BigDecimal bigDecimal = new BigDecimal(aString).setScale(1,
					BigDecimal.ROUND_HALF_UP);
			result = String.valueOf(bigDecimal.floatValue()) + "万";
		} else {
			result = String.valueOf(originValue);
		}
		return result;
	}
	private void uploadShareRecord(SHARE_MEDIA share_MEDIA){
		// Uploads only for logged-in users; a share by a logged-out user sends nothing.
		final AppContext app = (AppContext) getApplicationContext();
		if (app.isLogin()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("ui_id", 0);
			map.put("ui", uiType);
			map.put("userid", app.getUserId());
			map.put("bid", bookId);
			map.put("platform", share_MEDIA.toString());
			// The signed map and the ShareTask arguments carry the same user, book, platform and
			// ui values, so they must change together.
			String sgin = SignUtils.sign(map);
			ShareTask shareTask = new ShareTask(this, app.getUserId(), bookId, sgin, share_MEDIA.toString());
			shareTask.setUiType(uiType);
			shareTask.setCallback(new ApiRequest.ApiCallback() {
				
				@Override
				public void onSuccess(Object response, Map<String, Object> params,
						Map<String, File> files) {
					// A non-null response is treated as ScoreInfo: a toast shows it and the app's
					// stored score is updated from it.
					if (response != null) {
						ScoreInfo info = (ScoreInfo) response;
						AppUtils.showScoreToast(info, ReadFinishdActivity.this);
						app.updateScore(info.getScore());
					}
					
				}
				
				@Override
				public void onStart() {
					
				}
				
				@Override
				public void onRequestError(RequestError error,
						Map<String, Object> params, Map<String, File> files) {
					
				}
				
				@Override
				public void onError(ApiError error, Map<String, Object> params,
						Map<String, File> files) {
					// API errors are only printed; request errors and start events do nothing.
					System.out.println("getMsg.getErrorCode()===="+error.getErrorCode()+"------"+error.getErrorMsg());
					
				}
			});
			shareTask.execute();
		}
	}
	
	/**
	 * Listener for the book share dialog only; the comment-share chain in shareToPlatform uses its
	 * own listener and uploads no record.
	 */
	private UMShareListener shareListener = new UMShareListener() {
		
		@Override
		public void onResult(SHARE_MEDIA platform) {
			Log.d("plat", "platform"+platform);
			Toast.makeText(ReadFinishdActivity.this, platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
			 // Only a successful share is uploaded, once per platform result.
			 uploadShareRecord(platform);
		}
		
		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			Toast.makeText(ReadFinishdActivity.this, platform + " 分享失败", Toast.LENGTH_SHORT).show();
			if(t!=null){
			    Log.d("throw","throw:"+t.getMessage());
			}
		}
		
		@Override
		public void onCancel(SHARE_MEDIA platform) {
			Toast.makeText(ReadFinishdActivity.this, platform + " 分享取消", Toast.LENGTH_SHORT).show();
		}
	};

}
