package cn.qualelor.cartoon.ui.cartoon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.GridRecommendAdapter;
import cn.qualelor.cartoon.adapter.HomeActivityAdapter;
import cn.qualelor.cartoon.adapter.HotWeeksAdapter;
import cn.qualelor.cartoon.adapter.RecommendListAdapter;
import cn.qualelor.cartoon.adapter.RisingAdapter;
import cn.qualelor.cartoon.bean.MainAdvertiseBead;
import cn.qualelor.cartoon.bean.SMInfos;
import cn.qualelor.cartoon.bean.SMShowInfos;
import cn.qualelor.cartoon.bean.ZpHotWeeksBead;
import cn.qualelor.cartoon.bean.ZpMainRecommenWorksBean;
import cn.qualelor.cartoon.bean.ZpMainRecommenWorksBean.MyAreaData;
import cn.qualelor.cartoon.bean.ZpMainRecommenWorksBean.MyLabel;
import cn.qualelor.cartoon.bean.ZpRisingBean;
import cn.qualelor.cartoon.listener.DataCallback;
import cn.qualelor.cartoon.listener.FlyListener;
import cn.qualelor.cartoon.callback.ListCallback;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.CacheManager;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.common.ExposureTracker;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.dialog.GenderHeadDialog;
import cn.qualelor.cartoon.event.StatsReporter;
import cn.qualelor.cartoon.presenter.CardFlyAnimator;
import cn.qualelor.cartoon.presenter.MainDataManager;
import cn.qualelor.cartoon.presenter.TipsPopupWindow;
import cn.qualelor.cartoon.ui.MainActivity;
import cn.qualelor.cartoon.ui.base.LazyFragment;
import cn.qualelor.cartoon.ui.novel.NovelHomePagerActivity;
import cn.qualelor.cartoon.ui.search.SearchContentActivity;
import cn.qualelor.cartoon.util.MainBannerHolder;
import cn.qualelor.cartoon.util2.ActivityClickHandler;
import cn.qualelor.cartoon.util2.BookNavigator;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.ScoreFormatter;
import cn.qualelor.cartoon.util2.SizeUtils;
import cn.qualelor.cartoon.widget.CustomScrollView;
import cn.qualelor.cartoon.widget.FlyBanner;
import cn.qualelor.cartoon.widget.MainSpaceItemDecoration;
import cn.qualelor.cartoon.widget.MainSpaceItemDecoration3;
import cn.qualelor.cartoon.widget.VpSwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 首页推荐页面
 */
public class ZpNewHomeFragment extends LazyFragment implements
                SwipeRefreshLayout.OnRefreshListener, View.OnClickListener ,View.OnTouchListener,FlyListener {
        /** 根View */
        private View rootView;
        /** 排行榜按钮 */
        private ImageView tiaomanIcon;
        /** ScrollView控件 */
        private CustomScrollView scrollView;
        /** 各栏目容器layout,无数据时隐藏 */
        private RelativeLayout containerLayout1;
        /**
         * Containers map to sections as follows: 1 fastest rising, 2 the type_var 1 area, 3 the
         * type_var 2 area, 4 weekly popularity, 5 new works, 6 the burning area, 7 overseas, 8
         * novel zone, 9 just updated. Each is hidden with setViewVisible(view, true) when its list
         * ends up empty after a load.
         */
        private RelativeLayout containerLayout2;
        private RelativeLayout containerLayout3;
        private RelativeLayout containerLayout4;
        private RelativeLayout containerLayout5;
        private RelativeLayout containerLayout6;
        private RelativeLayout containerLayout7;
        private RelativeLayout containerLayout8;
        private RelativeLayout containerLayout9;
        private RelativeLayout containerLayout12;

        /** 搜索按钮 */
        private ImageView searchIcon;
        /** 小说专区更多TextView */
        private TextView novelMoreText;
        /**切换性别动画layout控件 */
        private RelativeLayout animationLayout;
        /**男孩图片控件 */
        private SimpleDraweeView boyImage;
        /**女孩图片控件 */
        private SimpleDraweeView girlImage;
        /**男孩文字控件 */
        private TextView boyLabel;
        /**女孩文字控件 */
        private TextView girlLabel;
        /**BOY动画框图片控件 */
        private SimpleDraweeView boyCobView;
        /** 女孩动画框图片控件 */
        private SimpleDraweeView girlCobView;
        /** 切换性别按钮控件 */
        private ImageView sexChessImage;
        /** 标题控件 */
        private TextView sexChessTitle;

        // 一周人气
        /** 一周人气rlist集合控件 */
        private RecyclerView weekSentimentList;
        /** 一周人气适配器 */
        private HotWeeksAdapter hotWeeksAdapter;
        /** 推荐第2、3本的更新标签 */
        private TextView updateText2;
        /**
         * updateText2 and updateText3 show the ScoreFormatter text for the second and third
         * featured cards and are set to GONE when that text is empty; the first card uses
         * updateTag1 for the same purpose.
         */
        private TextView updateText3;
        // 上升最快
        /** 上升最快rlist集合控件 */
        private RecyclerView risingList;
        /** 上升最快适配器 */
        private RisingAdapter risingAdapter;
        /** 上升最快data */
        private List<ZpRisingBean> risingData = null;
        /** 专题轮播图 */
        private MainBannerHolder projectBanner;
        /** 男生 */
        private static final int boy = 1;

        /** 标签值,用于判断性别图标 */
        private int sex = boy;

        /** 栏目标题 */
        private TextView xinzuoText;
        /** 推荐第1本漫画名称 */
        private TextView name1;
        /** 推荐第1本标签 */
        private TextView labelText1;
        /** 推荐第2本漫画名称 */
        private TextView name2;
        /** 推荐第2本标签 */
        private TextView labelText2;
        /** 推荐第3本漫画名称 */
        private TextView name3;
        /** 推荐第3本标签 */
        private TextView labelText3;
        /** 推荐区顶部图片 */
        private SimpleDraweeView friendshipTopImage;
        /** 推荐第1本封面 */
        private SimpleDraweeView fetterImage1;
        /** 推荐第2本封面 */
        private SimpleDraweeView fetterImage2;
        /** 推荐第3本封面 */
        private SimpleDraweeView fetterImage3;
        /** 推荐区按钮图片 */
        private SimpleDraweeView fetterButtonImage;
        /** 精彩海外及文艺类rlist集合控件 */
        private RecyclerView overseasList;
        /** 精彩海外及文艺类适配器 */
        private GridRecommendAdapter overseasAdapter;
        /** 换一批按钮 */
        private TextView batchText;
        /** 精品海外TextView控件 */
        private TextView haiwaiText;
        /** 小说标题TextView控件 */
        private TextView xiaoshuoText;
        /** 栏目标题TextView控件 */
        private TextView gaofenText;
        /**
         * These titles start with the layout text and are replaced by a non-empty area_title in
         * bindRecommendData: chongnianText for type_var 1, gaofenText for 2, ganggangText for 4
         * and youyiText for 5. Their current text is also read in onClick and passed as the name
         * extra of the matching more-list screen.
         */
        private TextView chongnianText;
        private TextView ganggangText;
        private TextView youyiText;
        private TextView upNewText;
        /** 猜你喜欢换一批TextView控件 */
        private TextView moreText12;
        /** 活动rlist集合控件 */
        private RecyclerView activityList;
        /** 活动适配器 */
        private HomeActivityAdapter activityAdapter;
        /** SwipeRefreshLayout控件 */
        private VpSwipeRefreshLayout refreshLayout;

        /**
         * Obtained from AppUtils in onCreateView; supplies login state, user id, device id and the
         * API client that stores the chosen sex, all of which are sent with the section requests
         * and the exposure report.
         */
        private AppContext appContext;
        /**
         * Two-column grid for the type_var 1 area. bindRecommendData fills it from the recommend
         * response, and loadAreaBatch replaces its contents when the batch text is tapped.
         */
        private RecyclerView amwayList;

        /**
         * amwayData is the same list object the adapter was built with, so every update clears and
         * refills it in place; assigning a new list to the field would leave the adapter drawing
         * the old one until setData is called again.
         */
        private RecommendListAdapter amwayAdapter = null;
        private List<ZpMainRecommenWorksBean.MyAreaData> amwayData = null;

        /** 小说专区列表rlist集合控件 */
        private RecyclerView novelZoneList;
        /** 小说专区列表适配器 */
        private RecommendListAdapter novelZoneAdapter = null;

        /**
         * Three-column grid for the type_var 2 area; its list is shared with distractionAdapter
         * and reported as exposure type 2.
         */
        private RecyclerView distractionList;
        private GridRecommendAdapter distractionAdapter = null;
        private List<ZpMainRecommenWorksBean.MyAreaData> distractionData = null;
        /** 一周人气 data */
        private List<List<ZpHotWeeksBead>> hotWeekRows = null;

        /**
         * Filled by loadNovelAreaRecommend and shared with novelZoneAdapter; when a response
         * leaves it empty, containerLayout8 is hidden.
         */
        private LinkedList<ZpMainRecommenWorksBean.MyAreaData> novelZoneData = null;
        /** 顶部Banner广告 */
        private List<MainAdvertiseBead> bannerAds = null;
        /** 推荐区顶部图片及按钮广告 */
        private List<MainAdvertiseBead> fetterAds = null;
        /** 专题轮播广告 */
        private List<MainAdvertiseBead> projectAds = null;
        // 图片广告
        private List<MainAdvertiseBead> adImageAds = null;
        /** 活动列表data */
        private List<MainAdvertiseBead> activityData = null;
        /** 狂热燃烧rlist集合控件 */
        private RecyclerView burningList;

        /** 新作 */
        private RecyclerView newGrassList;
        /** 刚刚更新rlist集合控件 */
        private RecyclerView justUpdateList;
        /** 你可能也喜欢rlist集合控件 */
        private RecyclerView guessLikeList;
        /**
         * Pixel height of the default display, read once in onCreateView together with the width.
         */
        private int screenHeight;
        /** 切换性别动画 */
        private CardFlyAnimator sexSwitcher;
        /**
         * Receives the visibility report built by reportVisibleItems and the click reports sent
         * when one of the three featured cards is tapped.
         */
        private StatsReporter statsReporter;

        /**更新tag描述*/
        private TextView updateTag1;
        /**对话框*/
        private GenderHeadDialog sexDialog;
        /**
         * Taken from CacheManager.getInstance and handed to MainDataManager, whose load calls
         * receive the useCache flag chosen in loadData.
         */
        private CacheManager cacheManager;

        /**
         * Items of the type_var 3 area shown in newGrassList; reported as exposure type 4 and
         * hidden with containerLayout5 when empty.
         */
        private List<ZpMainRecommenWorksBean.MyAreaData> newGrassData = null;
        private GridRecommendAdapter newGrassAdapter = null;

        /**
         * Items of the type_var 4 area shown in justUpdateList; reported as exposure type 5 and
         * hidden with containerLayout9 when empty.
         */
        private List<ZpMainRecommenWorksBean.MyAreaData> justUpdateData = null;
        private GridRecommendAdapter justUpdateAdapter = null;
        /**
         * Items of the type_var 6 area shown in burningList; its area_title is written into
         * sexChessTitle, and the section is hidden with containerLayout6 when empty.
         */
        private List<ZpMainRecommenWorksBean.MyAreaData> burningData = null;
        private GridRecommendAdapter burningAdapter = null;
        /**
         * Items of the type_var 5 area. It has no adapter: refreshRecommendViews copies its first
         * three entries into the fixed featured card views, and the same list feeds bookIdBuffer
         * and exposure type 9.
         */
        private List<ZpMainRecommenWorksBean.MyAreaData> recommendData = null;
        /** 你可能也喜欢的Data */
        private List<ZpMainRecommenWorksBean.MyAreaData> guessLikeData = null;
        /**
         * Grid adapter for guessLikeData, which only loadGuessLike fills; bindRecommendData and
         * refreshRecommendViews leave this section alone.
         */
        private GridRecommendAdapter guessLikeAdapter = null;
        /**
         * Items of the type_var 7 area shown in overseasList; reported as exposure type 8 and
         * hidden with containerLayout7 when empty.
         */
        private List<ZpMainRecommenWorksBean.MyAreaData> overseasData = null;

        /**
         * Each tracker is attached to its horizontal list in initAdapters, after the adapter is
         * set: this one to risingList, the next to weekSentimentList.
         */
        private ExposureTracker risingExposureTracker = new ExposureTracker();
        private ExposureTracker weekExposureTracker = new ExposureTracker();
        /**
         * Every network or cached load goes through this object; it is created in onCreateView
         * before the first loadData call, so loadData must not run earlier.
         */
        private MainDataManager homeDataRequest;
        /**
         * Raw area list from loadMainRecommendWorks; each element carries a type_var, an
         * area_title and area_data that bindRecommendData routes to one section.
         */
        private LinkedList<ZpMainRecommenWorksBean> recommendList = null;

        /**
         * Records click statistics for buttons and cards; every use is guarded by a null check.
         */
        private EventTracker2 homeStats;
        private SharedPreferences prefs;
        /**
         * Preference key whose stored value decides whether the history hint popup may still be
         * shown; it defaults to true when the key has never been written.
         */
        private String historyHintKey = "is_show_history_hint";
        /**
         * In-memory copy of the stored flag. It stays false when appContext is null, because the
         * preference is read only inside that check, so showHistoryTip then shows nothing.
         */
        private boolean showHistoryHint;
        private TipsPopupWindow historyTipPopup;

        /**
         * Pixel width of the default display; banner, cover and ad heights are derived from it and
         * it is passed to every grid and list adapter.
         */
        private int screenWidth;

        /**
         * True while no guess-like request is pending. loadGuessLike sets it false before sending
         * and both callbacks set it back to true, so repeated calls in between are ignored.
         */
        private boolean loadingFlag = true;
        /**
         * Rows of at most three fastest-rising items, built by loadHotUpList's callback and shared
         * with risingAdapter.
         */
        private List<List<ZpRisingBean>> risingRows = null;
        // 用于存放精彩推荐 获取每本书的id
        private StringBuffer bookIdBuffer = new StringBuffer("");
        /**
         * Returns the current buffer object; buildBookIdString assigns a new buffer rather than
         * editing this one, so a reference obtained earlier keeps the old id list.
         */
        public StringBuffer getBookIdBuffer() {
                return bookIdBuffer;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater,
                        @Nullable ViewGroup container,
                        @Nullable Bundle savedInstanceState) {
                setPageName("ZpNewHomeFragment");
                // Inflating and initializing only when rootView is null keeps one view tree per
                // fragment instance; when the view is requested again the cached tree, with its
                // loaded data, is returned without another load.
                if (rootView == null) {
                        homeStats = new EventTracker2(getContext());
                        // Inflated with a null parent, so the layout's root layout_* attributes
                        // are not resolved against the container; the fragment's container
                        // attaches the returned view afterwards.
                        rootView = inflater.inflate(R.layout.zp_new_home_fragment, null);
                        Context context = getContext();
                        // Width and height are read once here; screenWidth must be set before
                        // initViews and initAdapters, which size views and build adapters from it.
                        Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                        screenWidth = defaultDisplay.getWidth();
                        screenHeight = defaultDisplay.getHeight();

                        cacheManager = CacheManager.getInstance(getActivity());
                        appContext = AppUtils.getAppContext(getActivity());
                        statsReporter = new StatsReporter(getActivity());
                        try {
                                if (appContext != null) {
                                        // The API client holds the persisted sex: 1 and 2 select a
                                        // catalogue, and 0 means the user has not picked yet,
                                        // which sends the code to the picker branch below instead
                                        // of loading data.
                                        sex = appContext.getApiClient().getSex();
                                        prefs = AppConstants.getPreferences(getContext());
                                        // Defaults to true, so on a first run the history hint
                                        // popup is shown once by showHistoryTip.
                                        showHistoryHint = prefs.getBoolean(historyHintKey, true);
                                }
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                        // initViews must run before initRefresh, the CardFlyAnimator constructor
                        // and initAdapters, since all three use views that initViews looks up.
                        initViews();
                        initRefresh();
                        homeDataRequest = new MainDataManager(getActivity(), cacheManager);
                        // The animator is given sexChessImage and animationLayout, which exist
                        // only after initTopViews has run inside initViews.
                        sexSwitcher = new CardFlyAnimator(getActivity(), this, sexChessImage, animationLayout);
                        initAdapters();
                        if (sex != 0) {
                                loadData(true);
                                if (sexChessTitle != null) {
                                        // This title for sex 1 or 2 is provisional: a non-empty
                                        // type_var 6 area_title from bindRecommendData later
                                        // overwrites sexChessTitle.
                                        sexChessTitle.setText(sex == 1 ? "热血高燃" : "少女恋爱");
                                }
                                sexChessImage.setBackgroundResource(sex == 1 ? R.mipmap.zp_boy
                                                : R.mipmap.zp_girl2);
                                showHistoryTip();
                        } else {
                                // With sex 0 the picker layout is shown and no section is
                                // requested; the first load happens in switchSex once the user
                                // taps the boy or girl image.
                                animationLayout.setVisibility(View.VISIBLE);
                        }

                        // onTouch returns true, so touch events that reach the root view unhandled
                        // by its children are consumed here.
                        rootView.setOnTouchListener(this);
                }
                return rootView;
        }

        @Override
        public void onResume() {
                super.onResume();
        }

        /**
         * Each call builds a new TipsPopupWindow whose onShown callback displays it only while
         * showHistoryHint is true. Because the flag is cleared and persisted on the first display,
         * later calls from onTabRequest create the popup without showing it.
         */
        private void showHistoryTip() {
                historyTipPopup = new TipsPopupWindow(getContext(), new TipsPopupWindow.TipsCallback() {
                        @RequiresApi(api = 19)
                        @Override
                        public void onShown(PopupWindow window) {
                                try {
                                        if (window != null && showHistoryHint) {
                                                // Anchored to the bottom-right of rootView; dip2px
                                                // converts the 4 dp and 43 dp offsets to pixels, for
                                                // example 12 px and 129 px at a density of 3.
                                                window.showAtLocation(rootView, Gravity.BOTTOM | Gravity.RIGHT,
                                                                (int) DensityUtils.dip2px(getContext(), 4.0F),
                                                                (int) DensityUtils.dip2px(getContext(), 43.0F));
                                                // Both the stored preference and the in-memory
                                                // showHistoryHint are set to false.
                                                showHistoryHint = false;
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putBoolean(historyHintKey, false);
                                                // commit writes the preference synchronously, so the
                                                // false value is stored before the popup dismissal
                                                // is scheduled.
                                                editor.commit();
                                                historyTipPopup.dismissLater(1, 3000);
                                        }
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }
                        }

                        @Override
                        public void onTimeout() {
                        }

                }, R.mipmap.tip_history);
        }

        /**
         * 初始化视图
         */
        private void initViews() {
                // initTopViews runs first because it assigns sexChessImage, animationLayout and
                // the picker views that onCreateView and CardFlyAnimator rely on.
                initTopViews();
                containerLayout1 = (RelativeLayout) rootView.findViewById(R.id.relativelayout1);
                containerLayout2 = (RelativeLayout) rootView.findViewById(R.id.relativelayout2);
                containerLayout3 = (RelativeLayout) rootView.findViewById(R.id.relativelayout3);
                containerLayout4 = (RelativeLayout) rootView.findViewById(R.id.relativelayout4);
                containerLayout5 = (RelativeLayout) rootView.findViewById(R.id.relativelayout5);
                containerLayout6 = (RelativeLayout) rootView.findViewById(R.id.relativelayout6);
                containerLayout7 = (RelativeLayout) rootView.findViewById(R.id.relativelayout7);
                containerLayout8 = (RelativeLayout) rootView.findViewById(R.id.relativelayout8);
                containerLayout12 = (RelativeLayout) rootView.findViewById(R.id.relativelayout12);
                containerLayout9 = (RelativeLayout) rootView.findViewById(R.id.relativelayout9);
                scrollView = (CustomScrollView) rootView.findViewById(R.id.scrollview);
                refreshLayout = (VpSwipeRefreshLayout) rootView.findViewById(R.id.swlayout);
                // Banner轮播图,高度与屏幕宽度相同
                FrameLayout banner = (FrameLayout) rootView.findViewById(R.id.fl_banner);
                // The params are copied from the banner's current ones and only the height is
                // replaced with screenWidth, making the banner square, for example 1080 by 1080 on
                // a 1080-pixel-wide screen.
                LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(banner.getLayoutParams());
                mParams.height = screenWidth;
                banner.setLayoutParams(mParams);

                // bannerHolder is filled later by onBannerAds; the page-select callback registered
                // below does nothing.
                bannerHolder = new MainBannerHolder(getContext(), banner, 1);
                bannerHolder.getBanner().setPageSelectListener(new FlyBanner.PageSelectListener() {
                        @Override
                        public void pageSelect(int position) {
                        }
                });

                initTabViews();

                // 分类按钮
                ImageView btn_list = (ImageView) rootView.findViewById(R.id.i_home_list);
                // 上升最快
                risingList = (RecyclerView) rootView.findViewById(R.id.r_rising);
                // The fastest-rising list scrolls horizontally; each adapter item is one row of up
                // to three books built in loadHotUpList's callback.
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                                LinearLayoutManager.HORIZONTAL, false);
                risingList.setLayoutManager(layoutManager);
                amwayList = (RecyclerView) rootView.findViewById(R.id.r_Insect_niang_amway);
                // Two columns with an 8-spacing decoration, the same arrangement used for the
                // novel zone list below.
                amwayList.setLayoutManager(new GridLayoutManager(getActivity(),2));
                amwayList.addItemDecoration(new MainSpaceItemDecoration(8));
                distractionList = (RecyclerView) rootView.findViewById(R.id.r_high_distraction);
                distractionList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
                distractionList.addItemDecoration(new MainSpaceItemDecoration3(4));
                // 专题轮播图
                FrameLayout project = (FrameLayout) rootView.findViewById(R.id.fl_project);
                LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) project.getLayoutParams();
                // The project banner height is screenWidth divided by a fixed ratio and truncated,
                // for example 1080 / 2.840909090909091 gives 380 pixels.
                layoutParam.height = (int) (screenWidth / 2.840909090909091);
                project.setLayoutParams(layoutParam);
                projectBanner = new MainBannerHolder(getContext(), project);
                // 一周人气
                weekSentimentList = (RecyclerView) rootView.findViewById(R.id.r_week_sentiment);
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(
                                getActivity(), LinearLayoutManager.HORIZONTAL, false);
                weekSentimentList.setLayoutManager(mLayoutManager);
                // 新作
                newGrassList = (RecyclerView) rootView.findViewById(R.id.r_new_grass);
                newGrassList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
                newGrassList.addItemDecoration(new MainSpaceItemDecoration3(4));
                // 活动
                activityList = (RecyclerView) rootView.findViewById(R.id.r_activity);
                LinearLayoutManager manager = new LinearLayoutManager(getActivity());
                manager.setOrientation(LinearLayoutManager.HORIZONTAL);
                activityList.setLayoutManager(manager);
                activityList.addItemDecoration(new MainSpaceItemDecoration3(8));
                // 刚刚更新
                justUpdateList = (RecyclerView) rootView.findViewById(R.id.r_just_update);
                justUpdateList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
                sexChessTitle = (TextView) rootView.findViewById(R.id.sexchessongson);
                justUpdateList.addItemDecoration(new MainSpaceItemDecoration3(4));
                // The featured block's outer layout; reportVisibleItems checks its visibility to
                // report all recommendData ids as type 9.
                customLayout = (LinearLayout) rootView.findViewById(R.id.ll_zidingyi_1);
                // 更新
                updateTag1= (TextView) rootView.findViewById(R.id.t_update1);
                updateText2 = (TextView) rootView.findViewById(R.id.t_update2);
                updateText3 = (TextView) rootView.findViewById(R.id.t_update3);
                // 推荐第1本名称及标签
                name1 = (TextView) rootView.findViewById(R.id.t_name_friendship_1);
                labelText1 = (TextView) rootView.findViewById(R.id.t_name_author_1);
                // 推荐第2本名称及标签
                name2 = (TextView) rootView.findViewById(R.id.t_name_friendship_2);
                labelText2 = (TextView) rootView.findViewById(R.id.t_name_author_2);
                // 推荐第3本名称及标签
                name3 = (TextView) rootView.findViewById(R.id.t_name_friendship_3);
                labelText3 = (TextView) rootView.findViewById(R.id.t_name_author_3);
                // 推荐区顶部图片
                friendshipTopImage = (SimpleDraweeView) rootView.findViewById(R.id.friendship_fetter_top);
                RelativeLayout.LayoutParams fetterTopParams = (RelativeLayout.LayoutParams) friendshipTopImage.getLayoutParams();
                // Heights of the featured top image and button come from SizeUtils.scaleHeight
                // applied to the screen width, so both follow the device width.
                fetterTopParams.height= SizeUtils.scaleHeight(screenWidth , 246.0);
                friendshipTopImage.setLayoutParams(fetterTopParams);
                // 推荐第1本封面
                fetterImage1 = (SimpleDraweeView) rootView.findViewById(R.id.friendship_fetter_1);
                // The three cover images are sized by setBannerHeight, which requires each to sit
                // in a FrameLayout because it casts their params.
                setBannerHeight(fetterImage1);
                // 推荐第2本封面
                fetterImage2 = (SimpleDraweeView) rootView.findViewById(R.id.friendship_fetter_2);
                setBannerHeight(fetterImage2);
                // 推荐第3本封面
                fetterImage3 = (SimpleDraweeView) rootView.findViewById(R.id.friendship_fetter_3);
                setBannerHeight(fetterImage3);
                // 推荐区按钮图片
                fetterButtonImage = (SimpleDraweeView) rootView.findViewById(R.id.friendship_fetter_button);
                RelativeLayout.LayoutParams fetterButtonParams = (RelativeLayout.LayoutParams) fetterButtonImage.getLayoutParams();
                fetterButtonParams.height= SizeUtils.scaleHeight(screenWidth , 140.0);
                fetterButtonImage.setLayoutParams(fetterButtonParams);
                // 狂热燃烧rlist集合控件
                burningList = (RecyclerView) rootView.findViewById(R.id.r_blood_high_burninge);
                burningList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
                burningList.addItemDecoration(new MainSpaceItemDecoration3(4));
                advertisingImage = (SimpleDraweeView) rootView.findViewById(R.id.i_advertising);
                LinearLayout.LayoutParams advertisingParams = (LinearLayout.LayoutParams) advertisingImage.getLayoutParams();
                // The single image ad is sized from the width the same way, for example 1080 /
                // 3.409090909090909 truncates to 316 pixels.
                advertisingParams.height = (int) (screenWidth / 3.409090909090909);
                advertisingImage.setLayoutParams(advertisingParams);
                // 你可能也喜欢
                guessLikeList = (RecyclerView) rootView.findViewById(R.id.r_guess_like);
                guessLikeList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
                guessLikeList.addItemDecoration(new MainSpaceItemDecoration3(4));

                // 精品海外及文艺类
                overseasList = (RecyclerView) rootView.findViewById(R.id.r_select_overseas);
                overseasList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
                overseasList.addItemDecoration(new MainSpaceItemDecoration3(4));
                novelZoneList = (RecyclerView) rootView.findViewById(R.id.r_novel_zone);
                novelZoneList.setLayoutManager(new GridLayoutManager(getActivity(),2));
                novelZoneList.addItemDecoration(new MainSpaceItemDecoration(8));
                // All these listeners route to onClick, which dispatches on the view id.
                btn_list.setOnClickListener(this);
                fetterImage1.setOnClickListener(this);
                fetterImage2.setOnClickListener(this);
                fetterImage3.setOnClickListener(this);
                friendshipTopImage.setOnClickListener(this);
                advertisingImage.setOnClickListener(this);
                // The scroll offset is set and a visibility report is sent before any data has
                // arrived, so this first report carries sections with no or few ids.
                scrollView.scrollTo(0, 20);
                reportVisibleItems();

                // Every scroll change of the outer page triggers a full visibility report across
                // all sections.
                scrollView
                                .setOnScrollChangeListener(new CustomScrollView.ScrollChangeListener() {
                                        @Override
                                        public void onScrollChanged() {
                                                reportVisibleItems();
                                        }
                                });

                // Only the idle state triggers a report, so a fling produces one report when it
                // stops; onScrolled below just calls through.
                risingList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                super.onScrollStateChanged(recyclerView, newState);
                                // Exposure is reported once the horizontal list settles, not on
                                // every scrolled pixel.
                                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                        reportVisibleItems();
                                }
                        }

                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                super.onScrolled(recyclerView, dx, dy);
                        }
                });

                // Same rule as the fastest-rising list: a visibility report is sent once the
                // weekly list stops scrolling.
                weekSentimentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                super.onScrollStateChanged(recyclerView, newState);
                                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                        reportVisibleItems();
                                }
                        }

                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                super.onScrolled(recyclerView, dx, dy);
                        }
                });
        }

        /**
         * 初始化刷新控件
         */
        private void initRefresh() {
                // The spinner uses a white background and the app's yellow colour; pulling down
                // calls onRefresh on this fragment.
                refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
                // 设置下拉刷新进度条的颜色
                refreshLayout.setColorSchemeResources(R.color.ks_yellow);
                refreshLayout.setOnRefreshListener(this);
        }

        /**
         * The more-text views other than moreText12 are kept only as locals because they are
         * needed just for their click listeners; onClick tells them apart by id.
         */
        private void initTabViews() {
                upNewText = (TextView) rootView.findViewById(R.id.t_upNew);
                chongnianText = (TextView) rootView.findViewById(R.id.t_chongnian);
                gaofenText = (TextView) rootView.findViewById(R.id.t_gaofen);
                xinzuoText = (TextView) rootView.findViewById(R.id.t_xinzuo);
                ganggangText = (TextView) rootView.findViewById(R.id.t_ganggang);
                youyiText = (TextView) rootView.findViewById(R.id.t_youyi);
                moreText12 = (TextView) rootView.findViewById(R.id.t_moreand_12);
                haiwaiText = (TextView) rootView.findViewById(R.id.t_haiwai);
                xiaoshuoText = (TextView) rootView.findViewById(R.id.t_xiaoshuo);
                // 换一批
                batchText = (TextView) rootView.findViewById(R.id.t_batch);
                TextView moreText1 = (TextView) rootView.findViewById(R.id.t_moreand_1);
                TextView moreText2 = (TextView) rootView.findViewById(R.id.t_moreand_2);
                TextView moreText3 = (TextView) rootView.findViewById(R.id.t_moreand_3);
                TextView moreText4 = (TextView) rootView.findViewById(R.id.t_moreand_4);
                TextView moreText5 = (TextView) rootView.findViewById(R.id.t_moreand_5);
                TextView moreText6 = (TextView) rootView.findViewById(R.id.t_moreand_6);
                TextView moreText7 = (TextView) rootView.findViewById(R.id.t_moreand_7);
                TextView moreText8 = (TextView) rootView.findViewById(R.id.t_moreand_8);
                TextView moreText9 = (TextView) rootView.findViewById(R.id.t_moreand_9);
                moreText1.setOnClickListener(this);
                moreText2.setOnClickListener(this);
                moreText3.setOnClickListener(this);
                moreText4.setOnClickListener(this);
                moreText5.setOnClickListener(this);
                moreText6.setOnClickListener(this);
                moreText7.setOnClickListener(this);
                moreText8.setOnClickListener(this);
                moreText9.setOnClickListener(this);
                moreText12.setOnClickListener(this);
                // batchText is also kept as a field so onClick can disable it and loadAreaBatch
                // can re-enable it.
                batchText.setOnClickListener(this);
        }

        /**
         * A pull refresh reloads every section with useCache false; the spinner is stopped by
         * refreshRecommendViews or by any failure callback.
         */
        @Override
        public void onRefresh() {
                loadData(false);
        }

        /**
         * 初始化顶部视图布局
         */
        private void initTopViews() {
                /** 切换性别layout控件 */
                animationLayout = (RelativeLayout) rootView
                                .findViewById(R.id.background_animation);
                boyImage = (SimpleDraweeView) rootView.findViewById(R.id.s_boy);
                girlImage = (SimpleDraweeView) rootView.findViewById(R.id.s_girl);
                boyLabel = (TextView) rootView.findViewById(R.id.textViewboy);
                girlLabel = (TextView) rootView.findViewById(R.id.textViewgril);
                boyCobView = (SimpleDraweeView) rootView.findViewById(R.id.cobview_boy);
                girlCobView = (SimpleDraweeView) rootView.findViewById(R.id.cobview_girl);
                sexChessImage = (ImageView) rootView.findViewById(R.id.b_chessex);
                // The switch icon reflects the stored sex: 1 selects the boy image, and any other
                // value, including 0, selects the girl image.
                sexChessImage.setBackgroundResource((sex == 1) ? R.mipmap.zp_boy
                                : R.mipmap.zp_girl2);
                searchIcon = (ImageView) rootView.findViewById(R.id.iv_homepage_search);
                tiaomanIcon = (ImageView) rootView.findViewById(R.id.iv_homepage_tiaoman);
                // Looks up the same t_moreand_9 view that initTabViews also wires; both register
                // this fragment, so one listener results.
                novelMoreText = (TextView) rootView.findViewById(R.id.t_moreand_9);
                // 设置监听
                boyImage.setOnClickListener(this);
                girlImage.setOnClickListener(this);
                searchIcon.setOnClickListener(this);
                tiaomanIcon.setOnClickListener(this);
                novelMoreText.setOnClickListener(this);
                sexChessImage.setOnClickListener(this);
        }

        /**
         * 初始化适配器
         */
        private void initAdapters() {
                // 上升最快
                if(risingRows==null){
                        // Each data list is created only when null, so an existing list object is
                        // reused and stays the one its adapter holds.
                        risingRows = new ArrayList<List<ZpRisingBean>>();
                }
                // The adapter receives risingRows itself; loadHotUpList's callback refills that
                // list and passes it again through setRows before notifying.
                risingAdapter = new RisingAdapter(getActivity(), risingRows);
                risingAdapter.setListType(1);
                risingList.setAdapter(risingAdapter);
                // The exposure tracker is attached after the adapter is set on the list.
                risingExposureTracker.attach(risingList);
                if (risingData == null)
                        risingData = new ArrayList<ZpRisingBean>();
                if(amwayData == null)
                        amwayData= new ArrayList<ZpMainRecommenWorksBean.MyAreaData>();
                amwayAdapter = new RecommendListAdapter(getActivity(),amwayData,screenWidth);
                amwayAdapter.setSectionType(1);
                amwayAdapter.setStyle(1);
                amwayList.setAdapter(amwayAdapter);
                if(distractionData == null)
                        distractionData = new ArrayList<ZpMainRecommenWorksBean.MyAreaData>();
                distractionAdapter = new GridRecommendAdapter(getActivity(),distractionData,screenWidth);
                distractionAdapter.setStyle(1);
                distractionAdapter.setSectionType(1);
                distractionList.setAdapter(distractionAdapter);
                // 一周人气
                if(hotWeekRows == null){
                        hotWeekRows = new ArrayList<List<ZpHotWeeksBead>>();
                }
                // hotWeekRows is shared the same way as risingRows and refilled by
                // loadHotWeeksList's callback.
                hotWeeksAdapter = new HotWeeksAdapter(getActivity(), hotWeekRows);
                weekSentimentList.setAdapter(hotWeeksAdapter);
                weekExposureTracker.attach(weekSentimentList);
                if(newGrassData==null){
                        newGrassData = new ArrayList<ZpMainRecommenWorksBean.MyAreaData>();
                }
                // 新作
                newGrassAdapter = new GridRecommendAdapter(getActivity(), newGrassData, screenWidth);
                newGrassAdapter.setStyle(3);
                newGrassAdapter.setSectionType(2);
                newGrassList.setAdapter(newGrassAdapter);
                if (activityData == null)
                        activityData = new ArrayList<MainAdvertiseBead>();
                // activityData is shared with the activity adapter and refilled in place by
                // onActivityAds.
                activityAdapter = new HomeActivityAdapter(getActivity(), activityData, screenWidth);
                activityList.setAdapter(activityAdapter);
                // 刚刚更新
                if(justUpdateData == null){
                        justUpdateData = new ArrayList<ZpMainRecommenWorksBean.MyAreaData>();
                }
                justUpdateAdapter = new GridRecommendAdapter(getActivity(),justUpdateData,screenWidth);
                justUpdateAdapter.setSectionType(3);

                justUpdateList.setAdapter(justUpdateAdapter);
                // recommendData gets no adapter; refreshRecommendViews draws its first three items
                // into the fixed featured card views.
                if(recommendData ==null){
                        recommendData = new ArrayList<ZpMainRecommenWorksBean.MyAreaData>();
                }
                // 狂热燃烧
                if(burningData ==null){
                        burningData = new ArrayList<ZpMainRecommenWorksBean.MyAreaData>();
                }
                burningAdapter = new GridRecommendAdapter(getActivity(),burningData,screenWidth);
                burningAdapter.setSectionType(4);
                burningList.setAdapter(burningAdapter);
                // 你可能也喜欢
                if(guessLikeData ==null){
                        guessLikeData = new ArrayList<ZpMainRecommenWorksBean.MyAreaData>();
                }
                guessLikeAdapter = new GridRecommendAdapter(getActivity(),guessLikeData,screenWidth);
                guessLikeAdapter.setSectionType(6);
                guessLikeList.setAdapter(guessLikeAdapter);
                // 海外以及文艺
                if(overseasData ==null){
                        overseasData = new ArrayList<ZpMainRecommenWorksBean.MyAreaData>();
                }
                overseasAdapter = new GridRecommendAdapter(getActivity(), overseasData, screenWidth);
                overseasAdapter.setSectionType(5);
                overseasList.setAdapter(overseasAdapter);
                // 小说专区
                if(novelZoneData==null){
                        novelZoneData = new LinkedList<ZpMainRecommenWorksBean.MyAreaData>();
                }
                // The novel zone uses a LinkedList that loadNovelAreaRecommend's callback refills
                // in place before notifying this adapter.
                novelZoneAdapter = new RecommendListAdapter(getActivity(),novelZoneData,screenWidth);
                novelZoneAdapter.setMode(1);
                novelZoneAdapter.setSectionType(1);
                novelZoneList.setAdapter(novelZoneAdapter);
        }

        /**
         * Fires the ad, fastest-rising, weekly, recommend and novel requests plus the guess-like
         * request; callbacks can arrive in any order and each updates only its own sections.
         * useCache is true on the first load and false on pull refresh and sex changes.
         */
        private void loadData(boolean useCache) {
                // 获取广告数据
                homeDataRequest.loadMainAdvertise(useCache, sex, appContext.isUserLogged() ? appContext
                                .getUserId() : 0, new ListCallback() {

                        @Override
                        public void onBannerAds(List<?> list, String totleCount, int type) {
                                // Each ad category clears its list and refills it from the
                                // response; the banner is only updated when the new list is
                                // non-empty, so an empty response leaves the previous banner pages
                                // showing.
                                if (bannerAds == null)
                                        bannerAds = new ArrayList<MainAdvertiseBead>();
                                if (bannerAds.size() > 0)
                                        bannerAds.clear();
                                bannerAds.addAll((List<MainAdvertiseBead>) list);
                                if (bannerAds != null && bannerAds.size() > 0) {
                                        bannerHolder.setBanners(bannerAds, 1);
                                }
                        }

                        @Override
                        public void onFetterAds(List<?> list, String totleCount, int type) {
                                if (fetterAds == null)
                                        fetterAds = new ArrayList<MainAdvertiseBead>();
                                if (fetterAds.size() > 0)
                                        fetterAds.clear();
                                fetterAds.addAll((List<MainAdvertiseBead>) list);
                                if (fetterAds != null && fetterAds.size() > 0) {
                                        if (!TextUtils.isEmpty(fetterAds.get(0).getThumb()))
                                                friendshipTopImage.setImageURI(Uri.parse(fetterAds.get(0)
                                                                .getThumb()));
                                        if (!TextUtils.isEmpty(fetterAds.get(0).getThumb_2())) {
                                                fetterButtonImage.setImageURI(Uri.parse(fetterAds.get(
                                                                0).getThumb_2()));
                                        }
                                }
                        }

                        @Override
                        public void onProjectAds(List<?> list, String totleCount, int type) {
                                if (projectAds == null)
                                        projectAds = new ArrayList<MainAdvertiseBead>();
                                if (projectAds.size() > 0)
                                        projectAds.clear();
                                projectAds.addAll((List<MainAdvertiseBead>) list);
                                if (projectAds != null && projectAds.size() > 0) {
                                }
                                if (projectAds != null && projectAds.size() > 0) {
                                        projectBanner.setBanners(projectAds, 2);
                                }
                        }

                        @Override
                        public void onActivityAds(List<?> list, String totleCount, int type) {
                                if (activityData == null)
                                        activityData = new ArrayList<MainAdvertiseBead>();
                                if (activityData.size() > 0)
                                        activityData.clear();
                                activityData.addAll((List<MainAdvertiseBead>) list);
                                if (activityData != null && activityData.size() > 0) {
                                        activityAdapter.notifyDataSetChanged();
                                }
                        }

                        @Override
                        public void onImageAds(List<?> list, String totleCount, int type) {
                                if (adImageAds == null)
                                        adImageAds = new ArrayList<MainAdvertiseBead>();
                                if (adImageAds.size() > 0)
                                        adImageAds.clear();
                                adImageAds.addAll((List<MainAdvertiseBead>) list);
                                if (adImageAds != null && adImageAds.size() > 0 && !TextUtils.isEmpty(adImageAds.get(0).getThumb())) {
                                        advertisingImage.setImageURI(Uri.parse(adImageAds.get(0).getThumb()));
                                }
                        }
                });
                // 获取上升最快数据
                homeDataRequest.loadHotUpList(useCache, new DataCallback() {
                        @Override
                        public void onSuccess(List<?> data) {
                                // 上升最快 每3个一行
                                LinkedList<ZpRisingBean> risingBeans = (LinkedList<ZpRisingBean>) data;
                                // Rows are the item count divided by three, rounded up: 7 items
                                // give 7 / 3 + 1 = 3 rows, 6 items give 2 rows, and 0 items give 0
                                // rows.
                                int rows = 0;
                                if (risingBeans.size() % 3 == 0) {
                                        rows = risingBeans.size() / 3;
                                } else {
                                        rows = (risingBeans.size() / 3) + 1;
                                }
                                // The old rows are cleared only when at least one new row exists,
                                // so an empty response keeps the previous rows on screen and the
                                // section stays visible.
                                if (rows > 0) {
                                        risingRows.clear();
                                }
                                for (int i = 0; i < rows; i++) {
                                        // The last row takes the remainder: with 7 items row 2 is
                                        // subList(6, 7); when the count divides by three it is a
                                        // full row, for example subList(3, 6) for 6 items.
                                        if (i + 1 >= rows) {
                                                if (risingBeans.size() % 3 == 0) {
                                                        risingRows.add(new ArrayList(risingBeans.subList(i * 3
                                                                        , (i * 3) + 3)));
                                                } else {
                                                        risingRows.add(new ArrayList(risingBeans.subList(i * 3
                                                                        , (i * 3) + (risingBeans.size() % 3))));
                                                }
                                        } else {
                                                // Earlier rows are always full; each subList is
                                                // copied into a new ArrayList so the row does not
                                                // stay a view of the response list.
                                                risingRows.add(new ArrayList(risingBeans.subList(i * 3, (i * 3) + 3)));
                                        }
                                }
                                risingAdapter.setRows(risingRows);
                                risingAdapter.notifyDataSetChanged();
                                // containerLayout1 is hidden only when no rows remain after the
                                // update.
                                if (risingRows == null || risingRows.size() == 0) {
                                        setViewVisible(containerLayout1, true);
                                } else {
                                        setViewVisible(containerLayout1, false);
                                }
                        }

                        @Override
                        public void onFailure(String totalCount) {
                                if (refreshLayout != null && refreshLayout.isRefreshing())
                                        refreshLayout.setRefreshing(false);
                        }
                });
                // 获取一周人气数据
                homeDataRequest.loadHotWeeksList(appContext.isUserLogged() ? appContext
                        .getUserId() : 0, useCache, new DataCallback() {
                        @Override
                        public void onSuccess(List<?> data) {
                                LinkedList<ZpHotWeeksBead> weeksList = (LinkedList<ZpHotWeeksBead>) data;
                                // 一周人气 每3个一行
                                int rows = 0;
                                // Same rounding as the fastest-rising rows: 10 items give 3 full
                                // rows and a last row of subList(9, 10).
                                if (weeksList.size() % 3 == 0) {
                                        rows = weeksList.size() / 3;
                                } else {
                                        rows = (weeksList.size() / 3) + 1;
                                }

                                // As above, an empty response keeps the previous weekly rows
                                // instead of clearing them.
                                if(rows>0){
                                        hotWeekRows.clear();
                                }

                                for (int i = 0; i < rows; i++) {
                                        if (i + 1 >= rows) {
                                                if (weeksList.size() % 3 == 0) {
                                                        hotWeekRows.add(new ArrayList(weeksList.subList(i * 3
                                                                        , (i * 3) + 3)));
                                                } else {
                                                        hotWeekRows.add(new ArrayList(weeksList.subList(i * 3
                                                                        , (i * 3) + (weeksList.size() % 3))));
                                                }

                                        } else {
                                                hotWeekRows.add(new ArrayList(weeksList.subList(i * 3, (i * 3) + 3)));
                                        }

                                }
                                // The adapter is re-bound and notified only when rows exist;
                                // visibility of containerLayout4 then follows the row count.
                                if(hotWeekRows!=null&&hotWeekRows.size()>0){
                                        hotWeeksAdapter.setRows(hotWeekRows);
                                        hotWeeksAdapter.notifyDataSetChanged();
                                }
                                if(hotWeekRows ==null || hotWeekRows.size() == 0){
                                        setViewVisible(containerLayout4,true);
                                }else{
                                        setViewVisible(containerLayout4,false);
                                }

                        }

                        @Override
                        public void onFailure(String totalCount) {

                                if (refreshLayout != null && refreshLayout.isRefreshing())
                                        refreshLayout.setRefreshing(false);

                        }
                });

                // 首页推荐作品
                homeDataRequest.loadMainRecommendWorks(useCache, sex, appContext.isUserLogged() ? appContext
                                .getUserId() : 0, new DataCallback() {

                        @Override
                        public void onSuccess(List<?> data) {
                                // The previous areas are discarded and replaced with this response
                                // before bindRecommendData routes them to sections.
                                if (recommendList == null)
                                        recommendList = new LinkedList<ZpMainRecommenWorksBean>();
                                if (recommendList.size() > 0)
                                        recommendList.clear();
                                recommendList.addAll((LinkedList<ZpMainRecommenWorksBean>) data);
                                bindRecommendData();
                        }

                        @Override
                        public void onFailure(String totalCount) {

                                if (refreshLayout != null && refreshLayout.isRefreshing())
                                        refreshLayout.setRefreshing(false);

                        }
                });

                // 小说专区
                homeDataRequest.loadNovelAreaRecommend(useCache, sex, appContext.isUserLogged() ? appContext
                        .getUserId() : 0, new DataCallback() {
                        @Override
                        public void onSuccess(List<?> data) {
                                // The novel list is cleared and refilled even when the response is
                                // empty, and containerLayout8 is hidden in that case.
                                if (novelZoneData == null)
                                        novelZoneData = new LinkedList<ZpMainRecommenWorksBean.MyAreaData>();
                                if (novelZoneData.size() > 0)
                                        novelZoneData.clear();
                                novelZoneData.addAll((LinkedList<ZpMainRecommenWorksBean.MyAreaData>) data);
                                // 更新底部UI
                                if(novelZoneData!=null&&novelZoneAdapter!=null){
                                        novelZoneAdapter.notifyDataSetChanged();
                                }

                                if(novelZoneData ==null || novelZoneData.size() == 0){
                                        setViewVisible(containerLayout8,true);
                                }else{
                                        setViewVisible(containerLayout8,false);
                                }
                        }

                        @Override
                        public void onFailure(String totalCount) {
                                if (refreshLayout != null && refreshLayout.isRefreshing())
                                        refreshLayout.setRefreshing(false);

                        }
                });


                // 获取猜你喜欢数据
                loadGuessLike();
        }

        /**
         * The guess-like request carries user id, device id and sex. A successful response
         * replaces guessLikeData only when it contains items, so an empty answer keeps the current
         * grid.
         */
        private void loadGuessLike(){
                // 上一次请求未结束时不重复请求
                if (loadingFlag) {
                        loadingFlag = false;
                        // 获取猜你喜欢数据
                        homeDataRequest.loadSignRecommend(appContext.isUserLogged() ? appContext
                                        .getUserId() : 0, appContext.getAppDeviceId(),
                                        sex, new DataCallback() {

                                                @Override
                                                public void onSuccess(List<?> data) {
                                                        // 你可能也喜欢
                                                        LinkedList<ZpMainRecommenWorksBean.MyAreaData> newItems = (LinkedList<ZpMainRecommenWorksBean.MyAreaData>) data;
                                                        // guessLikeData was allocated in initAdapters, so
                                                        // this branch normally refills the existing list;
                                                        // setData below re-binds it either way.
                                                        if (newItems != null && newItems.size() > 0) {
                                                                if (guessLikeData == null)
                                                                        guessLikeData = new LinkedList<ZpMainRecommenWorksBean.MyAreaData>();
                                                                if (guessLikeData.size() > 0)
                                                                        guessLikeData.clear();
                                                                guessLikeData.addAll(newItems);
                                                                guessLikeAdapter.setData(guessLikeData);
                                                                guessLikeAdapter.notifyDataSetChanged();
                                                        }
                                                        // The pending flag is reset on both success and
                                                        // failure so the batch text and later refreshes can
                                                        // request again.
                                                        loadingFlag = true;
                                                }

                                                @Override
                                                public void onFailure(String totalCount) {
                                                        loadingFlag = true;
                                                        if (refreshLayout != null && refreshLayout.isRefreshing())
                                                                refreshLayout.setRefreshing(false);
                                                }
                                        });
                }
        }

        /**
         * 点击换一批时刷新推荐区数据
         */
        private void loadAreaBatch() {
                // Requests a new batch for the type_var 1 area. amwayData is replaced only when
                // the response has items, and batchText, disabled by onClick, is made clickable
                // again on both outcomes so one tap cannot send overlapping requests.
                homeDataRequest.loadRecommendWorksArea(sex, appContext.isUserLogged() ? appContext
                                .getUserId() : 0, new DataCallback() {

                        @Override
                        public void onSuccess(List<?> data) {
                                if (data != null && data.size() > 0) {
                                        if (amwayData.size() > 0)
                                                amwayData.clear();

                                        amwayData.addAll((List<ZpMainRecommenWorksBean.MyAreaData>) data);
                                        if (amwayAdapter != null)
                                                amwayAdapter.notifyDataSetChanged();
                                }

                                // containerLayout2 is hidden only when the list is still empty
                                // after this update.
                                if (amwayData == null || amwayData.size() == 0) {
                                        setViewVisible(containerLayout2, true);
                                } else {
                                        setViewVisible(containerLayout2, false);
                                }

                                if (batchText != null)
                                        batchText.setClickable(true);
                        }

                        @Override
                        public void onFailure(String totalCount) {
                                if (batchText != null)
                                        batchText.setClickable(true);
                                if (refreshLayout != null && refreshLayout.isRefreshing())
                                        refreshLayout.setRefreshing(false);
                        }
                });
        }

        /**
         * 按栏目类型分发推荐数据
         */
        public void bindRecommendData() {

                // Routes each area by type_var: 1 to amwayData, 2 to distractionData, 3 to
                // newGrassData, 4 to justUpdateData, 5 to recommendData, 6 to burningData, 7 to
                // overseasData; other values are ignored. An area with null or empty area_data
                // keeps its previous contents, and a later area with the same type_var overwrites
                // an earlier one.
                if (recommendList != null) {
                        for (int i = 0; i < recommendList.size(); i++) {
                                // Areas 1 to 4, 6 and 7 also set the visibility of their container
                                // after the update, so an empty area hides its section.
                                if (recommendList.get(i).getType_var() == 1) {
                                        if (recommendList.get(i).getArea_data() != null && recommendList.get
                                                        (i).getArea_data().size
                                                        () > 0) {
                                                if (amwayData.size() > 0)
                                                        amwayData.clear();
                                                amwayData.addAll(recommendList.get(i).getArea_data());
                                                if (!TextUtils.isEmpty(recommendList.get(i).getArea_title()))
                                                        chongnianText.setText(recommendList.get(i).getArea_title());
                                        }

                                        if (amwayData == null || amwayData.size() == 0) {
                                                setViewVisible(containerLayout2, true);
                                        } else {
                                                setViewVisible(containerLayout2, false);
                                        }
                                }
                                if (recommendList.get(i).getType_var() == 2) {
                                        if (recommendList.get(i).getArea_data() != null && recommendList.get
                                                        (i).getArea_data().size
                                                        () > 0) {
                                                if (distractionData.size() > 0)
                                                        distractionData.clear();
                                                distractionData.addAll(recommendList.get(i).getArea_data());
                                                if (!TextUtils.isEmpty(recommendList.get(i).getArea_title()))
                                                        gaofenText.setText(recommendList.get(i).getArea_title());
                                        }
                                        if (distractionData == null               || distractionData.size() == 0) {
                                                setViewVisible(containerLayout3, true);
                                        } else {
                                                setViewVisible(containerLayout3, false);
                                        }

                                }
                                if (recommendList.get(i).getType_var() == 3) {
                                        // 新作
                                        if (recommendList.get(i).getArea_data() != null && recommendList.get
                                                        (i).getArea_data().size
                                                        () > 0) {
                                                if (newGrassData.size() > 0)
                                                        newGrassData.clear();
                                                newGrassData.addAll(recommendList.get(i).getArea_data());
                                                if (!TextUtils.isEmpty(recommendList.get(i).getArea_title()))
                                                        xinzuoText.setText(recommendList.get(i).getArea_title());
                                        }

                                        if (newGrassData == null || newGrassData.size() == 0) {
                                                setViewVisible(containerLayout5, true);
                                        } else {
                                                setViewVisible(containerLayout5, false);
                                        }
                                }
                                if (recommendList.get(i).getType_var() == 4) {
                                        // 刚刚更新
                                        if (recommendList.get(i).getArea_data() != null && recommendList.get
                                                        (i).getArea_data().size() > 0) {
                                                if (justUpdateData.size() > 0) {
                                                        justUpdateData.clear();
                                                }
                                                justUpdateData.addAll(recommendList.get(i).getArea_data());
                                                if (!TextUtils.isEmpty(recommendList.get(i).getArea_title()))
                                                        ganggangText.setText(recommendList.get(i).getArea_title());
                                        }
                                        if(justUpdateData == null ||justUpdateData.size() == 0){

                                                setViewVisible(containerLayout9,true);
                                        }else{

                                                setViewVisible(containerLayout9,false);
                                        }



                                }
                                // Type 5 has no container toggle; its items go into the fixed
                                // featured cards instead of a grid.
                                if (recommendList.get(i).getType_var() == 5 && recommendList.get(i).getArea_data() != null
                                                && recommendList.get(i).getArea_data().size() > 0) {
                                        // 用于为您推荐的数据的填充
                                        if (recommendData.size() > 0)
                                                recommendData.clear();
                                        recommendData.addAll(recommendList.get(i).getArea_data());
                                        if (!TextUtils.isEmpty(recommendList.get(i).getArea_title()))
                                                youyiText.setText(recommendList.get(i).getArea_title());
                                }
                                if (recommendList.get(i).getType_var() == 6) {
                                        // 狂热燃烧
                                        if (recommendList.get(i).getArea_data() != null && recommendList.get
                                                        (i).getArea_data().size()
                                                        > 0) {
                                                if (burningData.size() > 0)
                                                        burningData.clear();
                                                burningData.addAll(recommendList.get(i).getArea_data());
                                                // This title replaces the sex-based text set in
                                                // onCreateView, and onClick reads it as the name for
                                                // the burning more list.
                                                if (!TextUtils.isEmpty(recommendList.get(i).getArea_title()))
                                                        sexChessTitle.setText(recommendList.get(i).getArea_title());
                                        }

                                        if (burningData == null || burningData.size() == 0) {
                                                setViewVisible(containerLayout6, true);
                                        } else {
                                                setViewVisible(containerLayout6, false);
                                        }
                                }
                                if (recommendList.get(i).getType_var() == 7) {
                                        // 精彩海外
                                        if (recommendList.get(i).getArea_data() != null && recommendList.get
                                                        (i).getArea_data().size()
                                                        > 0) {
                                                if (overseasData.size() > 0)
                                                        overseasData.clear();
                                                overseasData.addAll(recommendList.get(i).getArea_data());
                                                if (!TextUtils.isEmpty(recommendList.get(i).getArea_title()))
                                                        haiwaiText.setText(recommendList.get(i).getArea_title());
                                        }
                                        if (overseasData == null || overseasData.size() == 0) {
                                                setViewVisible(containerLayout7, true);
                                        } else {
                                                setViewVisible(containerLayout7, false);
                                        }
                                }
                        }
                        // Views are refreshed once after every area is routed, and only when
                        // recommendList is non-null.
                        refreshRecommendViews();
                }
        }

        /**
         * 刷新推荐部分的界面
         */
        public void refreshRecommendViews() {
                // Each grid adapter is re-bound to its list with setData and then notified,
                // covering all six areas handled by bindRecommendData.
                if (amwayAdapter != null) {
                        if (amwayData != null)
                                amwayAdapter.setData(amwayData);
                        amwayAdapter.notifyDataSetChanged();
                }
                if(distractionAdapter != null){
                        if(distractionData != null){
                                distractionAdapter.setData(distractionData);
                        }
                        distractionAdapter.notifyDataSetChanged();
                }
                if(newGrassAdapter!=null){
                        if(newGrassData != null){
                                newGrassAdapter.setData(newGrassData);
                        }
                        newGrassAdapter.notifyDataSetChanged();
                }

                if (justUpdateAdapter != null) {
                        if (justUpdateData != null) {
                                justUpdateAdapter.setData(justUpdateData);
                        }
                        justUpdateAdapter.notifyDataSetChanged();
                }

                if (burningAdapter != null) {
                        if (burningData != null)
                                burningAdapter.setData(burningData);
                        burningAdapter.notifyDataSetChanged();
                }

                if (overseasAdapter != null) {
                        if (overseasData != null)
                                overseasAdapter.setData(overseasData);
                        overseasAdapter.notifyDataSetChanged();
                }
                // 推荐第1本
                if (recommendData != null) {
                        if (recommendData.size() > 0) {
                                if (!TextUtils.isEmpty(recommendData.get(0).getThumb())) {
                                        fetterImage1.setImageURI(Uri.parse(recommendData.get(0)
                                                        .getThumb()));
                                }
                                // ScoreFormatter builds the tag from the score, gx_type, new-work
                                // flag and grade count; an empty result hides the tag view instead
                                // of showing an empty badge.
                                String updateTagText = ScoreFormatter.format(recommendData.get(0).getAverage_score(), recommendData.get
                                                (0).getGx_type(), recommendData.get(0).getIs_new_works(), 0,recommendData.get(0).getGrade_num());
                                if (!TextUtils.isEmpty
                                                (updateTagText)) {
                                        updateTag1.setVisibility(View.VISIBLE);
                                        updateTag1.setText(updateTagText);
                                } else {
                                        updateTag1.setVisibility(View.GONE);
                                }

                                if (!TextUtils.isEmpty(recommendData.get
                                                (0).getTitle()))
                                        name1.setText(recommendData.get(0).getTitle());
                                // Label names are joined with a trailing space that is then
                                // removed: labels A and B give "A B " and then "A B".
                                List<MyLabel> labelList = recommendData.get(0).getLabel();
                                if (labelList != null && labelList.size() > 0) {
                                        StringBuffer buffer = new StringBuffer();
                                        for (int j = 0; j < labelList.size(); j++) {
                                                buffer.append(labelList.get(j).getLabelname() + " ");
                                        }
                                        // Card 1 removes the trailing space only when the joined
                                        // text is not blank; cards 2 and 3 remove it
                                        // unconditionally, which is in range because a non-empty
                                        // label list always appends at least one space.
                                        if (!TextUtils.isEmpty(buffer.toString().trim())) {
                                                buffer.delete(buffer.length() - 1,
                                                                buffer.length());
                                                labelText1.setText(buffer.toString().trim());
                                        }
                                }
                        }

                        // 推荐第2本
                        if (recommendData.size() > 1) {
                                if (!TextUtils.isEmpty(recommendData.get(1).getThumb())) {
                                        fetterImage2.setImageURI(Uri.parse(recommendData.get(1)
                                                        .getThumb()));
                                }
                                if (!TextUtils.isEmpty(recommendData.get
                                                (1).getTitle()))
                                        name2.setText(recommendData.get(1).getTitle());
                                List<MyLabel> labelList = recommendData.get(1).getLabel();
                                if (labelList != null && labelList.size() > 0) {
                                        StringBuffer buffer = new StringBuffer();
                                        for (int k = 0; k < labelList.size(); k++) {
                                                buffer.append(labelList.get(k).getLabelname() + " ");
                                        }
                                        buffer.delete(buffer.length() - 1,
                                                        buffer.length());
                                        if (!TextUtils.isEmpty(buffer.toString().trim()))
                                                labelText2.setText(buffer.toString().trim());
                                }
                                String updateTagText = ScoreFormatter.format(recommendData.get(1).getAverage_score(), recommendData.get
                                                (1).getGx_type(), recommendData.get(1).getIs_new_works(), 0,recommendData.get(1).getGrade_num());
                                if (!TextUtils.isEmpty
                                                (updateTagText)) {
                                        updateText2.setVisibility(View.VISIBLE);
                                        updateText2.setText(updateTagText);
                                } else {
                                        updateText2.setVisibility(View.GONE);
                                }
                        }

                        // 推荐第3本
                        if (recommendData.size() > 2) {
                                if (!TextUtils.isEmpty(recommendData.get(2).getThumb())) {
                                        fetterImage3.setImageURI(Uri.parse(recommendData.get(2)
                                                        .getThumb()));
                                }
                                if (!TextUtils.isEmpty(recommendData.get
                                                (2).getTitle()))
                                        name3.setText(recommendData.get(2).getTitle());
                                List<MyLabel> labelList = recommendData.get(2).getLabel();
                                if (labelList != null && labelList.size() > 0) {
                                        StringBuffer buffer = new StringBuffer();
                                        for (int j = 0; j < labelList.size(); j++) {
                                                buffer.append(labelList.get(j).getLabelname() + " ");
                                        }
                                        buffer.delete(buffer.length() - 1,
                                                        buffer.length());
                                        if (!TextUtils.isEmpty(buffer.toString().trim()))
                                                labelText3.setText(buffer.toString().trim());
                                }
                                String updateTagText = ScoreFormatter.format(recommendData.get(2).getAverage_score(), recommendData.get
                                                (2).getGx_type(), recommendData.get(2).getIs_new_works(), 0,recommendData.get(2).getGrade_num());
                                if (!TextUtils.isEmpty
                                                (updateTagText)) {
                                        updateText3.setVisibility(View.VISIBLE);
                                        updateText3.setText(updateTagText);
                                } else {
                                        updateText3.setVisibility(View.GONE);
                                }
                        }
                        // The id list of the featured items is rebuilt after each render so click
                        // reports carry the current set.
                        buildBookIdString(recommendData);
                }

                // Ends the pull-refresh spinner, whether or not a refresh was running, once the
                // recommendation views are redrawn.
                refreshLayout.setRefreshing(false);
                // Guide images are requested after each recommendation render, with user id 0 when
                // logged out.
                homeDataRequest.loadGuideImages(appContext.isUserLogged() ? appContext.getUserId() : 0);
        }

        /**
         * 把书籍id拼成"[id1,id2,...]"形式
         */
        public void buildBookIdString(List<MyAreaData> list){
                // Builds "[id1,id2,...]": ids 12 and 34 give "[12,34]". An empty list leaves an
                // empty buffer, and an exception inside the try, such as a null list, is caught
                // and also leaves the new empty buffer stored in bookIdBuffer.
                StringBuffer buffer = new StringBuffer("");
                try {
                        if (list.size()>0){
                                buffer.append("[");
                                for (MyAreaData bead : list) {
                                        buffer.append(bead.getBookid());
                                        buffer.append(",");
                                }
                                int count = buffer.length();
                                // Returning here skips the assignment below and keeps the previous
                                // bookIdBuffer.
                                if(count <= 1)return;
                                buffer.deleteCharAt(count-1);
                                buffer.append("]");
                        }
                } catch (Exception e) {
                }
                bookIdBuffer = buffer;
        }

        /**
         * Passing true hides the view with GONE and false makes it VISIBLE; callers pass true when
         * a section's list is empty. A null view is ignored.
         */
        private void setViewVisible(View view, boolean isVisable) {
                if (view != null) {
                        if (isVisable) {
                                view.setVisibility(View.GONE);
                        } else {
                                view.setVisibility(View.VISIBLE);
                        }
                }
        }

        @Override
        public void onClick(View v) {
                switch (v.getId()) {
                        case R.id.t_batch:
                                // 换一批被点击事件
                                if (homeStats != null)
                                        homeStats.onBatchClick();
                                // The batch text stays unclickable until loadAreaBatch's callback
                                // re-enables it, which blocks overlapping batch requests.
                                batchText.setClickable(false);
                                loadAreaBatch();
                                break;
                        // The picker images set sex directly and go through switchSex, which
                        // stores it with initSex and then loads data.
                        case R.id.s_boy:
                                sex = 1;
                                switchSex();
                                break;
                        case R.id.s_girl:
                                sex = 2;
                                switchSex();
                                break;
                        // Toggles between 1 and 2; a sex of 0 becomes 1. The new value is stored
                        // with setSex, an analytics event for the new side is recorded, and every
                        // section is reloaded without the cache.
                        case R.id.b_chessex:
                                sex = (sex==1)?2:1;
                                sexChessImage.setClickable(false);
                                if(sexDialog==null){
                                        sexDialog = new GenderHeadDialog(getActivity(), R.style.SexCustomDialog);
                                }
                                // The dialog is created once and reused on later switches.
                                sexSwitcher.exitWithDialog(sex,sexDialog);
                                if(appContext!=null){
                                        appContext.getApiClient().setSex(sex);
                                }
                                if(sex==1){
                                        if(homeStats!=null)
                                                homeStats.onSwitchBoy();
                                }else{
                                        if(homeStats!=null)
                                                homeStats.onSwitchGirl();
                                }
                                loadData(false);
                                break;
                        case R.id.iv_homepage_tiaoman:
                                if (homeStats != null)
                                        homeStats.onRankingClick();
                                Intent rank = new Intent(getActivity(), RankingActivity.class);
                                startActivity(rank);
                                break;
                        // Records a click event and opens the classification search screen.
                        case R.id.i_home_list:
                                if (homeStats != null) {
                                        homeStats.onClassifyClick();
                                        homeStats.onEvent("首页分类", 538);
                                }
                                AppUtils.startActivity(getActivity(), SearchClassifyActivity.class);
                                break;
                        case R.id.iv_homepage_search:
                                if (homeStats != null) {
                                        homeStats.onSearchClick();
                                        homeStats.onEvent("首页搜索", 537);
                                }
                                Intent intent = new Intent(getActivity(), SearchContentActivity.class);
                                startActivity(intent);
                                break;
                        case R.id.t_moreand_1:
                                // The fastest-rising more list is opened with type 1, which
                                // openMoreList maps to FastUpdataActivity.
                                trackRising("首页上升最快_更多", 507);
                                openMoreList(1, "上升最快");
                                break;
                        case R.id.t_moreand_2:
                                if (homeStats != null)
                                        homeStats.onHighScoreMore();
                                // The high-score list gets type 2 and the current section title as
                                // its name.
                                openHighScoreList(2, gaofenText.getText().toString().trim());
                                break;
                        case R.id.t_moreand_3:
                                // The weekly more list is opened with type 0, which openMoreList
                                // maps to PopularityRankingActivity.
                                trackWeekSentiment("首页一周人气_更多", 511);
                                openMoreList(0, "一周人气");
                                break;
                        case R.id.t_moreand_4:
                                if (homeStats != null)
                                        homeStats.onNewWorksMore();
                                // New works open the high-score screen with type 3 and the title
                                // taken from xinzuoText.
                                openHighScoreList(3, xinzuoText.getText().toString().trim());
                                break;
                        case R.id.t_moreand_5:
                                if (homeStats != null)
                                        homeStats.onJustUpdateMore();
                                // Just-updated, featured, burning and overseas more lists use
                                // types 4, 5, 6 and 7, all handled by BookMoreActivity.
                                openMoreList(4, ganggangText.getText().toString().trim());
                                break;
                        case R.id.friendship_fetter_top:
                                if (homeStats != null)
                                        homeStats.onFetterTopClick();
                                // The top image opens the first fetter ad only when one has been
                                // loaded.
                                if (fetterAds != null && fetterAds.size() > 0) {
                                        ActivityClickHandler.handle(getActivity(), fetterAds.get(0));
                                }
                                break;
                        case R.id.t_moreand_6:
                                if (homeStats != null)
                                        homeStats.onFetterMore();
                                openMoreList(5, youyiText.getText().toString().trim());
                                break;
                        case R.id.friendship_fetter_1:
                                // The first card reacts only when recommendData has at least one
                                // item, so taps before data arrives do nothing.
                                if (recommendData.size() >= 1) {
                                        if(homeStats!=null){
                                                homeStats.onFetterItemClick(1);
                                                homeStats.onRecommendClick();
                                                // The update-tag event is counted only when the card
                                                // currently shows a non-empty ScoreFormatter tag.
                                                String updateTagText= ScoreFormatter.format(recommendData.get(0).getAverage_score(), recommendData.get
                                                        (0).getGx_type(), recommendData.get(0).getIs_new_works(), 0,recommendData.get(0).getGrade_num());
                                                if(!TextUtils.isEmpty(updateTagText)){
                                                        homeStats.onUpdateTagClick();
                                                }
                                        }
                                        // view_type 0 opens the book in the default view; any
                                        // other value uses the alternate view.
                                        if (recommendData.get(0).getView_type() == 0) {
                                                BookNavigator.openByDefaultView(getActivity(), recommendData.get(0)
                                                                .getBookid());
                                        } else {
                                                BookNavigator.openByOtherView(getActivity(), recommendData.get(0)
                                                                .getBookid());
                                        }
                                        if (statsReporter != null) {
                                                // The click report carries the book id together with
                                                // the bracketed id list of all featured items.
                                                statsReporter.reportClick(recommendData.get(0).getBookid(), getBookIdBuffer().toString(),"rxgr","shouye");
                                        }
                                        trackRxgrClick();
                                }
                                break;
                        case R.id.friendship_fetter_2:
                                if (recommendData.size() > 1) {
                                        if (homeStats != null) {
                                                homeStats.onFetterItemClick(2);
                                                homeStats.onRecommendClick();
                                                String updateTagText= ScoreFormatter.format(recommendData.get(1).getAverage_score(), recommendData.get
                                                        (1).getGx_type(), recommendData.get(1).getIs_new_works(), 0,recommendData.get(1).getGrade_num());
                                                if(!TextUtils.isEmpty(updateTagText)){
                                                        homeStats.onUpdateTagClick();
                                                }
                                        }
                                        if (recommendData.get(1).getView_type() == 0) {
                                                BookNavigator.openByDefaultView(getActivity(), recommendData.get(1)
                                                                .getBookid());
                                        } else {
                                                BookNavigator.openByOtherView(getActivity(), recommendData.get(1)
                                                                .getBookid());
                                        }
                                        if (statsReporter != null) {
                                                statsReporter.reportClick(recommendData.get(1).getBookid(), getBookIdBuffer().toString(),"rxgr","shouye");
                                        }
                                        trackRxgrClick();
                                }
                                break;
                        case R.id.friendship_fetter_3:
                                if (recommendData.size() > 2) {
                                        if (homeStats != null) {
                                                homeStats.onFetterItemClick(3);
                                                homeStats.onRecommendClick();
                                                String updateTagText= ScoreFormatter.format(recommendData.get(2).getAverage_score(), recommendData.get
                                                        (2).getGx_type(), recommendData.get(2).getIs_new_works(), 0,recommendData.get(2).getGrade_num());
                                                if(!TextUtils.isEmpty(updateTagText)){
                                                        homeStats.onUpdateTagClick();
                                                }
                                        }
                                        if (recommendData.get(2).getView_type() == 0) {
                                                BookNavigator.openByDefaultView(getActivity(), recommendData.get(2)
                                                                .getBookid());
                                        } else {
                                                BookNavigator.openByOtherView(getActivity(), recommendData.get(2)
                                                                .getBookid());
                                        }
                                        if (statsReporter != null) {
                                                statsReporter.reportClick(recommendData.get(2).getBookid(), getBookIdBuffer().toString(),"rxgr","shouye");
                                        }
                                        trackRxgrClick();
                                }
                                break;
                        case R.id.t_moreand_7:
                                if (homeStats != null)
                                        homeStats.onBurningMore();
                                openMoreList(6, sexChessTitle.getText().toString().trim());
                                break;
                        case R.id.i_advertising:
                                if (homeStats != null)
                                        homeStats.onAdEvent("首页广告位1", 425);
                                if (adImageAds != null && adImageAds.size() > 0) {
                                        ActivityClickHandler.handle(getActivity(), adImageAds.get(0));
                                }
                                break;
                        case R.id.t_moreand_12:
                                // The guess-like event is counted only when no request is pending;
                                // loadGuessLike itself ignores the tap in that case.
                                if (loadingFlag && homeStats != null)
                                        homeStats.onEvent("猜你喜欢_换一批", 543);
                                loadGuessLike();
                                break;
                        case R.id.t_moreand_8:
                                if (homeStats != null)
                                        homeStats.onOverseasMore();
                                openMoreList(7, haiwaiText.getText().toString().trim());
                                break;
                        // Opens the novel home screen; t_moreand_9 is wired from both initTopViews
                        // and initTabViews.
                        case R.id.t_moreand_9:
                                Intent novelHomeActivity = new Intent(getActivity(), NovelHomePagerActivity.class);
                                startActivity(novelHomeActivity);
                                break;
                        default:
                                // Any other id is logged and ignored.
                                Logger.log(ZpNewHomeFragment.class.getSimpleName(), "错误点击事件");
                                return;
                }
        }

        /**
         * Reads sex from the AppContext singleton's API client rather than the field; a value
         * other than 1, including 2 or 0, records the girl event.
         */
        private void trackRxgrClick() {
                if(AppContext.getInstance().getApiClient().getSex()==1){
                        MobclickAgent.onEvent(getContext(),"event_tuijian_rxgr_boy");
                }else{
                        MobclickAgent.onEvent(getContext(),"event_tuijian_rxgr_girl");
                }
        }

        /**
         * Stores the picked sex with initSex, updates the switch icon, disables both picker images
         * and hides their labels so a second pick cannot start during the animation, then animates
         * the chosen frame and loads every section without the cache.
         */
        private void switchSex() {
                if (appContext != null) {
                        appContext.getApiClient().initSex(sex);
                }
                sexChessImage.setBackgroundResource(sex == 1 ? R.mipmap.zp_boy
                                : R.mipmap.zp_girl2);
                boyImage.setClickable(false);
                girlImage.setClickable(false);
                boyLabel.setVisibility(View.INVISIBLE);
                girlLabel.setVisibility(View.INVISIBLE);
                sexSwitcher.swapAndFly(sex == 1,   (sex==1)?boyCobView:girlCobView, boyImage, girlImage,screenWidth);
                loadData(false);
        }

        /**
         * Sends one event under the weekly-popularity key with the given label, its pv and uv
         * event names and the numeric event id.
         */
        public void trackWeekSentiment(String label, int eventID) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("首页一周人气", label);
                EventTracker.track(getContext(), map, "event_tuijian_yzrq_pv",
                                "event_tuijian_yzrq_uv", eventID);
        }

        /**
         * Same shape as trackWeekSentiment, using the fastest-rising key and event names.
         */
        public void trackRising(String label, int eventID) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("首页上升最快", label);
                EventTracker.track(getContext(), map, "event_tuijian_sszk_pv",
                                "event_tuijian_sszk_uv", eventID);
        }

        /**
         * Records the novel-zone more event with a fixed label and event id 503.
         */
        private void trackNovelZone(){
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("首页小说专区", "首页小说专区_更多");
                EventTracker.track(getContext(), map, "event_tuijian_xszq_pv",
                        "event_tuijian_xszq_uv", 503);
        }

        /********
         * <li>书籍更多activity跳转</li>
         *
         * @param id    跳转类型
         * @param label 栏目名称
         *****/
        private void openMoreList(int id, String label) {

                // Extras: type selects the screen and list, sex is the current value, and name is
                // added only when the label is non-empty. Type 0 opens PopularityRankingActivity,
                // 1 opens FastUpdataActivity, anything else BookMoreActivity.
                Intent intent = new Intent();
                intent.putExtra("type", id);
                intent.putExtra("sex", sex);
                if (!TextUtils.isEmpty(label))
                        intent.putExtra("name", label);
                if (id == 0) {
                        // 一周人气
                        intent.setClass(getActivity(), PopularityRankingActivity.class);
                } else if (id == 1) {
                        // 上升最快更多
                        intent.setClass(getActivity(), FastUpdataActivity.class);
                } else {
                        intent.setClass(getActivity(), BookMoreActivity.class);
                }
                startActivity(intent);
        }

        /********
         * <li>书籍高分更多activity跳转</li>
         *
         * @param id    跳转类型
         * @param label 栏目名称
         *****/
        private void openHighScoreList(int id, String label) {

                // Always opens HighsScoreBookActivity; callers pass type 2 for the type_var 2 area
                // and 3 for new works.
                Intent intent = new Intent();
                intent.putExtra("type", id);
                intent.putExtra("sex", sex);
                if (!TextUtils.isEmpty(label))
                        intent.putExtra("name", label);
                intent.setClass(getActivity(), HighsScoreBookActivity.class);
                startActivity(intent);
        }


        /**
         * Left empty: loading is started from onCreateView, pull refresh and sex changes rather
         * than this base-class hook.
         */
        @Override
        public void loadData() {
        }

        /**
         * Returns null; the view tree is built in onCreateView instead.
         */
        @Override
        public View createContentView() {
                return null;
        }

        /**
         * On tab selection, MainActivity is told to apply bottom bar state 1, then the history
         * hint is offered again; it appears only while showHistoryHint is still true.
         */
        @Override
        public void onTabRequest(int position) {
                if(getActivity() instanceof MainActivity){
                        ((MainActivity)getActivity()).applyBottomBarVisibility(1);
                }
                showHistoryTip();
        }

        /**
         * 推荐区布局
         */
        private LinearLayout customLayout;

        /**
         * 根据type值来获取对应的栏目code
         */
        private String getChannelCode(int type) {
                // Maps an exposure type from reportVisibleItems to the list tag sent in the
                // report; a type outside 0 to 9 yields an empty string.
                String code = "";
                switch (type) {
                        case 0:
                                code = "sszk";
                                break;

                        case 1:
                                code = "cnal";
                                break;

                        case 2:
                                code = "gfsz";
                                break;

                        case 3:
                                code = "yzrq";
                                break;

                        case 4:
                                code = "xzzc";
                                break;

                        case 5:
                                code = "gggx";
                                break;
                        case 6:
                                code = "xysn";
                                break;
                        case 7:
                                code = "cnxh";
                                break;
                        case 8:
                                code = "hwjx";
                                break;
                        case 9:
                                code = "rxgr";
                                break;
                }
                return code;
        }

        /**
         * 根据type值来获取对应的对象数据
         */
        private List<MyAreaData> getAreaDataByType(int type) {

                // Returns the data list behind an exposure type; types 0 and 3 (fastest rising and
                // weekly) and unlisted values return null, because those sections take ids from
                // view tags instead.
                List<MyAreaData> m = null;
                switch (type) {

                        case 1:
                                m = amwayData;
                                break;
                        case 2:
                                m = distractionData;
                                break;

                    case 4:
                        m = newGrassData;
                        break;
                        case 5:
                                m = justUpdateData;
                                break;
                        case 6:
                                m = burningData;
                                break;
                        case 7:
                                m = guessLikeData;
                                break;
                        case 8:
                                m = overseasData;
                                break;
                        case 9:
                                m = recommendData;
                                break;
                }
                return m;
        }

        /**
         * 收集相应控件的可见数据
         */
        private void reportVisibleItems() {

                // Builds one report per call with an entry for each section currently on screen;
                // the report is passed to statsReporter even when no section is visible.
                SMShowInfos smShowInfos = new SMShowInfos();
                ArrayList<SMInfos> smInfosList = new ArrayList<SMInfos>();

                // 上升最快
                collectVisibleList(risingList, 0, smInfosList);
                // Grid sections take ids from their data lists by child index, using the types
                // that getAreaDataByType and getChannelCode expect.
                collectVisibleListWithInfo(amwayList, 1, smShowInfos, smInfosList);
                collectVisibleListWithInfo(distractionList, 2, smShowInfos, smInfosList);
                // 一周人气
                collectVisibleList(weekSentimentList, 3, smInfosList);
                // 新作
                collectVisibleListWithInfo(newGrassList, 4, smShowInfos, smInfosList);
                // 刚刚更新
                collectVisibleListWithInfo(justUpdateList, 5, smShowInfos, smInfosList);
                // 狂热燃烧
                collectVisibleListWithInfo(burningList, 6, smShowInfos, smInfosList);
                // 你可能也喜欢
                collectVisibleListWithInfo(guessLikeList, 7, smShowInfos, smInfosList);
                // 精彩海外及文艺
                collectVisibleListWithInfo(overseasList, 8, smShowInfos, smInfosList);
                // 推荐区
                collectVisibleLayout(customLayout, 9, smInfosList);

                // Fixed page fields plus user id and device id identify the reporting context.
                smShowInfos.setUi("0");
                smShowInfos.setUi_id("0");
                smShowInfos.setUserid(appContext.getUserId());
                smShowInfos.setChannel("shouye");
                smShowInfos.setDeviceId(appContext.getAppDeviceId());
                smShowInfos.setUserid(appContext.getUserId());
                smShowInfos.setInfos(smInfosList);
                if (statsReporter != null)
                        statsReporter.reportShow(smShowInfos, getContext());

        }

        /**
         * 判断控件某一item是否展示,id取自子view的tag
         *
         * @param listview
         * @param type
         * @param smInfosList
         */
        private void collectVisibleList(RecyclerView listview, int type,
                        ArrayList<SMInfos> smInfosList) {
                // Used for the row-based horizontal lists: each child is a LinearLayout row whose
                // LinearLayout children carry the book id as their tag, and only children with a
                // visible part are collected. Any exception, such as a child that is not a
                // LinearLayout, is caught and that section is left out of the report.
                try {
                        Rect listviewRect = new Rect();
                        scrollView.getHitRect(listviewRect);
                        // getLocalVisibleRect returns false when the list has no on-screen part,
                        // so off-screen sections add no entry.
                        if (listview.getLocalVisibleRect(listviewRect)) {
                                SMInfos smInfos = new SMInfos();
                                smInfos.setBookid(0);
                                smInfos.setListTag(getChannelCode(type));
                                int childCount = listview.getChildCount();
                                ArrayList<Object> displayedIds = new ArrayList<Object>();
                                for (int i = 0; i < childCount; i++) {

                                        if (listview.getChildAt(i).getLocalVisibleRect(listviewRect)) {
                                                LinearLayout ll = (LinearLayout) listview.getChildAt(i);
                                                int innerCount = ll.getChildCount();
                                                for (int j = 0; j < innerCount; j++) {
                                                        if (ll
                                                                        .getChildAt(j)
                                                                        .getLocalVisibleRect(listviewRect)) {
                                                                displayedIds.add(((LinearLayout) ll.getChildAt(j)).getTag());
                                                        }
                                                }
                                        }
                                }
                                smInfos.setDisplayedIds(displayedIds);
                                smInfosList.add(smInfos);
                        }

                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        /**
         * 判断控件某一item是否展示,id取自栏目数据
         */
        private void collectVisibleListWithInfo(RecyclerView listview, int type,
                        SMShowInfos smShowInfos, ArrayList<SMInfos> smInfosList) {
                try {
                        Rect listviewRect = new Rect();
                        scrollView.getHitRect(listviewRect);
                        // A visible section adds one entry, with an empty id list when none of its
                        // children is visible.
                        if (listview.getLocalVisibleRect(listviewRect)) {
                                SMInfos smInfos = new SMInfos();
                                smInfos.setBookid(0);
                                smInfos.setListTag(getChannelCode(type));
                                int childCount = listview.getChildCount();
                                ArrayList<Object> displayedIds = new ArrayList<Object>();
                                List<MyAreaData> areaData = getAreaDataByType(type);
                                for (int i = 0; i < childCount; i++) {
                                        if 	(listview.getChildAt(i).getLocalVisibleRect(listviewRect)) {
                                                Log.i("ZpNewHomeFragment",type+"可见");
                                                // The i-th attached child is paired with the i-th
                                                // item of the section data; the bounds check keeps
                                                // an index past the data's end from being read.
                                                if (areaData != null && i < areaData.size()) {
                                                        displayedIds.add(areaData.get(i).getBookid());
                                                }
                                        }
                                }
                                smInfos.setDisplayedIds(displayedIds);
                                smInfosList.add(smInfos);
                        } else{
                                Log.i("ZpNewHomeFragment",type+"不可见");
                        }

                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        /**
         * 推荐区可见时收集全部书籍id
         */
        private void collectVisibleLayout(LinearLayout layout, int type,
                        ArrayList<SMInfos> smInfosList) {
                // The featured block is reported as a whole: when any part of customLayout is
                // visible, every recommendData id is added, and a null list adds no entry.
                Rect listviewRect = new Rect();
                scrollView.getHitRect(listviewRect);
                if (layout.getLocalVisibleRect(listviewRect)) {
                        SMInfos smInfos = new SMInfos();
                        smInfos.setBookid(0);
                        smInfos.setListTag(getChannelCode(type));
                        ArrayList<Object> displayedIds = new ArrayList<Object>();
                        List<MyAreaData> areaData = getAreaDataByType(type);
                        if (areaData != null) {
                                for (MyAreaData bead : areaData) {
                                        displayedIds.add(bead.getBookid());
                                }
                                smInfos.setDisplayedIds(displayedIds);
                                smInfosList.add(smInfos);
                        }
                }
        }

        /**
         * Image ad view, assigned in initViews; tapping it opens the first loaded image ad.
         */
        private SimpleDraweeView advertisingImage;

        /**
         * 设置推荐封面高度
         */
        public void setBannerHeight(SimpleDraweeView topView) {
                // Covers get one third of the screen width divided by 0.75 as height, for example
                // 1080 / 3 / 0.75 = 480 pixels; the cast requires the view's parent to be a
                // FrameLayout.
                FrameLayout.LayoutParams topLayoutParams = (FrameLayout.LayoutParams) topView.getLayoutParams();
                topLayoutParams.height = (int) ((float) screenWidth / 3.0 / 0.75);
                topView.setLayoutParams(topLayoutParams);
        }

        /**
         * Top banner holder created in initViews with a square frame and filled by onBannerAds.
         */
        private MainBannerHolder bannerHolder;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so touches that reach the root view are not
                // passed on to views behind this fragment.
                return true;
        }
}
