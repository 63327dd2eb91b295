/*
 * Builds the cartoon home recommendation page and keeps its banner, book grids, weekly list and
 * topic images filled. onCreateView finds the two root layouts, then onActivityCreated runs
 * initViews, refreshView (which fills lists from ApiCache through loadHomeData) and
 * loadRecommendData, whose network callbacks refill the same lists in place and notify their
 * adapters. Item lists, homeConfigItems, the loading flag and the shared eventParams map are state
 * used across these methods. Clicks record statistics through EventTracker and open detail or
 * listing activities. A separate splash path downloads images with DownloadManager and stores
 * their info when a completion broadcast arrives.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.EdGridAdapter;
import cn.qualelor.cartoon.adapter.LtGridAdapter;
import cn.qualelor.cartoon.adapter.WeekPopularAdapter;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api.NetBroadcastReceiver;
import cn.qualelor.cartoon.api2.BannerItem;
import cn.qualelor.cartoon.api2.OptionItem;
import cn.qualelor.cartoon.api2.RecommendBook;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.SplashImgInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.request.BannerListTask;
import cn.qualelor.cartoon.request.BookListLoader;
import cn.qualelor.cartoon.request.CartoonListLoader;
import cn.qualelor.cartoon.request.HomeConfigLoader;
import cn.qualelor.cartoon.ui.AdvertiseWebActivity;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;
import cn.qualelor.cartoon.util.BannerHolder;
import cn.qualelor.cartoon.util.WorkListLoader;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.widget.FlyBanner;
import cn.qualelor.cartoon.widget.GridImageTxtView;
import cn.qualelor.cartoon.widget.MyRecyclerView;
import cn.qualelor.cartoon.widget.VerticalSwipeRefreshLayout;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 漫画页面首页
 */
public class RecommendFragment extends BaseFragment implements
		NetBroadcastReceiver.NetworkListener {
	// 选项卡信息
	public static ArrayList<OptionItem> homeItems = new ArrayList<OptionItem>();

	/**
	 * Owns the banner inside bannerContainer; bind() receives items from both the cached and the
	 * remote load, and its page-select listener keeps bannerPosition current.
	 */
	private BannerHolder bannerHelper;
	/**
	 * Created on first use with argument 0 by whichever of loadHomeData or loadRecommendData runs
	 * first, so the cached and remote banner loads share one loader.
	 */
	private WorkListLoader bannerDataManager;
	private FrameLayout bannerContainer;

	/**
	 * Set in onCreate; bumpCounter, the exposure reporters and shouldCountUv read it, so they rely
	 * on onCreate having already run.
	 */
	private AppContext appContext;
	private SharedPreferences sharedPreferences;
	/**
	 * Read from the "ad_id" preference in onCreate, 0 when the key is absent or the preferences
	 * object is null.
	 */
	private int adId;

	/**
	 * Obtained in onCreate and used by downloadSplash to enqueue splash image downloads.
	 */
	private DownloadManager downloadManager;
	private DisplayMetrics displayMetrics;

	/**
	 * Stored in onAttach; the rest of the class calls getActivity() instead of reading this field.
	 */
	private Activity activity;
	///统计：存储参数的对象
	HashMap<String, String> eventParams = new HashMap<String, String>();
	
	/**
	 * Built in code rather than inflated: it wraps scrollView and is added to recommendLayout, so
	 * pull-to-refresh covers the whole scrolled page.
	 */
	private VerticalSwipeRefreshLayout refreshLayout;
	private ScrollView scrollView;
	/**
	 * recommendLayout and noNetLayout come from onCreateView; toggleNetLayout always shows one and
	 * hides the other.
	 */
	private View recommendLayout;
	private View noNetLayout;

	// 精彩内容标题/一周人气模块/新书推荐，
	private View edMoreButton = null;
	/**
	 * Its text comes from home config option type 1; the More click and statOperateTotal read it,
	 * so before config arrives they pass the layout's default text.
	 */
	private TextView edTitleLabel;
	private GridImageTxtView edGridView = null;
	private EdGridAdapter edAdapter = null;
	/**
	 * Backs edAdapter; loaders replace its contents with clear and addAll instead of assigning a
	 * new list, so the adapter keeps seeing the same reference.
	 */
	private List<CartoonBookDetailInfo> edItems = new ArrayList<CartoonBookDetailInfo>();

	private View weekPopularMoreButton = null;
	/**
	 * Given a horizontal LinearLayoutManager in initViews, so the weekly items scroll sideways.
	 */
	private MyRecyclerView weekPopularList;
	private WeekPopularAdapter weekPopularAdapter = null;
	/**
	 * Backs weekPopularAdapter; both the cached and the remote load replace its contents in place.
	 */
	private List<CartoonBookDetailInfo> weekPopularItems = new ArrayList<CartoonBookDetailInfo>();

	private View newBookMoreButton = null;
	private TextView newBookTitleLabel;
	private GridImageTxtView newBookGridView = null;
	private LtGridAdapter newBookAdapter = null;
	/**
	 * Backs newBookAdapter; the cache path keeps at most 6 entries, the network path keeps
	 * whatever the loader returns.
	 */
	private List<CartoonBookDetailInfo> newBookItems = new ArrayList<CartoonBookDetailInfo>();

	// 炼图神器
	private View ltMoreButton = null;
	private TextView ltTitleLabel;
	private GridImageTxtView ltGridView = null;
	private LtGridAdapter ltAdapter = null;
	/**
	 * Backs ltAdapter; replaced in place by the cache read and by the remote loader of type 18.
	 */
	private List<CartoonBookDetailInfo> ltItems = new ArrayList<CartoonBookDetailInfo>();

	// 分区模块
	// 01
	private ViewGroup section01Parent;
	/**
	 * Sections 01 to 05 share one pattern: a parent view hidden when its loaded list is empty, a
	 * More button, a title label set from config, a grid and an item list.
	 */
	private View section01MoreButton = null;
	private TextView section01TitleLabel;
	private GridImageTxtView section01GridView = null;
	private LtGridAdapter section01Adapter = null;
	/**
	 * Filled by the type 21 loader or the cache read with key 9; an empty result hides
	 * section01Parent rather than clearing this list.
	 */
	private List<CartoonBookDetailInfo> section01Items = new ArrayList<CartoonBookDetailInfo>();

	// 02
	private ViewGroup section02Parent;
	private View section02MoreButton = null;
	private TextView section02TitleLabel;
	private GridImageTxtView section02GridView = null;
	private LtGridAdapter section02Adapter = null;
	private List<CartoonBookDetailInfo> section02Items = new ArrayList<CartoonBookDetailInfo>();

	// 03
	private ViewGroup section03Parent;
	private View section03MoreButton = null;
	private TextView section03TitleLabel;
	private GridImageTxtView section03GridView = null;
	private LtGridAdapter section03Adapter = null;
	private List<CartoonBookDetailInfo> section03Items = new ArrayList<CartoonBookDetailInfo>();

	// 04
	private ViewGroup section04Parent;
	private View section04MoreButton = null;
	private TextView section04TitleLabel;
	private GridImageTxtView section04GridView = null;
	private LtGridAdapter section04Adapter = null;
	private List<CartoonBookDetailInfo> section04Items = new ArrayList<CartoonBookDetailInfo>();

	// 05
	private ViewGroup section05Parent;
	private View section05MoreButton = null;
	private TextView section05TitleLabel;
	private GridImageTxtView section05GridView = null;
	private LtGridAdapter section05Adapter = null;
	private List<CartoonBookDetailInfo> section05Items = new ArrayList<CartoonBookDetailInfo>();

	// --------------------------------------------------

	// 主编推荐内容
	private View recommendItemView = null;
	/**
	 * Found in initViews and hidden there straight away.
	 */
	private TextView recommendContent = null;

	/**
	 * Starts as a freshly constructed RecommendBook; its click opens book detail when view_type is
	 * 0 and the strip-comic detail otherwise.
	 */
	private RecommendBook recommendItem = new RecommendBook();
	/**
	 * These four labels get title and subtitle from the config items in slots 2 and 5 in
	 * updateHomeTopics.
	 */
	private TextView hotTopicTitle;
	private TextView hotTopicTitleEx;
	private TextView topicTitle;
	private TextView topicTitleEx;

	/**
	 * hotTopicImage shows slot 2 and topic3Image to topic8Image show slots 3 to 8 of
	 * homeConfigItems; each click calls openHomeItem with the same slot number.
	 */
	private SimpleDraweeView hotTopicImage = null;
	private SimpleDraweeView topic3Image = null;
	private SimpleDraweeView topic4Image = null;
	private SimpleDraweeView topic5Image = null;
	private SimpleDraweeView topic6Image = null;
	private SimpleDraweeView topic7Image = null;
	private SimpleDraweeView topic8Image = null;

	/**
	 * Filled from cache key 13 or by BannerListTask; updateHomeTopics draws it by slot,
	 * findHomeItemByType resolves clicks with it and reportAllItemsStat counts exposures from it.
	 */
	private List<BannerItem> homeConfigItems = new ArrayList<BannerItem>();

	/**
	 * 是否正在加载数据
	 */
	private boolean loading = false;

	/**
	 * Receives the message posted by the pull-to-refresh listener; it stops the spinner and starts
	 * a forced reload on the main thread.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The spinner is cleared first; loadRecommendData may also clear it again on its
			// early-return paths, which is harmless.
			refreshLayout.setRefreshing(false);
			// 加载数据;
			loadRecommendData(true);
		}
	};

	/**
	 * Requires recommendLayout and noNetLayout from onCreateView; adapters are created here, so
	 * loadHomeData and the loader callbacks must not run before this method.
	 */
	private void initViews() {
		// Filled with the display size of the activity's default display.
		displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		refreshLayout = new VerticalSwipeRefreshLayout(getActivity());
		refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
		refreshLayout.setColorSchemeResources(R.color.ks_yellow);
		// Spinner travels from -100 px to 80 dp; applyDimension converts dp to px, so at density
		// 3.0 the end offset is 240 px after the int cast.
		refreshLayout.setProgressViewOffset(false, -100,
				(int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 80, getResources()
								.getDisplayMetrics()));
		// The scroll view is the single child of the refresh layout, so pulling down refreshes
		// only when the scroll view is at its top.
		scrollView = new ScrollView(getActivity());
		refreshLayout.addView(scrollView);
		((LinearLayout) recommendLayout).addView(refreshLayout);

		// inflate with a non-null parent attaches the layout and returns that parent, so root
		// below is scrollView itself and findViewById searches the inflated content.
		scrollView.removeAllViews();
		View root = AppUtils.getInflater(getActivity()).inflate(
				R.layout.recommendchild_new, scrollView);
		
		// BannerHolder draws the banner inside this container; the container is found in the
		// inflated child layout.
		bannerContainer = (FrameLayout) root.findViewById(R.id.fl_banner);
		bannerHelper = new BannerHolder(getContext(), bannerContainer);
		// Each page change stores the new index and, while the page is visible to the user, counts
		// one exposure for the banner item at that index.
		bannerHelper.getBanner().setPageSelectListener(new FlyBanner.PageSelectListener() {
			@Override
			public void pageSelect(int pos) {
				bannerPosition = pos;
				if (userVisible) {
					reportBannerStat();
				}
			}
		});

		// Title labels must be found before the click listeners below, which read their text when
		// clicked.
		bindTitleViews(root);

		// Refresh does not load at once: it posts a message that reloads after a delay, and it
		// reports exposures for what is currently shown.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						Message msg = Message.obtain();
						// 4000 ms delay, so a pull shows the spinner for four seconds before
						// handleMessage stops it and loadRecommendData runs.
						refreshHandler.sendMessageDelayed(msg, 4000);
						//上报数据
						reportVisibleItems();
					}
				});

		

		// ----------------------精彩内容模块----------------------------
		// 精彩内容：功能模块
		edMoreButton = (View) root.findViewById(R.id.edMore);
		// More opens RecommendMoreActivity with type 0 and the current title text.
		edMoreButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				openMoreActivity(0, edTitleLabel.getText().toString());
				// 114 is the event id for every More click and the second argument is the slot
				// number used in the event text.
				statOperateMore(114, 1);
			}
		});
		edGridView = (GridImageTxtView) root.findViewById(R.id.edGridView);
		// ----------------------一周人气模块----------------------------
		// 一周人气：功能模块
		weekPopularMoreButton = (View) root.findViewById(R.id.weekPopularMore);
		//弹出更多
		weekPopularMoreButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Passes type 9 and a fixed title to MoreWeekPopualarActivity; no More statistic
				// is recorded for this button.
				openWeekPopularMore(9,"一周人气(*^__^*)");
			}
		});
		// Holds a WeekPopularAdapter set up further below.
		weekPopularList = (MyRecyclerView) root.findViewById(R.id.weekPopularlistview);
		LinearLayoutManager linearManager = new LinearLayoutManager(getActivity());
		linearManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		weekPopularList.setLayoutManager(linearManager);

		// 新书推荐：功能模块
		newBookGridView = (GridImageTxtView) root.findViewById(R.id.newbookGridView);
		newBookMoreButton = (View) root.findViewById(R.id.newMore);
		newBookMoreButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				openMoreActivity(32, newBookTitleLabel.getText().toString());
				statOperateMore(114, 2);
			}
		});

		// 炼图推荐：功能模块
		ltMoreButton = (View) root.findViewById(R.id.ltMore);
		ltMoreButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Unlike the grid sections, this More opens MoreWeekPopualarActivity, with type 1.
				openWeekPopularMore(1, ltTitleLabel.getText().toString());
				statOperateMore(114, 3);
			}
		});
		ltGridView = (GridImageTxtView) root.findViewById(R.id.ltGridView);
		// ---------------------------------------------------------

		// --------------------分区01-------------------------------
		section01Parent = (ViewGroup) root.findViewById(R.id.section_01_Parent);
		section01MoreButton = (View) root.findViewById(R.id.section01More);
		// The type passed here, 21, matches the config case that sets this section's title and the
		// loader type that fills its grid.
		section01MoreButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				openMoreActivity(21, section01TitleLabel.getText().toString());
				statOperateMore(114, 4);
			}
		});
		section01GridView = (GridImageTxtView) root.findViewById(R.id.section01GridView);
		// -------------------------------------------------------

		// --------------------分区02-------------------------------
		section02Parent = (ViewGroup) root.findViewById(R.id.section_02_Parent);
		section02MoreButton = (View) root.findViewById(R.id.section02More);
		section02MoreButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Opens list type 22; this is the only More click in the page that records no
				// statistic.
				openMoreActivity(22, section02TitleLabel.getText().toString());
			}
		});
		section02GridView = (GridImageTxtView) root.findViewById(R.id.section02GridView);
		// -------------------------------------------------------

		// --------------------分区03-------------------------------
		section03Parent = (ViewGroup) root.findViewById(R.id.section_03_Parent);
		section03MoreButton = (View) root.findViewById(R.id.section03More);
		section03MoreButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Section 03 More uses type 23 and statistic slot 6.
				openMoreActivity(23, section03TitleLabel.getText().toString());
				statOperateMore(114, 6);
			}
		});
		section03GridView = (GridImageTxtView) root.findViewById(R.id.section03GridView);
		// -------------------------------------------------------

		// --------------------分区04-------------------------------
		section04Parent = (ViewGroup) root.findViewById(R.id.section_04_Parent);
		section04MoreButton = (View) root.findViewById(R.id.section04More);
		section04MoreButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Section 04 uses type 27 and statistic slot 7.
				openMoreActivity(27, section04TitleLabel.getText().toString());
				statOperateMore(114, 7);
			}
		});
		section04GridView = (GridImageTxtView) root.findViewById(R.id.section04GridView);
		// -------------------------------------------------------

		// --------------------分区05-------------------------------
		section05Parent = (ViewGroup) root.findViewById(R.id.section_05_Parent);
		section05MoreButton = (View) root.findViewById(R.id.section05More);
		section05MoreButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Section 05 uses type 28 and statistic slot 5.
				openMoreActivity(28, section05TitleLabel.getText().toString());
				statOperateMore(114, 5);
			}
		});
		section05GridView = (GridImageTxtView) root.findViewById(R.id.section05GridView);
		// -------------------------------------------------------
		// ----------------------主编推荐-------------------------------
		// 主编推荐
		recommendItemView = (View) root.findViewById(R.id.edRecommItem);
		// Reads recommendItem at click time, so a later replacement of that object is picked up
		// without re-registering the listener.
		recommendItemView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (recommendItem.getView_type() == 0) {
					CartoonHelper.openBookDetail(getActivity(),
							recommendItem.getId(), recommendItem);
				} else {
					CartoonHelper.openTiaomanDetail(getActivity(),
							recommendItem.getId(), recommendItem);
				}
			}
		});
		recommendContent = (TextView) root.findViewById(R.id.edRecommContent);
		// 主编推荐内容隐藏
		recommendContent.setVisibility(View.GONE);
		// --------------------热门专题（1）标题（2）-------------------------------
		hotTopicImage = (SimpleDraweeView) root.findViewById(R.id.hotTopicImg);
		// Placeholder and failure images are the same drawable, so a topic image looks the same
		// before loading and after a failed load.
		GenericDraweeHierarchy hotTopicHierarchy = hotTopicImage.getHierarchy();
		hotTopicHierarchy.setPlaceholderImage(getActivity().getResources()
				.getDrawable(R.drawable.icon_cover_home01));
		hotTopicHierarchy.setFailureImage(getActivity().getResources()
				.getDrawable(R.drawable.icon_cover_home01));
		// 5 dp corner radius converted to pixels by AppUtils.dpToPx; the border is 1.0 px wide in
		// the frame color.
		RoundingParams roundParams2 = RoundingParams.fromCornersRadius(AppUtils
				.dpToPx(getActivity(), 5));
		roundParams2.setBorder(getResources().getColor(R.color.new_homepage_frame_color), 1.0f);
		hotTopicHierarchy.setRoundingParams(roundParams2);
		// Slots 2 and 5 check the network and show a tip when offline; the other topic images call
		// openHomeItem without this check.
		hotTopicImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppContext appContext = AppUtils.getAppContext(getContext());
				if (!appContext.isNetworkConnected()) {
					appContext.checkNetworkAndTip();
				} else {
					// Slot 2 is looked up in homeConfigItems; if no config item has that slot the
					// click does nothing.
					openHomeItem(2);
				}
			}
		});
		// --------------------------------------------------------

		topic3Image = (SimpleDraweeView) root.findViewById(R.id.topic3Img);
		GenericDraweeHierarchy topic3Hierarchy = topic3Image.getHierarchy();
		topic3Hierarchy.setPlaceholderImage(getActivity().getResources()
				.getDrawable(R.drawable.icon_cover_home01));
		topic3Hierarchy.setFailureImage(getActivity().getResources()
				.getDrawable(R.drawable.icon_cover_home01));
		RoundingParams roundParams4 = RoundingParams.fromCornersRadius(AppUtils
				.dpToPx(getActivity(), 5));
		roundParams4.setBorder(getResources().getColor(R.color.new_homepage_frame_color), 1.0f);
		topic3Hierarchy.setRoundingParams(roundParams4);
		topic3Image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openHomeItem(3);
			}
		});
		// --------------------------------------------------------

		topic4Image = (SimpleDraweeView) root.findViewById(R.id.topic4Img);
		GenericDraweeHierarchy topic4Hierarchy = topic4Image.getHierarchy();
		topic4Hierarchy.setPlaceholderImage(getActivity().getResources()
				.getDrawable(R.drawable.icon_cover_home01));
		topic4Hierarchy.setFailureImage(getActivity().getResources()
				.getDrawable(R.drawable.icon_cover_home01));
		RoundingParams roundParams6 = RoundingParams.fromCornersRadius(AppUtils
				.dpToPx(getActivity(), 5));
		roundParams6.setBorder(getResources().getColor(R.color.new_homepage_frame_color), 1.0f);
		topic4Hierarchy.setRoundingParams(roundParams6);
		topic4Image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openHomeItem(4);
			}
		});
		// --------------------------------------------------------
		// --------------------专题（2）标题（2）-------------------------------
		topic5Image = (SimpleDraweeView) root.findViewById(R.id.topic5Img);
		GenericDraweeHierarchy topic5Hierarchy = topic5Image.getHierarchy();
		topic5Hierarchy.setPlaceholderImage(getActivity().getResources()
				.getDrawable(R.drawable.icon_cover_home01));
		topic5Hierarchy.setFailureImage(getActivity().getResources()
				.getDrawable(R.drawable.icon_cover_home01));
		RoundingParams roundParams8 = RoundingParams.fromCornersRadius(AppUtils
				.dpToPx(getActivity(), 5));
		roundParams8.setBorder(getResources().getColor(R.color.new_homepage_frame_color), 1.0f);
		topic5Hierarchy.setRoundingParams(roundParams8);
		topic5Image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppContext appContext = AppUtils.getAppContext(getContext());
				if (!appContext.isNetworkConnected()) {
					appContext.checkNetworkAndTip();
				} else {
					openHomeItem(5);
				}
			}
		});
		// --------------------专题（2）标题（2）-------------------------------

		topic6Image = (SimpleDraweeView) root.findViewById(R.id.topic6Img);
		GenericDraweeHierarchy topic6Hierarchy = topic6Image.getHierarchy();
		topic6Hierarchy.setPlaceholderImage(getActivity().getResources()
				.getDrawable(R.drawable.icon_cover_home01));
		topic6Hierarchy.setFailureImage(getActivity().getResources()
				.getDrawable(R.drawable.icon_cover_home01));
		RoundingParams roundParams10 = RoundingParams.fromCornersRadius(AppUtils
				.dpToPx(getActivity(), 5));
		roundParams10.setBorder(getResources().getColor(R.color.new_homepage_frame_color), 1.0f);
		topic6Hierarchy.setRoundingParams(roundParams10);
		topic6Image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openHomeItem(6);
			}
		});
		// --------------------------------------------------------

		topic7Image = (SimpleDraweeView) root.findViewById(R.id.topic7Img);
		GenericDraweeHierarchy topic7Hierarchy = topic7Image.getHierarchy();
		topic7Hierarchy.setPlaceholderImage(getActivity().getResources()
				.getDrawable(R.drawable.icon_cover_home01));
		topic7Hierarchy.setFailureImage(getActivity().getResources()
				.getDrawable(R.drawable.icon_cover_home01));
		RoundingParams roundParams12 = RoundingParams.fromCornersRadius(AppUtils
				.dpToPx(getActivity(), 5));
		roundParams12.setBorder(getResources().getColor(R.color.new_homepage_frame_color), 1.0f);
		topic7Hierarchy.setRoundingParams(roundParams12);
		topic7Image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openHomeItem(7);
			}
		});
		// --------------------------------------------------------

		topic8Image = (SimpleDraweeView) root.findViewById(R.id.topic8Img);
		GenericDraweeHierarchy topic8Hierarchy = topic8Image.getHierarchy();
		topic8Hierarchy.setPlaceholderImage(getActivity().getResources()
				.getDrawable(R.drawable.icon_cover_home01));
		topic8Hierarchy.setFailureImage(getActivity().getResources()
				.getDrawable(R.drawable.icon_cover_home01));
		RoundingParams roundParams14 = RoundingParams.fromCornersRadius(AppUtils
				.dpToPx(getActivity(), 5));
		roundParams14.setBorder(getResources().getColor(R.color.new_homepage_frame_color), 1.0f);
		topic8Hierarchy.setRoundingParams(roundParams14);
		topic8Image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openHomeItem(8);
			}
		});
		// --------------------------------------------------------

		edAdapter = null;
		// All nine adapters are nulled first, so the checks below always build new adapters bound
		// to the grids just inflated.
		weekPopularAdapter = null;
		newBookAdapter = null;
		ltAdapter = null;
		section01Adapter = null;
		section02Adapter = null;
		section03Adapter = null;
		section04Adapter = null;
		section05Adapter = null;
		// Each grid click below follows one order: fill eventParams, report the slot's PV/UV pair,
		// report the total, then open the book.
		if (edAdapter == null) {
			edAdapter = new EdGridAdapter(edItems, getActivity(),
					R.layout.cartoonedgridviewitem);
			edGridView.setAdapter(edAdapter);

			edGridView.setOnItemClickListener(new GridImageTxtView.OnItemClickListener() {
				@Override
				public void onItemClick(View parent, int pos, long id) {
					// pos indexes edItems directly, so the grid is expected to show exactly the
					// items in this list.
					CartoonBookDetailInfo item = edItems.get(pos);
					eventParams.clear();
					// Statistic positions are 1-based: the first cell, pos 0, gives the
					// description "漫画首页_运营位_1_位置_1".
					int targetPos = pos+1;
					String eventDesc = "漫画首页_运营位_1_位置_"+targetPos;
					eventParams.put("漫画首页_运营位_1",eventDesc );
					statEvent("event_homepage_cartoon_operate_1_pv","event_homepage_cartoon_operate_1_uv", 
							107,targetPos,eventParams);
					// statOperateTotal clears and refills the shared eventParams, so it must run
					// after statEvent has used the slot parameters.
					statOperateTotal(1,edTitleLabel.getText().toString());
					// view_type 0 opens openBookDetail and any other value opens openTiaomanDetail.
					// Every grid, the weekly list and the editor's pick follow this rule.
					if (item.getView_type() == 0) {
						CartoonHelper.openBookDetail(getActivity(),
								item.getId(), item);
					} else {
						CartoonHelper.openTiaomanDetail(getActivity(),
								item.getId(), item);
					}
				}
			});
		}
		
		//这里是一周人气列表
		if (weekPopularAdapter == null) {
			// Item clicks come through the adapter's own listener because the list is a
			// RecyclerView rather than a GridImageTxtView.
			weekPopularAdapter = new WeekPopularAdapter(weekPopularItems, getActivity(),R.layout.weekpopulargridviewitem);
			weekPopularList.setAdapter(weekPopularAdapter);
			weekPopularAdapter.setOnItemClickListener(new WeekPopularAdapter.ItemClickListener() {
 				@Override
				public void onItemClick(View view, int position) {
 					// position indexes weekPopularItems, the list given to the adapter.
 					CartoonBookDetailInfo item = weekPopularItems.get(position);
 					
     				// 漫画首页热门人气埋点统计，需要统计前10个的PV、UV
 					eventParams.clear();
 					// Only the first ten positions are counted: position 9 becomes 10 and is
 					// reported, position 10 becomes 11 and is not.
 					if (position+1<=10) {
 						String content = "漫画首页_一周人气_位置_"+(position+1)+"_"+item.getTitle();
 						eventParams.put("漫画首页_一周人气", content);
 						// 上报PV统计信息
 						MobclickAgent.onEvent(getContext(), "event_homepage_cartoon_popular_pv", eventParams);//PV:统计点击量
 						// The PV event goes to both MobclickAgent and EventTracker on every
 						// counted click.
 						EventTracker.trackEvent(getContext(), "event_homepage_cartoon_popular_pv", 106, eventParams);
 						// 上报UV统计信息(一天内的UV统计信息)
 						Long timeInMillis = System.currentTimeMillis();
 						// UV counts once per position, event 106 and title per day; the visit time
 						// is saved first so a second click that day fails this check.
 						if (shouldCountUv(position+1,timeInMillis,106,item.getTitle())) {
 							appContext.getApiClient().saveVisitTime(position+1,timeInMillis,106,item.getTitle());
 							// 上报数据到友盟
 	 						MobclickAgent.onEvent(getContext(), "event_homepage_cartoon_popular_uv", eventParams);//UV:统计用户量
 	 						EventTracker.trackEvent(getContext(), "event_homepage_cartoon_popular_uv", 106, eventParams);
 						}
 					}
 					
					if (item.getView_type() == 0) {
						CartoonHelper.openBookDetail(getActivity(),
								item.getId(), item);
					} else {
						CartoonHelper.openTiaomanDetail(getActivity(),
								item.getId(), item);
					}
				}
 			});
		}
		//这里是新书推荐
		if (newBookAdapter == null) {
			newBookAdapter = new LtGridAdapter(newBookItems, getActivity(),
					R.layout.ltgridviewitem);
			newBookGridView.setAdapter(newBookAdapter);

			newBookGridView.setOnItemClickListener(new GridImageTxtView.OnItemClickListener() {
				@Override
				public void onItemClick(View parent, int pos, long id) {
					eventParams.clear();
					int targetPos = pos+1;
					String eventDesc = "漫画首页_运营位_2_位置_"+targetPos;
					eventParams.put("漫画首页_运营位_2",eventDesc );
					// Event id 108 and the operate_2 names belong to the new-book grid;
					// statOperateTotal then reports slot 2.
					statEvent("event_homepage_cartoon_operate_2_pv","event_homepage_cartoon_operate_2_uv", 
							108,targetPos,eventParams);
					//统计：2-新书推荐(这个跟栏目的排版有关系)
					statOperateTotal(2,newBookTitleLabel.getText().toString());
					// The item is read after the statistics; pos indexes newBookItems.
					CartoonBookDetailInfo item = newBookItems.get(pos);

					if (item.getView_type() == 0) {
						CartoonHelper.openBookDetail(getActivity(),
								item.getId(), item);
					} else {
						CartoonHelper.openTiaomanDetail(getActivity(),
								item.getId(), item);
					}
				}
			});
		}
		//这里是炼图神器
		if (ltAdapter == null) {
			ltAdapter = new LtGridAdapter(ltItems, getActivity(),
					R.layout.ltgridviewitem);
			ltGridView.setAdapter(ltAdapter);

			ltGridView.setOnItemClickListener(new GridImageTxtView.OnItemClickListener() {
				@Override
				public void onItemClick(View parent, int pos, long id) {
					eventParams.clear();
					int targetPos = pos+1;
					String eventDesc = "漫画首页_运营位_3_位置_"+targetPos;
					eventParams.put("漫画首页_运营位_3",eventDesc );
					// The lt grid reports event 109 as slot 3.
					statEvent("event_homepage_cartoon_operate_3_pv","event_homepage_cartoon_operate_3_uv", 
							109,targetPos,eventParams);
					statOperateTotal(3,ltTitleLabel.getText().toString());
					CartoonBookDetailInfo item = ltItems.get(pos);
				
					if (item.getView_type() == 0) {
						CartoonHelper.openBookDetail(getActivity(),
								item.getId(), item);
					} else {
						CartoonHelper.openTiaomanDetail(getActivity(),
								item.getId(), item);
					}
				}
			});
		}
		//这里是分区01
		if (section01Adapter == null) {
			section01Adapter = new LtGridAdapter(section01Items, getActivity(),
					R.layout.ltgridviewitem);
			section01GridView.setAdapter(section01Adapter);

			section01GridView.setOnItemClickListener(new GridImageTxtView.OnItemClickListener() {
				@Override
				public void onItemClick(View parent, int pos, long id) {
					eventParams.clear();
					int targetPos = pos+1;
					String eventDesc = "漫画首页_运营位_4_位置_"+targetPos;
					eventParams.put("漫画首页_运营位_4",eventDesc );
					// Section 01 reports event 110 as slot 4.
					statEvent("event_homepage_cartoon_operate_4_pv","event_homepage_cartoon_operate_4_uv", 
							110,targetPos,eventParams);
					statOperateTotal(4,section01TitleLabel.getText().toString());
					CartoonBookDetailInfo item = section01Items.get(pos);

					if (item.getView_type() == 0) {
						CartoonHelper.openBookDetail(getActivity(),
								item.getId(), item);
					} else {
						CartoonHelper.openTiaomanDetail(getActivity(),
								item.getId(), item);
					}
				}
			});
		}
		//这里是分区02
		if (section02Adapter == null) {
			section02Adapter = new LtGridAdapter(section02Items, getActivity(),
					R.layout.ltgridviewitem);
			section02GridView.setAdapter(section02Adapter);

			section02GridView.setOnItemClickListener(new GridImageTxtView.OnItemClickListener() {
				@Override
				public void onItemClick(View parent, int pos, long id) {
					// Section 02 clicks open the book without recording any statistic.
					CartoonBookDetailInfo item = section02Items.get(pos);

					if (item.getView_type() == 0) {
						CartoonHelper.openBookDetail(getActivity(),
								item.getId(), item);
					} else {
						CartoonHelper.openTiaomanDetail(getActivity(),
								item.getId(), item);
					}
				}
			});
		}
		//这里是分区03:统计点击事件
		if (section03Adapter == null) {
			section03Adapter = new LtGridAdapter(section03Items, getActivity(),
					R.layout.ltgridviewitem);
			section03GridView.setAdapter(section03Adapter);

			section03GridView.setOnItemClickListener(new GridImageTxtView.OnItemClickListener() {
				@Override
				public void onItemClick(View parent, int pos, long id) {
					eventParams.clear();
					int targetPos = pos+1;
					String eventDesc = "漫画首页_运营位_6_位置_"+targetPos;
					eventParams.put("漫画首页_运营位_6",eventDesc );
					// Section 03 reports event 112 as slot 6.
					statEvent("event_homepage_cartoon_operate_6_pv","event_homepage_cartoon_operate_6_uv", 
							112,targetPos,eventParams);
					statOperateTotal(6,section03TitleLabel.getText().toString());
					CartoonBookDetailInfo item = section03Items.get(pos);
					if (item.getView_type() == 0) {
						CartoonHelper.openBookDetail(getActivity(),
								item.getId(), item);
					} else {
						CartoonHelper.openTiaomanDetail(getActivity(),
								item.getId(), item);
					}
				}
			});
		}
		//这里是分区04，统计点击事件
		if (section04Adapter == null) {
			section04Adapter = new LtGridAdapter(section04Items, getActivity(),
					R.layout.ltgridviewitem);
			section04GridView.setAdapter(section04Adapter);

			section04GridView.setOnItemClickListener(new GridImageTxtView.OnItemClickListener() {
				@Override
				public void onItemClick(View parent, int pos, long id) {
					eventParams.clear();
					int targetPos = pos+1;
					String eventDesc = "漫画首页_运营位_7_位置_"+targetPos;
					eventParams.put("漫画首页_运营位_7",eventDesc );
					// Section 04 reports event 113 as slot 7.
					statEvent("event_homepage_cartoon_operate_7_pv","event_homepage_cartoon_operate_7_uv",
							113,targetPos,eventParams);
					statOperateTotal(7,section04TitleLabel.getText().toString());
					CartoonBookDetailInfo item = section04Items.get(pos);

					if (item.getView_type() == 0) {
						CartoonHelper.openBookDetail(getActivity(),
								item.getId(), item);
					} else {
						CartoonHelper.openTiaomanDetail(getActivity(),
								item.getId(), item);
					}
				}
			});
		}
		//这里是分区05，统计点击事件
		if (section05Adapter == null) {
			section05Adapter = new LtGridAdapter(section05Items, getActivity(),
					R.layout.ltgridviewitem);
			section05GridView.setAdapter(section05Adapter);

			section05GridView.setOnItemClickListener(new GridImageTxtView.OnItemClickListener() {
				@Override
				public void onItemClick(View parent, int pos, long id) {
					eventParams.clear();
					int targetPos = pos+1;
					String eventDesc = "漫画首页_运营位_5_位置_"+targetPos;
					eventParams.put("漫画首页_运营位_5",eventDesc );
					// Section 05 reports event 111 as slot 5.
					statEvent("event_homepage_cartoon_operate_5_pv","event_homepage_cartoon_operate_5_uv", 
							111,targetPos,eventParams);
					statOperateTotal(5,section05TitleLabel.getText().toString());
					CartoonBookDetailInfo item = section05Items.get(pos);
	 
					if (item.getView_type() == 0) {
						CartoonHelper.openBookDetail(getActivity(),
								item.getId(), item);
					} else {
						CartoonHelper.openTiaomanDetail(getActivity(),
								item.getId(), item);
					}
				}
			});
		}

		// Tapping the no-network view re-runs refreshView, which re-reads the cache and swaps the
		// visible layout.
		noNetLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshView(true);
			}
		});
	}

	/**
	 * 统计-运营位-更多
	 * @param targetId 埋点的事件ID
	 * @param position 运营位位置
	 */
	private void statOperateMore(int targetId,int position) {
		//-----------事件埋点--------1-更多开始--------
		eventParams.clear();
		// Position 3 gives the text "漫画首页_运营位3_更多", stored under one fixed key after the map is
		// cleared.
		String content = "漫画首页_运营位"+position+"_更多";
		eventParams.put("漫画首页_运营位_更多", content);
		// One call reports both the PV and the UV event names with the given id and position.
		EventTracker.trackEventPair(getActivity(), eventParams,
				"event_homepage_cartoon_operate_moer_pv",
				"event_homepage_cartoon_operate_moer_uv", targetId,position);
		//-----------事件埋点--------1-更多结束--------
	}
	
	/**
	 * 埋点统计算法
	 * 1）PV：针对“运营位”位置，总共埋入7个PV统计点
	 * 2）UV：针对“运营位”位置，总共埋入7个UV统计点
	 *  <br>1、运营位-01-精彩内容（PV、UV）
    *   <br>2、运营位-02-新书推荐（PV、UV）
    *   <br>3、运营位-03-炼图神器（PV、UV）
    *   <br>4、运营位-04-XXXX_1（PV、UV）
    *   <br>5、运营位-05-XXXX_1（PV、UV）
    *   <br>6、运营位-06-XXXX_1（PV、UV）
    *   <br>7、运营位-07-XXXX_1（PV、UV）
	 * 3）事件参数：position_事件名称
	 * @param position 运营位置:1-精彩内容；2-新书推荐;3-炼图神器
	 * @param operateName 传名字
	 */
	private void statOperateTotal(int position,String operateName) {
		eventParams.clear();
		// Position 2 with title "新书" gives "漫画首页_运营位2_新书"; the caller passes the title label's
		// current text.
		String content = "漫画首页_运营位"+position+"_"+operateName;
		eventParams.put("漫画首页_运营位_总计", content);
		// Every grid click shares event id 115 for this total; the position tells the slots apart.
		EventTracker.trackEventPair(getActivity(), eventParams,
				"event_homepage_cartoon_operate_total_pv",
				"event_homepage_cartoon_operate_total_uv", 115,position);
	}
	
	//7、运营位-07-XXXX_1（PV、UV）
	//6、运营位-06-XXXX_1（PV、UV）
	//5、运营位-05-XXXX_1（PV、UV）
	//4、运营位-04-XXXX_1（PV、UV）
	//3、运营位-03-炼图神器（PV、UV）
	//2、运营位-02-新书推荐（PV、UV）
	//1、运营位-01-精彩内容（PV、UV）
	private void statEvent(String PV_IDENTIFY, String UV_IDENTIFY ,int id,int position,HashMap<String, String> eventParams) {
		//-----------事件埋点-------1-开始-----------
		EventTracker.trackEventPair(getActivity(), eventParams, PV_IDENTIFY, UV_IDENTIFY, id,position);
		//-----------事件埋点-------1-结束-----------
	}

	/**
	 * The list screen receives more_type and titleName as extras.
	 */
	protected void openMoreActivity(int type, String titleName) {
		Intent more = new Intent(getActivity(), RecommendMoreActivity.class);
		more.putExtra("more_type", type);
		more.putExtra("titleName", titleName);
		AppUtils.openActivity(getActivity(), RecommendMoreActivity.class, more);
	}

	/**
	 * Same extras as openMoreActivity, but the target is MoreWeekPopualarActivity.
	 */
	protected void openWeekPopularMore(int type, String titleName) {
		Intent more = new Intent(getActivity(), MoreWeekPopualarActivity.class);
		more.putExtra("more_type", type);
		more.putExtra("titleName", titleName);
		AppUtils.openActivity(getActivity(), MoreWeekPopualarActivity.class,
				more);
	}

	// 打开热门专题
	protected void openHomeItem(int type) {
		// The slot number doubles as the lookup key into homeConfigItems and, for topics, as the
		// topic_title extra.
		BannerItem item = findHomeItemByType(type);
		if (item != null) {
			// A click counter is bumped only when both book and channel ids are non-zero.
			if (item.getBookId() != 0 && item.getChannelId() != 0) {
				bumpCounter(item.getBookId(), item.getChannelId(), item.getChapterId());
			}
			// A topic takes precedence; otherwise kind 3 opens a card detail and kind 1 a web
			// page, and any other kind opens nothing.
			if (item.isTopic()) {
				Intent topicIntent = new Intent(getActivity(),
						TopicInfoActivity.class);
				topicIntent.putExtra("topic_title", type);
				topicIntent.putExtra("topic_title_name", item.getTitle());
				AppUtils.openActivity(getActivity(), TopicInfoActivity.class,
						topicIntent);
			} else if (item.getKind() == 3) {
				Intent topicIntent = new Intent(getActivity(),
						CardDetailActivity.class);
				// target must be a decimal integer string here; Integer.valueOf throws
				// NumberFormatException otherwise.
				topicIntent.putExtra("work_id", Integer.valueOf(item.getTarget()));
				topicIntent.putExtra("show_circle", true);
				AppUtils.openActivity(getActivity(), CardDetailActivity.class, topicIntent);
			} else if (item.getKind() == 1) { // 打开网页
				Intent webIntent = new Intent(getActivity(),
						AdvertiseWebActivity.class);
				webIntent.putExtra("url", item.getTarget());
				AppUtils.openActivity(getActivity(), AdvertiseWebActivity.class,
						webIntent);
			}
		}
	}

	/**
	 * Scans the whole list and keeps overwriting, so with duplicate slots the last match wins;
	 * returns null when no item has the slot.
	 */
	protected BannerItem findHomeItemByType(int type) {
		BannerItem item = null;
		for (int i = 0; i < homeConfigItems.size(); i++) {
			item = (type == homeConfigItems.get(i).getSlot()) ? homeConfigItems.get(i)
					: item;
		}
		return item;
	}

	/**
	 * Read-increment-write on the click counter, exposure type 2; a stored 4 becomes 5.
	 */
	private void bumpCounter(int bookId, int channelId, int chapId) {
		int exposure_type = 2;
		int count = appContext.getApiClient().getExposure(channelId, bookId, chapId, exposure_type);
		count++;
		appContext.getApiClient().setExposure(channelId, bookId, chapId, count, exposure_type);
	}

	/**
	 * Only a change to connected acts: it shows the content layout and, if the views exist, forces
	 * a reload. Losing the network changes nothing here.
	 */
	@Override
	public void onNetworkChanged() {

		if (AppUtils.getAppContext(getActivity()).isNetworkConnected()) {
			toggleNetLayout(false);
			// scrollView is null until initViews runs, so a broadcast arriving earlier does not
			// load into missing adapters.
			if (scrollView != null) {
				loadRecommendData(true);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	/**
	 * Tracks the visibility hint; banner page changes and reportVisibleItems count exposures only
	 * while it is true.
	 */
	private boolean userVisible = false;
	
	/**
	 * Called by the pager on each visibility change; reportVisibleItems acts only when the new
	 * value is true.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			userVisible = true;
		} else {
			userVisible = false;
		}
		this.reportVisibleItems();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and removed only in onDestroy; onNetworkChanged is the callback it receives.
		NetBroadcastReceiver.getListeners().add(this);
		setPageName("FragmentRecommend");
		// getActivity() is used directly, so the fragment must already be attached when onCreate
		// runs.
		downloadManager = (DownloadManager) getActivity()
				.getSystemService(Context.DOWNLOAD_SERVICE);

		appContext = AppUtils.getAppContext(getActivity());
		sharedPreferences = AppConstants.getSharedPreferences(getActivity());
		// adId stays 0 when the preferences object is null.
		if (sharedPreferences != null) {
			adId = sharedPreferences.getInt("ad_id", 0);
		}

	}
	
	
	/**
	 * Removes the network listener registered in onCreate so a destroyed fragment stops getting
	 * callbacks.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		NetBroadcastReceiver.getListeners().remove(this);
	}



	/**
	 * Views are built before cached data is shown and before network loads start, because both
	 * write into the adapters made in initViews.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initViews();// 如果cacheavailable 优先用cache处理
		refreshView(true);
		loadRecommendData(true);
		// The application context is cast to AppContext here.
		onAppContextReady((AppContext) getActivity().getApplicationContext());
	}

	/**
	 * Only inflates the outer layout and keeps its two switchable children; the scrolled content
	 * is built later in initViews.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragmentrecommend, container,false);
		recommendLayout = view.findViewById(R.id.recommend_layout_id);
		noNetLayout = view.findViewById(R.id.no_net_layout);

		return view;
	}

	/**
	 * Title labels are looked up once per inflation; the config callback and click handlers read
	 * these fields.
	 */
	private void bindTitleViews(View root) {
		edTitleLabel = (TextView) root.findViewById(R.id.edTitleName);
		newBookTitleLabel = (TextView) root.findViewById(R.id.newbookTitleName);
		ltTitleLabel = (TextView) root.findViewById(R.id.ltTitleName);

		section01TitleLabel = (TextView) root.findViewById(R.id.section01TitleName);
		section05TitleLabel = (TextView) root.findViewById(R.id.section05TitleName);
		section02TitleLabel = (TextView) root.findViewById(R.id.section02TitleName);
		section03TitleLabel = (TextView) root.findViewById(R.id.section03TitleName);
		section04TitleLabel = (TextView) root.findViewById(R.id.section04TitleName);

		hotTopicTitle = (TextView) root.findViewById(R.id.tv_hotTop_title);
		hotTopicTitleEx = (TextView) root.findViewById(R.id.tv_hotTop_title_ex);
		topicTitle = (TextView) root.findViewById(R.id.tv_Topic_title);
		topicTitleEx = (TextView) root.findViewById(R.id.tv_Topic_title_ex);
	}

	/**
	 * Loads cached data, then shows the content layout whenever scrollView exists and the
	 * no-network view otherwise.
	 */
	private void refreshView(boolean forceOnline) {

		// loadHomeData returns true on every path, so this branch always shows the content layout.
		if (loadHomeData()) {
			toggleNetLayout(false);
		}
		if (scrollView != null) {
			toggleNetLayout(false);
		} else {
			toggleNetLayout(true);
		}

	}

	/**
	 * Prints the parent fragment's visibility and the visibility flag to standard output.
	 */
	@Override
	public void onResume() {
		super.onResume();
		android.support.v4.app.Fragment parent = this.getParentFragment();
		if (parent != null) {
			System.out.println("--1-"+parent.isVisible());
		}
		System.out.println("--2-"+userVisible);
	}
	
	// 加载缓存数据
	public boolean loadHomeData() {
		// Reads each cache entry by key, parses it and replaces the matching list; a JSON error in
		// one block is printed and the next block still runs.
		AppContext appContext = AppUtils.getAppContext(getActivity());

		// 加载banner缓存数据
		if (bannerDataManager == null) {
			// Created here when refreshView runs before loadRecommendData, the order
			// onActivityCreated uses.
			bannerDataManager = new WorkListLoader(getContext(), 0);
		}
		// The cached banner list goes to the holder; bannerItems is not set here.
		bannerDataManager.loadCache(new WorkListLoader.ListCallback() {
			@Override
			public void onLoaded(List<BannerItem> items, int bannerCount) {
				bannerHelper.bind(items, bannerCount);
			}
		});
		
		// Cache key 2 holds the featured list, nested as data.data; readCache's result is used
		// with isEmpty, so it is expected to be non-null.
		String edData = ApiCache.readCache(appContext.getApiClient(), 2);
		// res records whether a cache entry existed; later blocks overwrite it and the method
		// returns true regardless.
		boolean res = !edData.isEmpty();
		if (!edData.isEmpty()) {
			try {
				JSONObject item = (new JSONObject(edData)).getJSONObject("data");
				if (item.has("data")) {
					JSONArray items = item.getJSONArray("data");
					List<CartoonBookDetailInfo> ltItems = new ArrayList<CartoonBookDetailInfo>();
					int size = items.length();
					// At most 4 cached featured items: an array of 10 yields indexes 0 to 3.
					for (int i = 0; i < size && i < 4; i++) {
						JSONObject jsonItem = items.getJSONObject(i);
						CartoonBookDetailInfo info = new CartoonBookDetailInfo();
						CartoonBookDetailInfo.parseJson(info, jsonItem);
						ltItems.add(info);
					}
					edItems.clear();
					edItems.addAll(ltItems);
					// edAdapter must already exist, which holds only after initViews.
					edAdapter.notifyDataSetChanged();
				}
			
				
			} catch (JSONException e) {
				e.printStackTrace();
				res = false;
			}
		}

		// Cache key 14 holds the weekly list with data at the top level, not nested, and no item
		// limit.
		String weekData = ApiCache.readCache(appContext.getApiClient(), 14);
		if (!weekData.isEmpty()) {
			try {
				JSONObject item = new JSONObject(weekData);
				if (item.has("data")) {
					JSONArray items = item.getJSONArray("data");
					List<CartoonBookDetailInfo> ltItems = new ArrayList<CartoonBookDetailInfo>();
					int size = items.length();
					for (int i = 0; i < size ; i++) {
						JSONObject jsonItem = items.getJSONObject(i);
						CartoonBookDetailInfo info = new CartoonBookDetailInfo();
						CartoonBookDetailInfo.parseJson(info, jsonItem);
						ltItems.add(info);
					}
					weekPopularItems.clear();
					weekPopularItems.addAll(ltItems);
					weekPopularAdapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Cache key 3 feeds the new-book grid, limited to 6 items.
		String newData = ApiCache.readCache(appContext.getApiClient(), 3);
		res = !newData.isEmpty();
		if (!newData.isEmpty()) {
			try {
				JSONObject item = (new JSONObject(newData)).getJSONObject("data");
				if (item.has("data")) {
					JSONArray items = item.getJSONArray("data");
					List<CartoonBookDetailInfo> ltItems = new ArrayList<CartoonBookDetailInfo>();
					int size = items.length();
					// Six items at most: with 4 cached items the loop stops at 4.
					for (int i = 0; i < size && i < 6; i++) {
						JSONObject jsonItem = items.getJSONObject(i);
						CartoonBookDetailInfo info = new CartoonBookDetailInfo();
						CartoonBookDetailInfo.parseJson(info, jsonItem);
						ltItems.add(info);
					}
					newBookItems.clear();
					newBookItems.addAll(ltItems);
					newBookAdapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				res = false;
			}
		}

		// Key 3 is read again and parsed the same way into the lt grid; this.ltItems is needed
		// because the local list shadows the field.
		String ltData = ApiCache.readCache(appContext.getApiClient(), 3);
		res = !ltData.isEmpty();
		if (!ltData.isEmpty()) {
			try {
				JSONObject item = (new JSONObject(ltData)).getJSONObject("data");
				if (item.has("data")) {
					JSONArray items = item.getJSONArray("data");
					List<CartoonBookDetailInfo> ltItems = new ArrayList<CartoonBookDetailInfo>();
					int size = items.length();
					for (int i = 0; i < size && i < 6; i++) {
						JSONObject jsonItem = items.getJSONObject(i);
						CartoonBookDetailInfo info = new CartoonBookDetailInfo();
						CartoonBookDetailInfo.parseJson(info, jsonItem);
						ltItems.add(info);
					}
					this.ltItems.clear();
					this.ltItems.addAll(ltItems);
					ltAdapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				res = false;
			}
		}

		// Cache key 9 feeds section 01; an array with no items hides the section instead of
		// clearing it.
		String edSection01Data = ApiCache.readCache(appContext.getApiClient(), 9);
		if (!edSection01Data.isEmpty()) {
			try {
				JSONObject item = (new JSONObject(edSection01Data)).getJSONObject("data");
				if (item.has("data")) {
					JSONArray items = item.getJSONArray("data");
					List<CartoonBookDetailInfo> ltItems = new ArrayList<CartoonBookDetailInfo>();
					int size = items.length();
					for (int i = 0; i < size && i < 6; i++) {
						JSONObject jsonItem = items.getJSONObject(i);
						CartoonBookDetailInfo info = new CartoonBookDetailInfo();
						CartoonBookDetailInfo.parseJson(info, jsonItem);
						ltItems.add(info);
					}
					// ltItems is never null at this point, so only the size test decides
					// visibility.
					if (ltItems == null || ltItems.size() == 0) {
						section01Parent.setVisibility(View.GONE);
					} else {
						section01Parent.setVisibility(View.VISIBLE);
						section01Items.clear();
						section01Items.addAll(ltItems);
						section01Adapter.notifyDataSetChanged();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				res = false;
			}
		}

		// Cache key 11 feeds section 03, at most 6 items.
		String edSection03Data = ApiCache.readCache(appContext.getApiClient(), 11);
		if (!edSection03Data.isEmpty()) {
			try {
				JSONObject item = (new JSONObject(edSection03Data)).getJSONObject("data");
				if (item.has("data")) {
					JSONArray items = item.getJSONArray("data");
					List<CartoonBookDetailInfo> ltItems = new ArrayList<CartoonBookDetailInfo>();
					int size = items.length();
					for (int i = 0; i < size && i < 6; i++) {
						JSONObject jsonItem = items.getJSONObject(i);
						CartoonBookDetailInfo info = new CartoonBookDetailInfo();
						CartoonBookDetailInfo.parseJson(info, jsonItem);
						ltItems.add(info);
					}
					if (ltItems == null || ltItems.size() == 0) {
						section03Parent.setVisibility(View.GONE);
					} else {
						section03Parent.setVisibility(View.VISIBLE);
						section03Items.clear();
						section03Items.addAll(ltItems);
						section03Adapter.notifyDataSetChanged();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Cache key 15 feeds section 04.
		String edSection04Data = ApiCache.readCache(appContext.getApiClient(), 15);
		if (!edSection04Data.isEmpty()) {
			try {
				JSONObject item = (new JSONObject(edSection04Data)).getJSONObject("data");
				if (item.has("data")) {
					JSONArray items = item.getJSONArray("data");
					List<CartoonBookDetailInfo> ltItems = new ArrayList<CartoonBookDetailInfo>();
					int size = items.length();
					for (int i = 0; i < size && i < 6; i++) {
						JSONObject jsonItem = items.getJSONObject(i);
						CartoonBookDetailInfo info = new CartoonBookDetailInfo();
						CartoonBookDetailInfo.parseJson(info, jsonItem);
						ltItems.add(info);
					}
					if (ltItems == null || ltItems.size() == 0) {
						section04Parent.setVisibility(View.GONE);
					} else {
						section04Parent.setVisibility(View.VISIBLE);
						section04Items.clear();
						section04Items.addAll(ltItems);
						section04Adapter.notifyDataSetChanged();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Cache key 16 feeds section 05.
		String edSection05Data = ApiCache.readCache(appContext.getApiClient(), 16);
		if (!edSection05Data.isEmpty()) {
			try {
				JSONObject item = (new JSONObject(edSection05Data)).getJSONObject("data");
				if (item.has("data")) {
					JSONArray items = item.getJSONArray("data");
					List<CartoonBookDetailInfo> ltItems = new ArrayList<CartoonBookDetailInfo>();
					int size = items.length();
					for (int i = 0; i < size && i < 6; i++) {
						JSONObject jsonItem = items.getJSONObject(i);
						CartoonBookDetailInfo info = new CartoonBookDetailInfo();
						CartoonBookDetailInfo.parseJson(info, jsonItem);
						ltItems.add(info);
					}
					if (ltItems == null || ltItems.size() == 0) {
						section05Parent.setVisibility(View.GONE);
					} else {
						section05Parent.setVisibility(View.VISIBLE);
						section05Items.clear();
						section05Items.addAll(ltItems);
						section05Adapter.notifyDataSetChanged();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Cache key 13 holds the slot config with data at the top level; every entry is parsed
		// into a BannerItem, then the topic views are redrawn.
		String configData = ApiCache.readCache(appContext.getApiClient(), 13);
		if (!configData.isEmpty()) {
			try {
				JSONObject item = new JSONObject(configData);
				if (item.has("data")) {
					JSONArray items = item.getJSONArray("data");
					List<BannerItem> configItems = new ArrayList<BannerItem>();
					int size = items.length();
					for (int i = 0; i < size; i++) {
						JSONObject jsonItem = items.getJSONObject(i);
						BannerItem ltItem = new BannerItem();
						ltItem.parseFrom(jsonItem);
						configItems.add(ltItem);
					}
					homeConfigItems.clear();
					homeConfigItems.addAll(configItems);
					updateHomeTopics();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Reached on every path, including when every cache entry is empty.
		return true;
	}

	// 加载推荐页内容
	protected void loadRecommendData(boolean force) {
		// Without an app context or network the method only stops the spinner, clears loading and
		// returns, so no request starts.
		AppContext context = AppUtils.getAppContext(getActivity());
		if (context == null) {
			loading = false;
			if (refreshLayout != null) {
				refreshLayout.setRefreshing(false);
			}
			return;
		}
		if (!context.isNetworkConnected()) {
			if (refreshLayout != null) {
				refreshLayout.setRefreshing(false);
			}
			loading = false;
			return;
		}

		// A load already in flight makes a new call return at once; the flag is cleared again only
		// by the featured-content callbacks.
		if (loading) {
			if (refreshLayout != null) {
				refreshLayout.setRefreshing(false);
			}
			return;
		}

		// Set before any request starts. The early returns above clear it, and of the callbacks
		// below the featured-content handlers clear it.
		loading = true;

		// 加载banner数据
		if (bannerDataManager == null) {
			bannerDataManager = new WorkListLoader(getContext(), 0);
		}

		// Errors are ignored, so the banner keeps whatever the cache bound.
		bannerDataManager.loadRemote(new WorkListLoader.LoadListener() {
			@Override
			public void onLoaded(List<BannerItem> items, int bannerCount) {
				bannerHelper.bind(items, bannerCount);
				// Kept for reportBannerStat, as the banner shows them; the cache path does not set it.
				bannerItems = bannerHelper.getWorks();
			}

			@Override
			public void onError() {
			}
		});

		// 02：加载导航配置接口
		HomeConfigLoader homeConfigLoader = new HomeConfigLoader(context, context.getUserId());
		// Only onResult acts; the error and finish callbacks do nothing, so a failure leaves the
		// titles unchanged.
		homeConfigLoader.setCallback(new RequestTask.ResultCallback2() {
			@SuppressWarnings("unchecked")
			@Override
			public void onResult(Object result,
					Map<String, Object> params, Map<String, File> files) {
				// homeItems is static, so this result is visible to every instance and replaced on
				// each load.
				homeItems = (ArrayList<OptionItem>) result;

				for (OptionItem option : homeItems) {
					// Type codes map to title labels: 1 featured, 20 new books, 18 lt,
					// 21/22/23/27/28 sections 01 to 05; other types are skipped.
					switch (option.getType()) {
					case 1:
						edTitleLabel.setText(option.getName());
						break;
					case 20:
						newBookTitleLabel.setText(option.getName());
						break;
					case 18:
						ltTitleLabel.setText(option.getName());
						break;
					case 21:
						section01TitleLabel.setText(option.getName());
						break;
					case 22:
						section02TitleLabel.setText(option.getName());
						break;
					case 23:
						section03TitleLabel.setText(option.getName());
						break;
					case 27:
						section04TitleLabel.setText(option.getName());
						break;
					case 28:
						section05TitleLabel.setText(option.getName());
						break;
					default:
						break;
					}
				}
			}

			@Override
			public void onResponse(RequestError error,
					Map<String, Object> params, Map<String, File> files) {
			}

			@Override
			public void onError(ApiException ex,
					Map<String, Object> params, Map<String, File> files) {
			}

			@Override
			public void onFinished() {
				
			}

		});
		homeConfigLoader.start();

		// 章节：获取精彩内容数据
		final int userId = context.getUserId();
		// The featured loader requests type 1 with argument 6; its result replaces edItems whole,
		// without the cap of 4 the cache path applies.
		CartoonListLoader cartoonListLoader = new CartoonListLoader(context,
				userId, 1, 6, new CartoonListLoader.LoadCallback() {

					@Override
					public void onLoaded(List<CartoonBookDetailInfo> items, int total,
							int page) {
						edItems.clear();
						edItems.addAll(items);
						edAdapter.notifyDataSetChanged();
						// Clearing loading here lets the next refresh start even while the other
						// loaders may still be running.
						loading = false;
					}

					// Failure also clears the flag, so one failed request does not block later
					// refreshes.
					public void onError() {
						loading = false;
					}
				});
		cartoonListLoader.start();
		
		// 一周人气
		new BookListLoader(context,0,0,0,true,new BookListLoader.PopularListener() {
            @Override
            public void onLoaded(List<CartoonBookDetailInfo> items, int total, int page, int limit,int type,boolean fromCache) {
            	// Items are copied one by one into the existing list; the adapter is notified once
            	// after the loop.
            	weekPopularItems.clear();
                for (int i = 0; i < items.size(); i++) {
                	weekPopularItems.add(items.get(i));
                }
                weekPopularAdapter.notifyDataSetChanged();
            }

			@Override
			public void onProgress(Message msg, int total, int loadOffset,int limit, boolean fromCache) {
				
			}

			@Override
			public void onFailure(Message msg, int total, int loadOffset,int limit, boolean fromCache) {
				
			}
        },true,userId).start();
		


		// 新书：新书推荐
		cartoonListLoader = new CartoonListLoader(context, userId, 20, 9,
				new CartoonListLoader.LoadCallback() {

					@Override
					public void onLoaded(List<CartoonBookDetailInfo> items, int total,
							int page) {
						// New books use loader type 20 with argument 9; errors leave the current
						// list shown.
						newBookItems.clear();
						newBookItems.addAll(items);
						newBookAdapter.notifyDataSetChanged();
					}

					public void onError() {
					}
				});
		cartoonListLoader.start();

		// 炼图
		cartoonListLoader = new CartoonListLoader(context, userId, 18, 9,
				new CartoonListLoader.LoadCallback() {

					@Override
					public void onLoaded(List<CartoonBookDetailInfo> items, int total,
							int page) {
						// Loader type 18 fills the lt grid.
						ltItems.clear();
						ltItems.addAll(items);
						ltAdapter.notifyDataSetChanged();
					}

					public void onError() {
					}
				});
		cartoonListLoader.start();

		// 分区01章节
		cartoonListLoader = new CartoonListLoader(context, userId, 21, 9,
				new CartoonListLoader.LoadCallback() {

					@Override
					public void onLoaded(List<CartoonBookDetailInfo> items, int total,
							int page) {
						// A null or empty result hides section 01 and leaves its previous items in
						// place.
						if (items == null || items.size() == 0) {
							section01Parent.setVisibility(View.GONE);
						} else {
							section01Parent.setVisibility(View.VISIBLE);
							section01Items.clear();
							section01Items.addAll(items);
							section01Adapter.notifyDataSetChanged();
						}
					}

					public void onError() {
					}
				});
		cartoonListLoader.start();

		// 分区03
		cartoonListLoader = new CartoonListLoader(context, userId, 23, 9,
				new CartoonListLoader.LoadCallback() {

					@Override
					public void onLoaded(List<CartoonBookDetailInfo> items, int total,
							int page) {
						if (items == null || items.size() == 0) {
							section03Parent.setVisibility(View.GONE);
						} else {
							section03Parent.setVisibility(View.VISIBLE);
							section03Items.clear();
							section03Items.addAll(items);
							section03Adapter.notifyDataSetChanged();
						}
					}

					public void onError() {
					}
				});
		cartoonListLoader.start();

		// 分区04章节
		cartoonListLoader = new CartoonListLoader(context, userId, 27, 9,
				new CartoonListLoader.LoadCallback() {

					@Override
					public void onLoaded(List<CartoonBookDetailInfo> items, int total,
							int page) {
						if (items == null || items.size() == 0) {
							section04Parent.setVisibility(View.GONE);
						} else {
							section04Parent.setVisibility(View.VISIBLE);
							section04Items.clear();
							section04Items.addAll(items);
							section04Adapter.notifyDataSetChanged();
						}
					}

					public void onError() {
					}
				});
		// Error display is turned off only for the section 04 and section 05 loaders.
		cartoonListLoader.setShowError(false);
		cartoonListLoader.start();

		// 分区05章节
		cartoonListLoader = new CartoonListLoader(context, userId, 28, 9,
				new CartoonListLoader.LoadCallback() {

					@Override
					public void onLoaded(List<CartoonBookDetailInfo> items, int total,
							int page) {
						if (items == null || items.size() == 0) {
							section05Parent.setVisibility(View.GONE);
						} else {
							section05Parent.setVisibility(View.VISIBLE);
							section05Items.clear();
							section05Items.addAll(items);
							section05Adapter.notifyDataSetChanged();
						}
					}

					public void onError() {
					}
				});
		cartoonListLoader.setShowError(false);
		cartoonListLoader.start();

		// 加载在其它专区配置的7个Banner图片
		BannerListTask homeConfigTask = new BannerListTask(context, 0,
				3, new BannerListTask.BannerListTaskCallback() {
					@Override
					public void onLoaded(List<BannerItem> items, int bannerCount) {
						// The slot config from the network replaces the cached one whole and is
						// redrawn at once.
						homeConfigItems.clear();
						homeConfigItems.addAll(items);
						updateHomeTopics();
					}

					@Override
					public void onError() {
					}
				});
		// Started with start2 rather than start, as the shown code calls it.
		homeConfigTask.start2();
	}

	private void onAppContextReady(AppContext context) {
	}

	/**
	 * If the stored info for status has the same id and op_time as lastCached, the image is
	 * downloaded again only when its local file is missing; otherwise a lastCached with a
	 * non-empty thumb replaces the stored entry and is downloaded.
	 */
	protected void cacheSplashImage(SplashImgInfo lastCached, int status) {
		AppContext context = (AppContext) getActivity().getApplicationContext();
		SplashImgInfo target = context.getApiClient().getSplashInfo(status);
		if (target != null && lastCached.id == target.id
				&& lastCached.op_time == target.op_time) {
			if (!FileUtils.fileExists(target.local_url)) {
				downloadSplash(target, true);
			}
		} else if (lastCached != null && lastCached.thumb != null && !"".equals(lastCached.thumb)) {
			// The stored entry is deleted by its own id before lastCached is saved.
			if (target != null) {
				context.getApiClient().deleteSplashInfo(target.id);
			}
			context.getApiClient().saveSplashInfo(lastCached);
			downloadSplash(lastCached, false);
		}
	}

	/**
	 * exists is passed to the receiver so completion either updates the stored info or saves it
	 * anew.
	 */
	private void downloadSplash(SplashImgInfo imgInfo, boolean exists) {
		Uri uri = Uri.parse(imgInfo.thumb);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		request.setAllowedOverRoaming(true);
		// Named after the info id, so id 12 is saved as <splash dir>/12.jpg.
		String fileName = getSplashDir() + "/" + imgInfo.id + ".jpg";
		Uri dest = Uri.fromFile(new File(fileName));
		request.setDestinationUri(dest);
		long downloadId = downloadManager.enqueue(request);
		// local_url is set as soon as the download is queued, before the file exists.
		imgInfo.local_url = fileName;
		// Only the first download since the receiver was last unregistered gets a receiver; later
		// downloads are queued without one.
		if (!receiverRegistered) {
			registerDownloadReceiver(downloadId, imgInfo, exists);
		}
	}

	/**
	 * Creates the splash directory on first use and returns its absolute path.
	 */
	private String getSplashDir() {
		File dir = new File(AppConstants.SPLASH_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * Kept so onDestroyView can unregister it; receiverRegistered tells downloadSplash whether one
	 * is active.
	 */
	BroadcastReceiver downloadReceiver;
	boolean receiverRegistered = false;

	/**
	 * The receiver captures the download id, the info and the exists flag for the one download it
	 * watches.
	 */
	private void registerDownloadReceiver(long dId, final SplashImgInfo cached,
			final boolean exists) {
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		final long target = dId;
		downloadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// -1 is returned when the broadcast carries no download id extra.
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// Completion broadcasts for other downloads are ignored.
				if (downloadId == target) {
					AppContext appContext = (AppContext) getActivity().getApplicationContext();
					if (exists) {
						appContext.getApiClient().updateSplashInfo(cached);
					} else {
						appContext.getApiClient().saveSplashInfo(cached);
					}
				}
			}
		};
		// Registered on the activity, so it must be removed in onDestroyView while getActivity()
		// still returns that activity.
		getActivity().registerReceiver(downloadReceiver, filter);
		receiverRegistered = true;
	}

	/**
	 * Unregisters the splash receiver when one was created and clears the flag so a later download
	 * can register again.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (downloadReceiver != null) {
			getActivity().unregisterReceiver(downloadReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * Walks homeConfigItems in order; slots outside 2 to 8 are ignored, and for a repeated slot
	 * the later item's image and text stay.
	 */
	protected void updateHomeTopics() {
		// 热门专题（1）
		// 热门专题（2）
		// 专题（3）
		// 专题（4）
		// 专题（5）
		// 专题（6）
		// 专题（7）
		// 专题（8）
		for (int i = 0; i < homeConfigItems.size(); i++) {
			BannerItem item = homeConfigItems.get(i);
			// getImageUrl is parsed for every item before the slot switch, even for slots that are
			// ignored.
			Uri uri = Uri.parse(item.getImageUrl());
			switch (item.getSlot()) {
			case 2:
				// Slot 2 puts the title into the _ex label and the subtitle into the main label;
				// slot 5 below does the same for the second topic.
				hotTopicTitleEx.setText(item.getTitle());

				hotTopicTitle.setText(item.getSubtitle());
				hotTopicImage.setImageURI(uri);
				break;
			case 3:
				topic3Image.setImageURI(uri);
				break;
			case 4:
				topic4Image.setImageURI(uri);
				break;
			case 5:
				topicTitleEx.setText(item.getTitle());
				topicTitle.setText(item.getSubtitle());
				topic5Image.setImageURI(uri);
				break;
			case 6:
				topic6Image.setImageURI(uri);
				break;
			case 7:
				topic7Image.setImageURI(uri);
				break;
			case 8:
				topic8Image.setImageURI(uri);
				break;

			}
		}
	}
	
	/**
	 * Each view is changed only when it is not already in the target state.
	 */
	protected void toggleNetLayout(boolean disconnected) {
		if (disconnected) {
			if (recommendLayout.getVisibility() == View.VISIBLE) {
				recommendLayout.setVisibility(View.GONE);
			}
			if (noNetLayout.getVisibility() == View.GONE) {
				noNetLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (recommendLayout.getVisibility() == View.GONE) {
				recommendLayout.setVisibility(View.VISIBLE);
			}
			if (noNetLayout.getVisibility() == View.VISIBLE) {
				noNetLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Set only by the remote banner callback; null until then, so banner exposure reporting does
	 * nothing from cache alone.
	 */
	private List<BannerItem> bannerItems;
	/**
	 * Updated by the banner's page-select listener; used as an index into bannerItems.
	 */
	private int bannerPosition;
	
	/**
	 * Counts one exposure for the current banner item and one for each config item with book and
	 * channel ids, but only while visible.
	 */
	public void reportVisibleItems() {
		if (userVisible) {
			reportBannerStat();
			reportAllItemsStat();
		}
	}
	
	/**
	 * Uses exposure type 1, while clicks in bumpCounter use type 2; a banner item without book or
	 * channel id is skipped.
	 */
	private void reportBannerStat() {
		if (bannerItems != null) {
			// bannerPosition must be within bannerItems; the list and the banner pages come from
			// the same bind call.
			BannerItem item = bannerItems.get(bannerPosition);
			if (item.getBookId() != 0 && item.getChannelId() != 0) {
				int channelId = item.getChannelId();
				int bookId = item.getBookId();
				int chapId = item.getChapterId();
				int exposure_type = 1;
				int count = appContext.getApiClient().getExposure(channelId, bookId, chapId, exposure_type);
				count++;
				appContext.getApiClient().setExposure(channelId, bookId, chapId, count, exposure_type);
			}
		}
	}
	
	/**
	 * Every config item with non-zero book and channel ids gets one exposure per call, whether or
	 * not its slot is shown.
	 */
	private void reportAllItemsStat() {
		for (int i = 0; i < homeConfigItems.size(); i++) {
			BannerItem item = homeConfigItems.get(i);
			if (item.getBookId() != 0 && item.getChannelId() != 0) {
				int exposure_type = 1;
				int count = appContext.getApiClient().getExposure(item.getChannelId(), item.getBookId(), item.getChapterId(), exposure_type);
				count++;
				appContext.getApiClient().setExposure(item.getChannelId(), item.getBookId(), item.getChapterId(), count, exposure_type);
			}
		}
	}

	/**
	 * 统计：该位置的UV今天是否还未统计过
	 * @param position 位置
	 * @param clickedTime 点击时间
	 * @param type 事件ID
	 * @param title 标题
	 */
	private boolean shouldCountUv(int position, Long clickedTime,int type,String title) {
		// Not counted before if the stored time is 0; otherwise counted again only when the stored
		// time falls on a different day from clickedTime.
		Long visited = appContext.getApiClient().getVisitTime(position,type,title);
		return
				visited == 0 || !StringUtils.isSameDay(visited, clickedTime);
				 
    }
	
	
	/**
	 * Adds nothing beyond the superclass.
	 */
	@Override
    public void onPause() {
        super.onPause();
    }
}
