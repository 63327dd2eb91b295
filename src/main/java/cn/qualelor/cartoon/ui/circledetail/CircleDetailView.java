/*
 * Runs a circle's detail screen. createView inflates the layout and reads the circle id and flags
 * from the hosting activity's intent. initViews wires the views and asks CircleApi for the circle;
 * its callbacks (onCircleDetailLoaded, onJoinResult, onSignResult, onQuitResult) fill in the
 * header, join button, sign-in state and notice rows. Below the header, a three-page ViewPager of
 * post-list fragments stays in step with the tab labels and sliding indicator through selectTab
 * and onPageSelected. Posting, ranking and signing in require membership, so they first offer a
 * join dialog and store the action to resume in pendingJoinAction, which comes back as the tag of
 * onJoinResult. Leaving the screen may show a join prompt based on stored read counts, and
 * finishPage can hand a membership result back to the caller.
 */
package cn.qualelor.cartoon.ui.circledetail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.CircleDetailInfo;
import cn.qualelor.cartoon.bean.CircleSignBean;
import cn.qualelor.cartoon.bean.SquareCardEventInfo;
import cn.qualelor.cartoon.bean.SquareCircleTimesBean;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.ImageUrlUtils;
import cn.qualelor.cartoon.common.ScreenUtils;
import cn.qualelor.cartoon.event.CardRefreshEvent;
import cn.qualelor.cartoon.view.BaseView;
import cn.qualelor.cartoon.contract.CircleDetailCallback;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.dialog.ConfirmDialog;
import cn.qualelor.cartoon.dialog.PostMenuPopup;
import cn.qualelor.cartoon.dialog.RankDialog;
import cn.qualelor.cartoon.presenter.CircleApi;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.ResponseParser;
import cn.qualelor.cartoon.util2.StatusBarUtils;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.ui.cartoon.CartoonDetailsActivity;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;
import cn.qualelor.cartoon.ui.newsquare.CirclePostListFragment;
import cn.qualelor.cartoon.ui.newsquare.ChongQuanRankDetialActivity;
import cn.qualelor.cartoon.ui.newsquare.PublishCardActivity;
import cn.qualelor.cartoon.ui.newsquare.SquareAllTabFragment;
import cn.qualelor.cartoon.ui.newsquare.SquareCircleDetailActivity;
import cn.qualelor.cartoon.ui.newsquare.SquareHotTabFragment;
import cn.qualelor.cartoon.ui.newsquare.SquareNewTabFragment;
import cn.qualelor.cartoon.ui.newsquare.ZpInsectCircleDataActivity;
import cn.qualelor.cartoon.ui.square.SquareMyFoucusActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.facebook.drawee.view.SimpleDraweeView;
import com.scrollable.ScrollableLayout;
import com.transferee.transfer.Transferee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CircleDetailView implements ViewPager.OnPageChangeListener,View.OnClickListener,View.OnTouchListener,BaseView,CircleDetailCallback {

    private View rootView;
    private Context context;
    private AppContext appContext;
    private CircleApi circleApi;
    private DisplayImageOptions displayOptions;

    private PublishCooldown cooldown;
    /**
     * Request code for the publish screen, used both by the edit button and by the resumed action
     * after a join with tag 3.
     */
    final public static int REQUEST_CODE_PUBLISH = 100;
    /**
     * Request code shared by openCardDetail and openNoticeDetail when they open a post's detail
     * screen.
     */
    private int requestCodeCard = 1;
    /**
     * Request code for the weekly rank detail screen opened from the week-rank row.
     */
    final public static int REQUEST_CODE_RANK = 101;

    private RelativeLayout rootLayout;
    private RelativeLayout titleBar;
    private ViewPager viewPager;
    /**
     * Rate limiter created in createView; tryProceed gates both the edit button and the join
     * button.
     */
    private PublishCooldown publishCooldown;
    private TextView allTab;
    private TextView newTab;
    private TextView hotTab;
    private ScrollableLayout scrollLayout;
    private ImageView tabIndicator;

    private TextView redDotText;
    private TextView redDotText2;

    private TextView titleText;
    private TextView tvManager;

    private ImageView backImage;
    private ImageView headerBackImage;

    /**
     * Supplied by the host through setScreenWidth. initTabIndicator reads it on the first pre-draw
     * pass, so it stays 0 unless it is set before then.
     */
    private int screenWidth;
    /**
     * Width of the indicator image, a quarter of the first tab's width, computed once on the first
     * pre-draw pass; moveIndicatorTo centers on it.
     */
    private int tabWidth;
    /**
     * Tab the indicator currently sits under; moveIndicatorTo animates from here and then replaces
     * it.
     */
    private TextView selectedTab;

    private FragmentManager fragmentManager;

    private TabPagerAdapter pagerAdapter;
    private Transferee transferHelper;

    /**
     * Membership flag from the server, where 0 means not joined. Every join-first dialog branches
     * on it; onJoinResult sets it to 1 and onQuitResult sets it back to 0.
     */
    private int joinState;
    /**
     * Page the screen should show. It comes from the pagetype extra, is updated by selectTab and
     * onPageSelected, and restoreTab compares it with the pager.
     */
    private int pageIndex;
    private final int TAB_ALL = 1;
    private final int TAB_NEW = 2;
    private final int TAB_HOT = 3;
    /**
     * Makes the pre-draw listener set up the indicator only on the first frame instead of on every
     * redraw.
     */
    boolean preDrawDone = false;

    private ViewTreeObserver viewTreeObserver;

    private SimpleDraweeView headerImage;
    private TextView circleNameText;
    private TextView memberText;
    private TextView postText;
    private Button joinButton;
    private TextView introductionText;

    private TextView readCartoonLine;
    private LinearLayout readCartoonLayout;

    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionButton editButton;

    private EventTracker2 statTracker;

    /**
     * Set true after a successful join and false after a quit; finishPage turns it into the
     * isFocus result value 1 or 2.
     */
    private boolean joinedInSession = false;
    /**
     * Read from the isFocus extra; only when it is true does finishPage attach a result for the
     * caller.
     */
    private boolean isFocusSource = false;

    /**
     * Counts join or quit requests sent from the join button; finishPage returns a result only
     * when it is non-zero.
     */
    private int changeCount = 0;

    /**
     * Each tab's fragment is built lazily by TabFragmentFactory and cached here, so the pager and
     * every createTab caller get the same instance.
     */
    private SquareAllTabFragment allFragment;
    private SquareNewTabFragment newFragment;
    private SquareHotTabFragment hotFragment;
    List<Fragment> fragments = new ArrayList<Fragment>();


    /**
     * Latest detail from the server, null until the first onCircleDetailLoaded; the publish and
     * read-cartoon branches check for that.
     */
    private CircleDetailInfo circleInfo;
    private ArrayList<CircleDetailInfo.NoticeInfo> noticeList;

    private int circleId;
    private boolean hasJoinedFlag;
    /**
     * Role value from the server. Values equal to masterValue or subMasterValue switch the labels
     * to the manage text and block quitting.
     */
    private int masterRole;
    /**
     * Member count kept locally so the label can change on join (+1) and quit (-1) without
     * reloading.
     */
    private int memberCount;
    /**
     * Post count kept locally; a non-full card refresh event lowers it by one.
     */
    private int articleCount;

    private RankDialog rankDialog;

    private ConfirmDialog joinDialog;
    private ConfirmDialog leaveDialog;
    /**
     * Action to resume after joining: 0 join button, 1 sign-in, 2 rank, 3 publish. It is sent as
     * the tag of loadCircleInfo and read back in onJoinResult; the leave dialog sends LEAVE_ACTION
     * (4) instead.
     */
    private int pendingJoinAction = 0;
    private int LEAVE_ACTION = 4;
    /**
     * Zero-based index of the visible pager page, set in onPageSelected; refresh, card events and
     * refresh tracking all target this tab.
     */
    private int currentTab;
    /**
     * Server sign values are compared against these: 1 means signed today, 0 means not yet signed.
     */
    private int signedValue = 1;
    private int unsignedValue = 0;
    private int masterValue = 1;
    private int subMasterValue = 2;

    private LinearLayout noticeLayout;
    private SimpleDraweeView blurImage;
    private SimpleDraweeView headerFlagImage;
    private LinearLayout maskLayout;
    private LinearLayout headerLayout;

    private TextView rankText;
    private LinearLayout rankLayout;
    private RelativeLayout weekRankLayout;
    private ImageView signIcon;
    private TextView signText;
    private LinearLayout signLayout;

    private FrameLayout contentFrame;

    private TextView managerText;
    private boolean needRefresh;
    private SwipeRefreshLayout swipeRefreshSecondary;

    public CircleDetailView() {}

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Context context) {
        // With a non-null container, inflate attaches the layout to it and returns the container,
        // so rootView is then the container itself.
        rootView = inflater.inflate(R.layout.activity_square_circle_detail, container);
        // If this comes back null, initViews stops right after finding the content frame and no
        // views are wired.
        appContext = AppUtils.getAppContext(context);
        publishCooldown = new PublishCooldown();
        this.initContext(context);
    }

    private void initContext(Context context) {
        this.context = context;
        statTracker = new EventTracker2(this.context);
        // initServices runs before the extras are read, so transferHelper already exists when
        // fragments are later built with it.
        initServices();
        this.loadIntentExtras();
    }

    private void loadIntentExtras() {
        // The cast requires the host context to be an Activity; any other context throws
        // ClassCastException here.
        Activity activity = (Activity) context;
        Intent intent = activity.getIntent();
        // Missing extras fall back to circle id 0, both flags false, and page 0.
        circleId = intent.getIntExtra("circleId", 0);
        needRefresh = intent.getBooleanExtra("needRefresh",false);
        isFocusSource = intent.getBooleanExtra("isFocus",false);
        pageIndex=intent.getIntExtra("pagetype", 0);
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    /**
     * Must run after createView. Views are found and listeners bound before loadCircleDetail is
     * called, because the detail callback writes straight into those views.
     */
    public void initViews() {

        cooldown = new PublishCooldown();
        contentFrame = ((FrameLayout) rootView.findViewById(android.R.id.content));

        if(appContext == null) {
            return;
        }

        // This object is the callback target, so the API's results come back through
        // onCircleDetailLoaded, onJoinResult, onSignResult and onQuitResult.
        circleApi = new CircleApi(this,circleId);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.activity_square_circle_detail);
        scrollLayout = (ScrollableLayout) rootView.findViewById(R.id.sl_root);
        titleBar = (RelativeLayout) rootView.findViewById(R.id.ll_title_bar);
        viewPager = (ViewPager) rootView.findViewById(R.id.vp_circle_detail);

        titleText=(TextView) rootView.findViewById(R.id.tv_title_bar_name);
        backImage=(ImageView) rootView.findViewById(R.id.iv_back);
        tvManager=(TextView) rootView.findViewById(R.id.tv_manager);
        editButton = (FloatingActionButton) rootView.findViewById(R.id.fab_square_edit);
        redDotText2 = (TextView) rootView.findViewById(R.id.tv_red_btn2);

        tabIndicator = (ImageView) rootView.findViewById(R.id.square_imgTransTab);
        allTab = (TextView) rootView.findViewById(R.id.square_all);
        newTab = (TextView) rootView.findViewById(R.id.square_new);
        hotTab = (TextView) rootView.findViewById(R.id.square_hot);

        // onTouch always returns true, so the title bar consumes every touch and nothing beneath
        // it receives one.
        titleBar.setOnTouchListener(this);

        viewTreeObserver = rootView.getViewTreeObserver();
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // tab widths are only known once laid out
                if (!preDrawDone) {
                    initTabIndicator();
                    preDrawDone = true;
                }
                // Returning true lets the current frame be drawn.
                return true;
            }
        });
        findViews();
        setupPager();

        try {
            // Alpha 100 of 255 dims the header mask, and the flag image is drawn at half opacity;
            // any exception, such as a missing background, is printed and ignored.
            maskLayout.getBackground().setAlpha(100);
            headerFlagImage.setAlpha(0.5f);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        setupPager();

        // The first load passes true as its last argument, while every pull or event refresh
        // passes false.
        circleApi.loadCircleDetail(circleId, appContext.getUserId(), true);
    }

    /**
     * Runs once, after layout, so tab widths are real. It marks the first tab selected and slides
     * the indicator under it.
     */
    private void initTabIndicator() {
        selectedTab = allTab;
        allTab.setSelected(true);
        if (tabWidth == 0) {
            ViewGroup.LayoutParams params = tabIndicator.getLayoutParams();
            // Example: a 360 px wide first tab gives a 90 px indicator; the width is only computed
            // while tabWidth is still 0.
            tabWidth = allTab.getWidth() / 4;
            params.width = tabWidth;
            tabIndicator.setLayoutParams(params);
        }

        // Example: with screenWidth 1080 and a 360 px tab, x = 270 - 90 = 180, so the indicator
        // moves 180 px right of its layout position.
        int x = (screenWidth / 4) - (allTab.getWidth() / 4);
        TranslateAnimation anim = new TranslateAnimation(0, x, 0, 0);
        anim.setDuration(50);
        // A TranslateAnimation does not move the view itself, so fillAfter is what keeps the
        // indicator at its end position once the 50 ms run ends.
        anim.setFillAfter(true);
        tabIndicator.startAnimation(anim);
    }

    private void findViews() {

        LinearLayout linlayoutbar = (LinearLayout) rootView.findViewById(R.id.linlayoutbar);
        StatusBarUtils statusBarUtils = new StatusBarUtils();
        // Pads the bar below the status bar so the header content is not drawn under it.
        statusBarUtils.applyStatusBarPadding(context,linlayoutbar);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(R.color.ks_yellow);


        signLayout=(LinearLayout) rootView.findViewById(R.id.ll_circle_detail_qiandao);
        signIcon=(ImageView) rootView.findViewById(R.id.iv_sign);
        signText =(TextView) rootView.findViewById(R.id.tv_circle_detail_qiandao);
        rankLayout=(LinearLayout) rootView.findViewById(R.id.ll_circle_detail_dabang);
        rankText =(TextView) rootView.findViewById(R.id.tv_circle_detail_rank);
        weekRankLayout = (RelativeLayout) rootView.findViewById(R.id.rl_circle_detail_week_rank);
        noticeLayout =(LinearLayout) rootView.findViewById(R.id.ll_circle_detail_notice);
        headerBackImage =(ImageView) rootView.findViewById(R.id.iv_circle_detail_back);
        managerText =(TextView) rootView.findViewById(R.id.tv_circle_detail_manager);

        blurImage = (SimpleDraweeView) rootView.findViewById(R.id.iv_blur);
        headerLayout = (LinearLayout) rootView.findViewById(R.id.ll_circle_detail_header);
        maskLayout = (LinearLayout) rootView.findViewById(R.id.ll_mengban);
        headerFlagImage = (SimpleDraweeView) rootView.findViewById(R.id.img_header_flag);
        headerImage = (SimpleDraweeView) rootView.findViewById(R.id.img_header);
        circleNameText = (TextView) rootView.findViewById(R.id.tv_circle_name);
        memberText = (TextView) rootView.findViewById(R.id.tv_circle_menber);
        postText = (TextView) rootView.findViewById(R.id.tv_circle_post);
        introductionText = (TextView) rootView.findViewById(R.id.tv_circle_introduction);
        joinButton = (Button) rootView.findViewById(R.id.btn_join_circle);

        readCartoonLayout = (LinearLayout) rootView.findViewById(R.id.ll_square_read_cartoon);
        readCartoonLine= (TextView) rootView.findViewById(R.id.line_read_cartoon);
        redDotText = (TextView) rootView.findViewById(R.id.tv_red_btn);


        try {
            maskLayout.getBackground().setAlpha(100);
            headerFlagImage.setAlpha(0.5f);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        bindListeners();
    }

    /**
     * The fragment manager is only taken from a SquareCircleDetailActivity host; for any other
     * context the field keeps its previous value.
     */
    private void setupPager() {

        if (context instanceof SquareCircleDetailActivity) {
            fragmentManager = ((SquareCircleDetailActivity) context).getSupportFragmentManager();
        }
        // A limit of 3 keeps every tab's page alive off screen, so switching tabs does not rebuild
        // their lists.
        viewPager.setOffscreenPageLimit(3);
        pagerAdapter = new TabPagerAdapter(fragmentManager);
        // Hands the image viewer to the fragment of the tab at currentTab, which is 0 on first
        // setup.
        pagerAdapter.applyTransferHelper(transferHelper);
        viewPager.setAdapter(pagerAdapter);
        // ScrollableLayout has to know which list scrolls inside it; it starts with tab 0, and
        // onPageSelected updates it on each page change.
        scrollLayout.getHelper().setCurrentScrollableContainer(pagerAdapter.createTab(0));
    }

    private void bindListeners() {

        viewPager.addOnPageChangeListener(this);
        allTab.setOnClickListener(this);
        newTab.setOnClickListener(this);
        hotTab.setOnClickListener(this);
        backImage.setOnClickListener(this);
        headerBackImage.setOnClickListener(this);
        rankLayout.setOnClickListener(this);
        joinButton.setOnClickListener(this);
        weekRankLayout.setOnClickListener(this);
        headerImage.setOnClickListener(this);
        managerText.setOnClickListener(this);
        readCartoonLayout.setOnClickListener(this);
        tvManager.setOnClickListener(this);
        editButton.setOnClickListener(this);

        // A pull reloads both the header data and the current tab's list from page 0. The spinner
        // is stopped by the PostListCallback that createTab installs on the fragment.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                circleApi.loadCircleDetail(circleId, appContext.getUserId(), false);
                // createTab returns the cached fragment but also reinstalls its callback and logs
                // a tab tracking event.
                CirclePostListFragment curFragment = pagerAdapter.createTab(currentTab);
                curFragment.setTabType(currentTab);
                curFragment.loadPosts(0, false);
                if (statTracker != null) {
                    trackRefresh();
                }
            }
        });

        scrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int currentY, int maxScrollY) {
                int scollY = Math.abs(currentY);
                // Pull-to-refresh works only at the very top. Otherwise a downward drag inside
                // scrolled content would start a refresh instead of scrolling back.
                if (scollY == 0) {
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
                // The collapsed title bar appears once the header has scrolled more than 30 dp and
                // hides again above that.
                int titleThreshold = (int) DensityUtils.dp2px(context, 30);
                int maxY = (int) DensityUtils.dp2px(context, 210);
                if (scollY > titleThreshold) {
                    titleBar.setVisibility(View.VISIBLE);
                } else {
                    titleBar.setVisibility(View.GONE);
                }
                // fade the title bar in with the scroll, never below alpha 50/255
                float value = scollY / (float) maxY;
                if (value > 1) {
                    value = 1f;
                }
                if (value < 0) {
                    value = 0f;
                }
                // Example: with maxY equal to 210 dp, scrolling half of it gives value 0.5 and
                // alpha 127; a 10 dp scroll gives about 12, which is raised to 50.
                int bottom = 50;
                int mAlpha = (int) (255 * value);
                if (mAlpha < bottom) {
                    mAlpha = bottom;
                }
                titleBar.setAlpha(mAlpha / 255.0f);
            }
        });
    }

    /**
     * Sends one refresh event per tab index 0, 1 or 2; any other index sends nothing.
     */
    private void trackRefresh() {
        switch (currentTab) {
            case 0:
                statTracker.trackEvent("圈子详情页->全部tab->下拉刷新", 430);
                break;
            case 1:
                statTracker.trackEvent("圈子详情页->最新tab->下拉刷新", 431);
                break;
            case 2:
                statTracker.trackEvent("圈子详情页->最热tab->下拉刷新", 432);
                break;
        }
    }

    @Override
    public View getView() {
        return this.rootView;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.square_all:
                selectTab(0);
                break;
            case R.id.square_new:
                selectTab(1);
                break;
            case R.id.square_hot:
                selectTab(2);
                break;
            case R.id.fab_square_edit:
                // Publishing goes ahead only when the network check returns false and the cooldown
                // allows it. Then come, in order, the login check, the loaded circle detail, a
                // bound phone number and membership.
                if (!appContext.checkNetworkAndTip()&&publishCooldown.tryProceed(context)) {
                    if (appContext.isUserLogged()) {
                        if (circleInfo != null) {
                            // Users without a stored mobile number are sent to phone binding and
                            // go no further.
                            if (TextUtils.isEmpty(appContext.getMobile())) {
                                AppUtils.goToBindPhone(context);
                                return;
                            }
                            statTracker.trackEvent("圈子详情页->发帖",391);
                            // Non-members get the join dialog, with 3 recorded so that a
                            // successful join opens the publish screen from onJoinResult.
                            if (joinState == 0) {
                                pendingJoinAction = 3;
                                // The dialog is reused once built. Its callback reads
                                // pendingJoinAction at click time, so the branch that showed it
                                // last decides which action resumes; the content, icon and button
                                // texts are reset on each show.
                                if (joinDialog == null) {
                                    joinDialog = new ConfirmDialog(context, context.getResources().getString(R.string.isJoinCircle), context.getResources().getString(R.string.to_card_before_join_circle), new ConfirmDialog.Callback() {

                                        @Override
                                        public void onPositive() {
                                            circleApi.loadCircleInfo(pendingJoinAction, appContext.getUserId());
                                            trackSendJoinClick();
                                        }

                                        @Override
                                        public void onNegative() {
                                        }
                                    }, true);
                                }
                                joinDialog.setContentRes(R.string.to_card_before_join_circle);
                                joinDialog.setIcon(R.drawable.icon_chongniang_join_circle);
                                joinDialog.setSureRes(R.string.tempNo_join);
                                joinDialog.setCancelRes(R.string.at_once_join);
                                joinDialog.show();
                                trackSendPopShow();
                                return;
                            }
                            trackSendArticleClick();
                            // Members go straight to the publish screen with the circle id and
                            // name, and the result comes back under REQUEST_CODE_PUBLISH.
                            Intent intent = new Intent(context,
                                    PublishCardActivity.class);
                            intent.putExtra("cid", circleId);
                            intent.putExtra("task", 2);
                            intent.putExtra("is_from_home", false);
                            intent.putExtra("circle_name", circleInfo.getName());
                            ((Activity) context).startActivityForResult(intent, REQUEST_CODE_PUBLISH);
                        }
                    } else {
                        AppUtils.goToLogin(context);
                    }
                }
                break;
            case R.id.iv_back:
                handleBack();
                break;
            case R.id.tv_manager:
            // Both manager labels open the circle data screen, passing the role value as
            // is_master; logged-out users are sent to login.
            case R.id.tv_circle_detail_manager:
                if (statTracker != null) {
                    statTracker.trackClickEvent("圈子->点击资料（管理）", 555);
                }
                if (appContext.isUserLogged()) {
                    Intent intent = new Intent(context, ZpInsectCircleDataActivity.class);
                    intent.putExtra("cid", circleId);
                    intent.putExtra("is_master", masterRole);
                    AppUtils.startActivity(context, ZpInsectCircleDataActivity.class, intent, false);
                } else {
                    AppUtils.goToLogin(context);
                }
                break;
            case R.id.iv_circle_detail_back:
                handleBack();
                break;
            case R.id.btn_join_circle:

                // The join button resets pendingJoinAction to 0, so a successful join only updates
                // the UI and resumes nothing.
                if (publishCooldown.tryProceed(context)) {
                    pendingJoinAction = 0;
                    if (appContext.isUserLogged()) {
                        joinOrQuit();
                    } else {
                        AppUtils.goToLogin(context);
                    }
                }
                break;
            case R.id.ll_circle_detail_dabang:
                if (appContext.isUserLogged()) {
                    // Non-members get the join dialog with action 2. Members see rankDialog, which
                    // exists only after the first detail load, so before that the click shows
                    // nothing.
                    if (joinState == 0) {
                        pendingJoinAction = 2;
                        if (joinDialog == null) {
                            joinDialog = new ConfirmDialog(context, "是否加入该圈子", context.getResources().getString(R.string.before_dabang), new ConfirmDialog.Callback() {

                                @Override
                                public void onPositive() {
                                    circleApi.loadCircleInfo(pendingJoinAction, appContext.getUserId());
                                    trackRankJoinClick();
                                }

                                @Override
                                public void onNegative() {
                                }
                            }, true);
                        }
                        joinDialog.setContentRes(R.string.before_dabang);
                        joinDialog.setIcon(R.drawable.icon_chongniang_join_circle);
                        joinDialog.setSureRes(R.string.tempNo_join);
                        joinDialog.setCancelRes(R.string.at_once_join);
                        joinDialog.show();
                        trackRankPopShow();
                    } else {
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("广场_虫圈详情_打榜", "广场_虫圈详情_打榜");
                        EventTracker.track(context, hashMap, "event_plaza_circle_details_hit_list_pv",
                                "event_plaza_circle_details_hit_list_uv", 265);
                        if (rankDialog != null) {
                            rankDialog.show();
                        }
                    }
                } else {
                    AppUtils.goToLogin(context);
                }

                break;
            case R.id.ll_square_read_cartoon:
                if (circleInfo != null) {
                    if (statTracker != null) {
                        statTracker.trackClickEvent("圈子->漫画", 554);
                    }
                    // Relation type 0 opens CartoonDetailsActivity and type 2 opens
                    // TiaomanNewDetailActivity, each with the related id under its own extra key;
                    // other types do nothing.
                    if(circleInfo.getRelation_type() == 0) {
                        Intent intent = new Intent(context, CartoonDetailsActivity.class);
                        intent.putExtra("BookId", circleInfo.getRelation_id());
                        context.startActivity(intent);
                    } else if(circleInfo.getRelation_type() == 2) {
                        Intent intent = new Intent(context, TiaomanNewDetailActivity.class);
                        intent.putExtra("bookid", circleInfo.getRelation_id());
                        context.startActivity(intent);
                    }
                }
                break;
            case R.id.rl_circle_detail_week_rank:
                // The week-rank row is not gated on login; it opens the rank detail with the
                // current join state and returns under REQUEST_CODE_RANK.
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("广场_虫圈详情_打榜详情(查看按钮)", "广场_虫圈详情_打榜详情(查看按钮)");
                EventTracker.track(context, hashMap, "event_plaza_circle_details_hit_list_read_pv",
                        "event_plaza_circle_details_hit_list_read_uv", 260);
                Intent intent = new Intent(context, ChongQuanRankDetialActivity.class);
                intent.putExtra("circleId", circleId);
                intent.putExtra("isJoin", joinState);
                ((Activity) context).startActivityForResult(intent, REQUEST_CODE_RANK);
                break;
        }
    }

    private void initServices() {
        // Loads the shared image display options and creates the default Transferee;
        // setTransferHelper can replace it later.
        displayOptions = AppContext.getDisplayOptions(context);
        transferHelper = Transferee.getDefault(context);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Called for swipes and for setCurrentItem changes. It records the page, points the scroll
     * helper at that tab's list and syncs the labels through selectTab.
     */
    @Override
    public void onPageSelected(int position) {

        pageIndex=position;
        currentTab = position;
        scrollLayout.getHelper().setCurrentScrollableContainer(pagerAdapter.createTab(position));

        selectTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    /**
     * Any location other than 0 or 1 is treated as the third tab. The indicator moves before the
     * selected flags change, because moveIndicatorTo reads the old selectedTab.
     */
    public void selectTab(int location) {

        this.pageIndex=location;
        if (location == 0) {
            moveIndicatorTo(allTab);
            allTab.setSelected(true);
            newTab.setSelected(false);
            hotTab.setSelected(false);
            // A change of page here fires onPageSelected, which updates currentTab and the scroll
            // container for tab clicks too.
            viewPager.setCurrentItem(location);
        } else if (location == 1) {
            moveIndicatorTo(newTab);
            newTab.setSelected(true);
            hotTab.setSelected(false);
            allTab.setSelected(false);
            viewPager.setCurrentItem(location);
        } else {
            moveIndicatorTo(hotTab);
            hotTab.setSelected(true);
            newTab.setSelected(false);
            allTab.setSelected(false);
            viewPager.setCurrentItem(location);
        }
    }

    public void setTransferHelper(Transferee transferHelper) {
        this.transferHelper = transferHelper;
    }

    @Override
    public void onCircleDetailLoaded(String baseUrl, final CircleDetailInfo info, boolean needRefresh) {
        // Stored before any view work, because the sign, publish and read-cartoon handlers read
        // circleInfo later.
        circleInfo = info;
        String circleName = info.getName();
        titleText.setText(circleName);
        circleNameText.setText(circleName);
        // The head path is appended to baseUrl and reused for both the 70 dp thumbnail and the
        // full-width blurred backdrop.
        String imgUrl = baseUrl + info.getHead();

        int px = (int) DensityUtils.dp2px(this.context, 70);
        String trueUrl = ImageUrlUtils.buildThumbUrl(imgUrl,px,px);

        // A null URL from the builder leaves the previous image in place.
        if (trueUrl != null) {
            headerImage.setImageURI(Uri.parse(trueUrl));
        }

        int screenWidth = (int) ScreenUtils.getScreenWidth(this.context);
        int autoFixWidth = screenWidth;
        int blur = 30;
        int sampling = 20;
        // The blur variant is requested at the full screen width with blur 30 and sampling 20.
        String blurUrl = ImageUrlUtils.buildBlurUrl(imgUrl,autoFixWidth,blur,sampling);

        if (blurUrl != null) {
            blurImage.setImageURI(Uri.parse(blurUrl));
        }

        // A relation id of 0 hides the read-cartoon row and its divider.
        if (info.getRelation_id() != 0) {
            readCartoonLayout.setVisibility(View.VISIBLE);
            readCartoonLine.setVisibility(View.VISIBLE);
        } else {
            readCartoonLayout.setVisibility(View.GONE);
            readCartoonLine.setVisibility(View.GONE);
        }


        memberText.setText("成员 " + info.getMember_num());
        postText.setText("帖子 " + info.getArticle_num());
        memberCount = info.getMember_num();
        articleCount = info.getArticle_num();
        introductionText.setText(info.getIntroduction());
        // Shown as NO. followed by the raw rank id.
        rankText.setText("NO."+ String.valueOf(info.getRank_id()));

        int isRedDotShow = info.getReddot();
        // Only a reddot value of 1 shows both red-dot labels; any other value hides them.
        if(isRedDotShow == 1){
            redDotText.setVisibility(View.VISIBLE);
            redDotText2.setVisibility(View.VISIBLE);
        } else {
            redDotText.setVisibility(View.GONE);
            redDotText2.setVisibility(View.GONE);
        }

        joinState = info.getCircle_is_join();
        // Join state 0 shows the join text and active style; any other value shows the joined text
        // and grey style.
        if (joinState == 0) {
            joinButton.setText("加入圈子");
            joinButton.setBackgroundResource(R.drawable.shape_bookdetial_read);
            joinButton.setTextColor(this.context.getResources().getColor(R.color.white));
        } else {
            joinButton.setText("已加入");
            joinButton.setTextColor(this.context.getResources().getColor(R.color.bfbfbf));
            joinButton.setBackgroundResource(R.drawable.shape_entered_circle);
        }

        masterRole = info.getMaster_info();
        // Pushes the role to all three tabs. createTab builds any missing fragment and logs a tab
        // event on each call.
        for (int i = 0; i < 3; i++) {
            if(pagerAdapter != null){
                if(pagerAdapter.createTab(i)!= null){
                    pagerAdapter.createTab(i).setListMode(masterRole);
                }
            }
        }

        // Roles 1 and 2 both show the manage label; every other value shows the data label.
        if (masterRole == masterValue) {
            managerText.setText("管理");
            tvManager.setText("管理");
        } else if (masterRole == subMasterValue) {
            managerText.setText("管理");
            tvManager.setText("管理");
        } else {
            managerText.setText("资料");
            tvManager.setText("资料");
        }

        // A new RankDialog is built on every load for this circle id, replacing the previous one.
        rankDialog = new RankDialog(context, info.getId());

        // Only the sign value 1 shows the signed state; any other value shows the sign-in prompt.
        if (info.getSign() == signedValue) {
            signText.setText(R.string.signed);
            signText.setTextColor(this.context.getResources().getColor(R.color.bfbfbf));
            signIcon.setImageResource(R.mipmap.iv_circle_detail_yiqiandao);
        } else {
            signText.setText(R.string.qiandao);
            signIcon.setImageResource(R.mipmap.icon_circle_detail_qiandao);
        }

        // The listener is reinstalled on each load and captures this load's info. Non-members who
        // already signed get no response, and members go through sign().
        signLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appContext.isUserLogged()) {
                    if (joinState == 0) {
                        if (unsignedValue == info.getSign()) {
                            // A fresh dialog replaces joinDialog on each tap, and 1 is stored
                            // before it shows so that a join resumes the sign-in.
                            joinDialog = new ConfirmDialog(context, context.getResources().getString(R.string.isJoinCircle), context.getResources().getString(R.string.register_before_join_circle), new ConfirmDialog.Callback() {
                                @Override
                                public void onPositive() {
                                    circleApi.loadCircleInfo(pendingJoinAction, appContext.getUserId());
                                    trackSignJoinClick();
                                }

                                @Override
                                public void onNegative() {
                                }
                            }, true);
                            pendingJoinAction = 1;
                            joinDialog.setContentRes(R.string.register_before_join_circle);
                            joinDialog.setIcon(R.drawable.icon_chongniang_join_circle);
                            joinDialog.setSureRes(R.string.tempNo_join);
                            joinDialog.setCancelRes(R.string.at_once_join);
                            joinDialog.show();
                            trackSignPopShow();
                        }
                    } else {
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("广场_虫圈详情_签到", "广场_虫圈详情_签到");
                        EventTracker.track(context, hashMap, "event_plaza_circle_details_sign_pv",
                                "event_plaza_circle_details_sign_uv", 258);
                        sign();
                    }
                } else {
                    AppUtils.goToLogin(context);
                }
            }
        });

        // The previous notice rows are removed before the new list is read, so reloads do not
        // stack duplicates.
        if (noticeList != null) {
            noticeList.clear();
            noticeLayout.removeAllViews();
        }
        noticeList = info.getNotice_info();

        if (noticeList != null) {

            // An empty list hides the notice area; a null list leaves its visibility as it was.
            if (noticeList.size() == 0) {
                noticeLayout.setVisibility(View.GONE);
            } else {
                noticeLayout.setVisibility(View.VISIBLE);
            }

            for (int i = 0; i < noticeList.size(); i++) {
                addNoticeView(noticeList.get(i));
            }
        }
    }

    /**
     * Reads the stored read count and prompt flags for this circle through the app's API client;
     * handleBack treats null as nothing stored.
     */
    private SquareCircleTimesBean getCircleTimes() {
        return appContext.getApiClient().queryCircleTimes(circleId);
    }

    /**
     * Writes both prompt flags and the read count for this circle together with the device id.
     */
    private void saveCircleTimes(int shown3, int shown10, int readCount) {
        SquareCircleTimesBean bean = new SquareCircleTimesBean();
        bean.setIsshown3(shown3);
        bean.setIsshown10(shown10);
        bean.setReadedbumber(readCount);
        bean.setCid(circleId);
        bean.setDevicenumber(appContext.getAppDeviceId());
        appContext.getApiClient().saveCircleTimes(bean);
    }

    /**
     * Roles 1 and 2 open the post menu at the bottom of the root layout with that role; role 0 and
     * any other value show nothing.
     */
    private void showMasterDialog() {
        switch (masterRole) {
            case 0:
                break;
            case 1:
                PostMenuPopup popup = new PostMenuPopup(context, 1, circleId);
                popup.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 0);
                break;
            case 2:
                PostMenuPopup popup2 = new PostMenuPopup(context, 2, circleId);
                popup2.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 0);
                break;
        }
    }

    private void joinOrQuit() {

        // Non-members send a join request tagged with pendingJoinAction. Members holding neither
        // master role go through circleApi.joinCircle. changeCount rises before the request,
        // whatever its outcome.
        if (joinState == 0) {
            changeCount++;
            circleApi.loadCircleInfo(pendingJoinAction, appContext.getUserId());
        } else {
            // Both master roles only get a toast and send nothing.
            if (masterRole == masterValue) {
                AppUtils.showToast(context, "圈主不能退出圈子哦");
            } else if (masterRole == subMasterValue) {
                AppUtils.showToast(context, "小圈主不能退出圈子哦");
            } else {
                changeCount++;
                circleApi.joinCircle(appContext.getUserId(), context);
            }
        }
    }

    @Override
    public void onJoinResult(String result, int tag) {
        // A checkResult value of 0 is the success case; any other value leaves the screen
        // unchanged.
        if (ResponseParser.checkResult(result, this.context) == 0) {
            joinedInSession = true;
            joinState = 1;
            hasJoinedFlag = false;
            joinState = 1;
            hasJoinedFlag = true;

            joinButton.setText("已加入");
            joinButton.setTextColor(context.getResources().getColor(R.color.bfbfbf));
            joinButton.setBackgroundResource(R.drawable.shape_entered_circle);

            // The count changes locally rather than reloading, so it can drift from the server
            // until the next detail load.
            memberCount++;
            memberText.setText("成员 " + memberCount);
            // continue with the action that asked the user to join
            if (tag == 1) {
                sign();
            } else if (tag == 2) {
                if (rankDialog != null) {
                    rankDialog.show();
                }
            } else if (tag == 3) {
                Intent intent = new Intent(context,
                        PublishCardActivity.class);
                intent.putExtra("cid", circleId);
                intent.putExtra("task", 2);
                intent.putExtra("is_from_home", false);
                intent.putExtra("circle_name", circleInfo.getName());
                ((Activity) context).startActivityForResult(intent, REQUEST_CODE_PUBLISH);
            } else if (tag == LEAVE_ACTION) {
                // Tag 4 comes from the leave dialog, so after joining the screen closes as the
                // user first asked.
                AppUtils.showToast(context, "加入成功", 0);
                finishPage();
            }
        }
    }

    @Override
    public void onError(String errorMsg) {
        AppUtils.showToast(context, errorMsg);
    }

    /**
     * Sends a sign-in request only while circleInfo still shows unsigned, and onSignResult flips
     * it, so repeated taps after success send nothing. The method needs circleInfo to be loaded.
     */
    private void sign() {
        if (circleInfo.getSign() == unsignedValue) {
            circleApi.loadSignIn(appContext.getUserId());
        }

    }

    @Override
    public void onSignResult(String result, Map<String, Object> bundle) {
        // On success the local detail is marked signed, so sign() will not resend it.
        if (ResponseParser.checkResult(result, context) == 0) {
            int num = 0;
            circleInfo.setSign(signedValue);
            CircleSignBean circleSign = null;
            if (bundle.containsKey("CircleSignBean")) {
                circleSign = (CircleSignBean) bundle.get("CircleSignBean");
            }
            // The toast appears only when the bundle carries a CircleSignBean; it names the ticket
            // amount when that amount is non-zero, and the signed icon and text are set either
            // way.
            if (circleSign != null) {
                num = circleSign.getTicket_nums();
                if (num != 0) {
                    Toast.makeText(context, "签到成功,虫票+" + num, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "签到成功", Toast.LENGTH_SHORT).show();
                }
            }
            signIcon.setImageResource(R.mipmap.iv_circle_detail_yiqiandao);
            signText.setText(R.string.signed);
            signText.setTextColor(context.getResources().getColor(R.color.bfbfbf));
        }
    }

    @Override
    public void onQuitResult() {
        // Reverses the join state and member count locally.
        joinedInSession = false;
        joinState = 0;
        hasJoinedFlag = false;
        joinButton.setText("加入圈子");
        joinButton.setTextColor(context.getResources().getColor(R.color.white));
        joinButton.setBackgroundResource(R.drawable.shape_bookdetial_read);
        memberCount--;
        memberText.setText("成员 " + memberCount);
        // Resetting the stored flags and read count restarts the leave prompts from zero for this
        // circle.
        saveCircleTimes(0, 0, 0);
    }

    /**
     * Forwards a card event to the visible tab's fragment only.
     */
    public void dispatchCardInfo(SquareCardEventInfo data) {

        pagerAdapter.createTab(currentTab).onCardEventChanged(data);
    }


    public void onCardRefreshEvent(CardRefreshEvent data) {
        // A full refresh reloads the header; otherwise the post count drops by one locally. Either
        // way the visible tab handles the event.
        if (data.shouldRefreshAll()) {
            circleApi.loadCircleDetail(circleId, appContext.getUserId(), false);
        } else {
            articleCount--;
            postText.setText("帖子 " + articleCount);
        }
        pagerAdapter.createTab(currentTab).onCardRefresh(data);
    }

    /**
     * Reloads only the header, and only once initViews has created circleApi.
     */
    public void refreshCircle(boolean needReload) {
        if(circleApi != null) {
            circleApi.loadCircleDetail(circleId,appContext.getUserId(),false);
        }
    }

    /**
     * Refreshes the visible tab's list and reloads the header data.
     */
    public void refreshCurrentTab() {
        pagerAdapter.createTab(currentTab).refresh();
        circleApi.loadCircleDetail(circleId, appContext.getUserId(), false);
    }

    /**
     * Destroys the image viewer and drops the adapter and cached fragments; later createTab calls
     * would build new fragments.
     */
    public void release() {
        if (transferHelper != null) {
            transferHelper.destroy();
            transferHelper = null;
        }
        pagerAdapter = null;
        allFragment = null;
        newFragment = null;
        hotFragment = null;
    }

    /**
     * Brings the pager back to pageIndex when the two differ, for example after the host recreates
     * the pager state.
     */
    public void restoreTab() {
        if (pageIndex != viewPager.getCurrentItem()){
            selectTab(pageIndex);
        }
    }

    /**
     * getItem delegates to createTab, which returns the cached fragments, so the
     * FragmentPagerAdapter and direct callers share the same instances.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        private TabFragmentFactory tabFactory = new TabFragmentFactory();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at three pages, matching the three tab labels and factory indexes 0 to 2.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            return createTab(position);
        }

        public CirclePostListFragment createTab(int position) {
            // Every call installs a fresh callback, and the factory logs a tab event even when it
            // only reuses a cached fragment.
            CirclePostListFragment fragment = tabFactory.createFragment(position);
            fragment.setPostListCallback(new CirclePostListFragment.PostListCallback() {
                @Override
                public void onListChanged() {
                    // Both outcomes stop the pull-to-refresh spinner, so a failed load does not
                    // leave it spinning.
                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onLoadFailed() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
            return fragment;
        }

        public void applyTransferHelper(Transferee transferHelper) {
            // Only the fragment at currentTab gets the helper here; the others receive
            // transferHelper when the factory first builds them.
            tabFactory.createFragment(currentTab).setTransferee(transferHelper);
        }
    }

    public class TabFragmentFactory {

        public TabFragmentFactory() {
        }

        /**
         * Indexes 0 to 2 map to the all, new and hot fragments, each built once with its index,
         * the circle id and transferHelper. Any other index returns null.
         */
        public CirclePostListFragment createFragment(int index) {

            CirclePostListFragment fragment = null;
            switch (index) {
                case 0:
                    if(allFragment == null) {
                        allFragment = SquareAllTabFragment.newInstance(0, circleId, transferHelper);
                    }
                    fragment = allFragment;
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("帖子_全部按钮", "帖子_全部按钮");
                    EventTracker.track(context, hashMap, "event_works_all_but_pv",
                            "event_works_all_but_uv", 338);
                    break;
                case 1:
                    if(newFragment == null) {
                        newFragment = SquareNewTabFragment.newInstance(1, circleId, transferHelper);
                    }
                    fragment = newFragment;
                    HashMap<String, String> hashMap1 = new HashMap<String, String>();
                    hashMap1.put("帖子_最新按钮", "帖子_最新按钮");
                    EventTracker.track(context, hashMap1, "event_works_new_but_pv",
                            "event_works_new_but_uv", 339);
                    break;
                case 2:
                    if(hotFragment == null) {
                        hotFragment = SquareHotTabFragment.newInstance(2, circleId, transferHelper);
                    }
                    fragment = hotFragment;
                    HashMap<String, String> hashMap2 = new HashMap<String, String>();
                    hashMap2.put("帖子_热门按钮", "帖子_热门按钮");
                    EventTracker.track(context, hashMap2, "event_works_hot_but_pv",
                            "event_works_hot_but_uv", 340);
                    break;
            }

            return fragment;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Consumes every touch on the views it is attached to, which is the title bar here.
        return true;
    }

    /**
     * Offsets are measured from the indicator's layout position. Example: with 360 px tabs at 0,
     * 360 and 720 and a 90 px indicator, moving from the first to the second tab animates from 225
     * to 585. With no previous tab the start is just tabWidth / 2.
     */
    private boolean moveIndicatorTo(TextView tab) {
        int s = 0;
        if (selectedTab != null) {
            s += selectedTab.getLeft() + selectedTab.getWidth() / 2;
        }

        int t = tab.getLeft() + tab.getWidth() / 2 + tabWidth / 2;
        s += tabWidth / 2;
        TranslateAnimation anim = new TranslateAnimation(s, t, 0, 0);
        anim.setDuration(100);
        anim.setFillAfter(true);
        tabIndicator.startAnimation(anim);
        selectedTab = tab;
        return true;
    }

    private void addNoticeView(final CircleDetailInfo.NoticeInfo noticeInfo) {
        if (noticeInfo != null) {
            // Each notice becomes a 40 dp tall, full-width row appended to noticeLayout.
            View view = LayoutInflater.from(this.context).inflate(R.layout.square_circle_detail_notice, null);
            int height = (int) DensityUtils.dp2px(this.context, 40);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            view.setLayoutParams(param);
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_circle_detail_notice_des);
            String text = noticeInfo.getNotice_introduction();
            // show only the first line of the notice, without the link marker
            if (text.contains(" 网页链接 ")) {
                // A notice that is only the marker shows a fixed label; otherwise the marker and
                // every newline are removed.
                if (text.equals(" 网页链接 ")) {
                    text = "置顶帖子";
                } else {
                    text = text.replace(" 网页链接 ", "").replace("\n", "");
                }
            } else {
                // A leading newline removes all newlines, so "\nA\nB" becomes "AB". Otherwise the
                // text is cut at the first newline, so "A\nB" becomes "A". Carriage returns get
                // the same treatment below.
                if (text.contains("\n")) {
                    int pos = text.indexOf("\n");
                    if (pos == 0) {
                        text = text.replace("\n", "");
                    }
                    if (text.contains("\n")) {
                        text = text.substring(0, text.indexOf("\n"));
                    }
                }
                if (text.contains("\r")) {
                    int pos = text.indexOf("\r");
                    if (pos == 0) {
                        text = text.replace("\r", "");
                    }
                    if (text.contains("\r")) {
                        text = text.substring(0, text.indexOf("\r"));
                    }
                }
            }
            tvTitle.setText(text);
            tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("广场_虫圈详情_公告", "广场_虫圈详情_公告");
                    EventTracker.track(context, hashMap, "event_plaza_circle_details_notice_pv",
                            "event_plaza_circle_details_notice_uv", 261);
                    // Opens the notice's post by its id.
                    openNoticeDetail(noticeInfo.getNotice_tid());
                }
            });
            noticeLayout.addView(view);
        }
    }
    
    public void openCardDetail(int cid, int position) {
        // Opens a post's detail with its id and list position; the result comes back under
        // requestCodeCard.
        Intent intent = new Intent(context, CardDetailActivity.class);
        intent.putExtra("work_id", cid);
        intent.putExtra("position", position);
        ((Activity) context).startActivityForResult(intent, requestCodeCard);
    }

    public void openNoticeDetail(int cid) {
        // Same screen as openCardDetail but flagged as coming from a notice, with no position.
        Intent intent = new Intent(context, CardDetailActivity.class);
        intent.putExtra("work_id", cid);
        intent.putExtra("is_from_notice", true);
        ((Activity) context).startActivityForResult(intent, requestCodeCard);
    }

    /**
     * A back key runs handleBack, which either finishes the screen or shows the join prompt. The
     * method returns false in every case.
     */
    public boolean onBackKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
        }
        return false;
    }

    private void handleBack() {
        // users who have not joined are asked once after 3 and once after 10 reads
        if (joinState == 0) {
            // Example: read count 5 with isshown3 0 shows the first prompt and saves flags (1, 0,
            // 5); the next back finishes. A count of 10 or more shows the second prompt once, with
            // flags (1, 1, n).
            final SquareCircleTimesBean bean = getCircleTimes();
            if (bean != null) {
                int number = bean.getReadedbumber();
                // Below 3 reads, and for members or when nothing is stored, the screen just
                // finishes.
                if (number >= 3) {
                    if (number < 10) {
                        if (bean.getIsshown3() == 0) {
                            showLeaveDialog(true);
                            // The read count is written back unchanged; only the prompt flags
                            // change.
                            saveCircleTimes(1, 0, number);
                            if (statTracker != null) {
                                statTracker.trackClickEvent("离开圈子->加入弹窗_3", 558);
                            }
                        } else {
                            finishPage();
                        }
                    } else {
                        if (bean.getIsshown10() == 0) {
                            showLeaveDialog(false);
                            saveCircleTimes(1, 1, number);
                            if (statTracker != null) {
                                statTracker.trackClickEvent("离开圈子->加入弹窗_10", 559);
                            }
                        } else {
                            finishPage();
                        }
                    }
                } else {
                    finishPage();
                }
            } else {
                finishPage();
            }
        } else {
            finishPage();
        }

    }

    /**
     * Built once and reused on later shows. Joining sends LEAVE_ACTION, whose onJoinResult branch
     * toasts and finishes; declining finishes right away.
     */
    private void showLeaveDialog(final boolean isFrist) {
        if (leaveDialog == null) {
            leaveDialog = new ConfirmDialog(context, "是否加入该圈子", context.getResources().getString(R.string.leave_dialog_content), new ConfirmDialog.Callback() {

                @Override
                public void onPositive() {
                    circleApi.loadCircleInfo(LEAVE_ACTION, appContext.getUserId());
                    if (isFrist) {
                        if (statTracker != null) {
                            statTracker.trackClickEvent("离开圈子->加入弹窗_3_加入", 560);
                        }
                    } else {
                        if (statTracker != null) {
                            statTracker.trackClickEvent("离开圈子->加入弹窗_10_加入", 561);
                        }
                    }
                }

                @Override
                public void onNegative() {
                    finishPage();
                }
            }, true);
        }
        leaveDialog.setContentRes(R.string.leave_dialog_content);
        leaveDialog.setIcon(R.drawable.icon_chongniang_join_circle);
        leaveDialog.setSureRes(R.string.tempNo_join);
        leaveDialog.setCancelRes(R.string.at_once_join);
        leaveDialog.show();
    }

    /**
     * Without join-button requests (changeCount 0) the screen just closes. Otherwise, when it was
     * opened from the focus list, result code 2000 carries isFocus 1 if the last outcome was a
     * join and 2 if not.
     */
    private void finishPage() {
        if (changeCount == 0) {
            ((Activity) context).finish();
        } else {
            if (isFocusSource) {
                Intent intent = new Intent((Activity) context, SquareMyFoucusActivity.class);
                intent.putExtra("isFocus", joinedInSession ? 1 : 2);
                ((Activity) context).setResult(2000, intent);
                ((Activity) context).finish();
            } else {
                ((Activity) context).finish();
            }
        }
    }

    /**
     * Each tracking helper sends a one-entry map with a pv and uv event key pair and a numeric
     * event id through EventTracker. This one fires just before a member opens the publish screen.
     */
    private void trackSendArticleClick() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("圈子内点击发帖按钮", "圈子内点击发帖按钮");
        EventTracker.track(context, hashMap, "event_plaza_inner_sendarticle_but_pv",
                "event_plaza_inner_sendarticle_but_uv", 303);
    }

    /**
     * Fires when a non-member's sign-in tap shows the join dialog.
     */
    private void trackSignPopShow() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("未加圈子点签到弹窗", "未加圈子点签到弹窗");
        EventTracker.track(context, hashMap, "event_plaza_sign_nojoin_pop_pv",
                "event_plaza_sign_nojoin_pop_uv", 304);
    }

    /**
     * Fires from the sign-in join dialog's confirm callback, right after the join request is sent.
     */
    private void trackSignJoinClick() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("未加圈子点签到弹窗加入按钮", "未加圈子点签到弹窗加入按钮");
        EventTracker.track(context, hashMap, "event_plaza_sign_join_but_pv",
                "event_plaza_sign_join_but_uv", 305);
    }

    /**
     * Fires when a non-member's rank tap shows the join dialog.
     */
    private void trackRankPopShow() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("未加圈子点打榜弹窗", "未加圈子点打榜弹窗");
        EventTracker.track(context, hashMap, "event_plaza_hitrank_nojoin_pop_pv",
                "event_plaza_hitrank_nojoin_pop_uv", 306);
    }

    private void trackRankJoinClick() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("未加圈子点打榜弹窗加入按钮", "未加圈子点打榜弹窗加入按钮");
        EventTracker.track(context, hashMap, "event_plaza_hitrank_join_but_pv",
                "event_plaza_hitrank_join_but_uv", 307);
    }

    /**
     * Fires when a non-member's publish tap shows the join dialog.
     */
    private void trackSendPopShow() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("未加圈子点发帖弹窗", "未加圈子点发帖弹窗");
        EventTracker.track(context, hashMap, "event_plaza_sendarticle_nojoin_pop_pv",
                "event_plaza_sendarticle_nojoin_pop_uv", 308);
    }

    /**
     * Fires from the publish join dialog's confirm callback after the join request is sent.
     */
    private void trackSendJoinClick() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("未加圈子点发帖弹窗加入按钮", "未加圈子点发帖弹窗加入按钮");
        EventTracker.track(context, hashMap, "event_plaza_sendarticle_join_but_pv",
                "event_plaza_sendarticle_join_but_uv", 309);
    }

}
