/*
 * Displays the detail page of one comic book chosen by the "bookid" intent extra, and starts
 * reading, collecting, sharing, rewarding, downloading and chapter purchase from it. onCreate
 * binds the views, optionally takes a serialized detail object from the intent, and then
 * loadBookDetail fills bookDetail from a local cache and from the network. The network reply,
 * whether it succeeds or fails, calls showBookDetail and initTabLayout, which builds a two-page
 * ViewPager whose fragments receive the same bookDetail. onResume refreshes read progress and
 * collect state; the read button uses readCid/readPos to pick the chapter passed to openReader.
 * Chapter payment runs through checkUnlock, which picks an unlock dialog or a top-up dialog, and a
 * top-up returning with request code 100 re-runs checkUnlock.
 */
package cn.qualelor.cartoon.tiaoman;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.TitledFragmentAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CartoonDownloadData;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.BookLabel;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.bean.ChangeGoodsBean;
import cn.qualelor.cartoon.bean.CoinGive;
import cn.qualelor.cartoon.bean.ConfirmBuyChapterBean;
import cn.qualelor.cartoon.bean.EventBusMessage;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.bean.LockChapterBean;
import cn.qualelor.cartoon.bean.PayBean;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.bean.ShareRuleInfo;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.EncryptMD5CustomAES;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.BuyChapterDialog;
import cn.qualelor.cartoon.dialog.MedalOpenDialog;
import cn.qualelor.cartoon.dialog.PayReadDialog;
import cn.qualelor.cartoon.dialog.PushPermissionDialog;
import cn.qualelor.cartoon.event.ShareRefreshEvent;
import cn.qualelor.cartoon.event.StatsReporter;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.listener.FragmentInteractionListener;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.ConfirmPayInfo;
import cn.qualelor.cartoon.qcbean.PayIdent;
import cn.qualelor.cartoon.request.CollectCountTask;
import cn.qualelor.cartoon.request.ShareScoreTask;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.collect.CollectFragment;
import cn.qualelor.cartoon.ui.collect.CollectManager;
import cn.qualelor.cartoon.ui.download.DownCartoonWaitQueue;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.pay.NewPropsRewardActivity;
import cn.qualelor.cartoon.ui.pay.PayLauncher;
import cn.qualelor.cartoon.ui.search.SearchResult;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util.SearchBar;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.ShareDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.http.HttpClient;
import com.http.builder.PostFormBuilder;
import com.http.callback.JsonResponseCallback;
import com.http.callback.ResultCallback2;
import com.netlib.http.core.RequestQueue;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.HttpResponse;
import com.transferee.transfer.Transferee;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the click listener for its header views, the activity implements the collect
 * add/remove callbacks; those overrides at the bottom only push the outcome into setCollected,
 * which also releases the collecting guard.
 */
public class TiaomanNewDetailActivity extends BaseActivity implements
        View.OnClickListener, FragmentInteractionListener,
        CollectManager.CollectAddTask.AddCallback, CollectManager.CollectRemoveTask.RemoveCallback {

    public String pageName = "TiaomanNewDetailActivity";
    /**
     * Number of completed loads hideLoadingIfReady waits for before dismissing the loading dialog;
     * a parsed cache entry and a network reply (success or error) each count as one.
     */
    private int requiredLoads = 2;
    private AppContext appContext;
    /**
     * Re-entry guard for toggleCollect: set before a collect or uncollect starts and cleared only
     * inside setCollected, so taps are ignored until a result has been applied.
     */
    private boolean collecting = false;
    /**
     * Position in the chapter list whose lock type is set to UNLOCKED after a successful purchase
     * or unlock; stays 0 unless changed elsewhere.
     */
    int chapterIndex = 0;
    /**
     * The chapters offered in the unlock or buy dialog; both dialogs clear it and put the single
     * current chapterInfo in it, and confirmBuyChapter turns it into the list of chapter ids sent
     * to the server.
     */
    private ArrayList<CartoonBookChapterInfo> selectedChapters = new ArrayList<CartoonBookChapterInfo>();
    /**
     * Chapter ids of the last confirmBuyChapter call; reused and cleared on each call, and read
     * again in the failure callback to open the first one.
     */
    ArrayList<Integer> chapterIds;

    private int bookId;
    /**
     * Chapter id and position from the saved read record; -1 in both means no record, and the read
     * button then starts from the first chapter instead.
     */
    private int readCid = -1;
    private int readPos = -1;
    private boolean collected = false;
    /**
     * When true, opening the last chapter in "倒序" order finishes this page first (see openReader);
     * read from the intent, from onNewIntent and from a request-code 10 result.
     */
    private boolean isFinishOnExit;
    /**
     * Intent extra key under which a serialized CartoonBookDetailInfo may be passed to skip an
     * empty first render.
     */
    public String detailExtraKey = "info";

    PayDialogBean payDialogBean;

    /**
     * Maps prop display names to their drawable ids; filled in onCreate and dropped in onDestroy.
     */
    private Map<String, Integer> propIcons = new HashMap<String, Integer>();

    /**
     * Chapter list received over EventBus; its contents are replaced in place, reversed by the
     * sort toggle, and indexed by chapterIndex after a confirmed purchase.
     */
    private List<CartoonBookChapterInfo> chapterList = new ArrayList<CartoonBookChapterInfo>();
    /**
     * Counts finished loads toward requiredLoads; hideLoadingIfReady resets it to 0 once the
     * threshold is reached.
     */
    private int loadedCount = 0;
    protected LoadingDialog loadingDialog = null;
    public CartoonBookDetailInfo bookDetail;
    protected CartoonDownloadData bookReader;
    protected DownCartoonWaitQueue downloadManager;
    /**
     * Throttles repeated actions (read button, label search) so a second tap within the configured
     * interval is rejected by tryProceed.
     */
    private PublishCooldown publishCooldown;

    private Display display;
    private DisplayMetrics displayMetrics;
    CartoonBookChapterInfo chapterInfo;
    private TiaomanDetailFragment chapterFragment;
    private TiaomanDirectoryFragment infoFragment;
    private View chapterHeaderView;
    private View titleLine;
    private AppBarLayout appBar;
    private TextView tabCountTv, nameTv, titleTv, downloadTv, shareTv,
            shareRewardTv;
    private SimpleDraweeView coverView;
    private TextView sortTv;
    private CheckedTextView collectBtn, readBtn;
    private Transferee imageViewer;

    private PushPermissionDialog collectHelper;
    /**
     * Coin balance, chapter price and discount factor compared in checkUnlock; coinCount is also
     * updated from a top-up result.
     */
    private int coinCount;
    private int chapterPrice;
    private double discountRate;
    /**
     * Request queue shared by the buy, confirm and chapter-lock requests; created lazily on first
     * use and cancelled, stopped and dropped in onDestroy.
     */
    RequestQueue requestHelper;
    PayReadDialog unlockDialog;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TextView[] tabViews = new TextView[3];
    private int chapterSortFlag = -1;
    BuyChapterDialog buyDialog;
    private ShareDialog shareDialog;

    /**
     * Set when a share starts so onActivityResult forwards the next result to the share SDK once,
     * then clears it.
     */
    private boolean shareInProgress = false;
    /**
     * Share rule returned by loadShareRule; handed to the ShareDialog when that dialog is first
     * built.
     */
    private ShareRuleInfo shareRule;
    public boolean pendingFlag;
    private StatsReporter statsReporter;
    private List<Fragment> fragments = null;
    private List<String> tabTitles = null;
    private TitledFragmentAdapter pagerAdapter;
    private int readMode;

    /**
     * Order matters here: the EventBus registration, view lookups and bookDetail setup must happen
     * before bindViews and loadBookDetail, which use those fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName( pageName );
        // Registered before any request starts so subscriber methods can receive events at any
        // time; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_tiaoman_new_deatil);

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("进入条漫主页", "进入条漫主页");

        EventTracker.trackEvent(getApplicationContext(), map,
                "event_verticalcomic_home_pv",
                "event_verticalcomic_home_uv",
                226);
        MobclickAgent.onEvent(this, "event_cartoon");

        propIcons.put("虫娘的角角", R.drawable.props_angle);
        propIcons.put("催更卡", R.drawable.props_card);
        propIcons.put("应援棒", R.drawable.props_baton);
        propIcons.put("咸鱼", R.drawable.props_fish);
        propIcons.put("明显不许的手办", R.drawable.props_dont);
        propIcons.put("情书", R.drawable.props_letter);

        appContext = AppContext.getInstance();
        final Intent intent = this.getIntent();
        // Missing extra gives bookId 0, which is then used as-is for every request below.
        bookId = intent.getIntExtra("bookid", 0);
        isFinishOnExit = getIntent().getBooleanExtra("isfinish", false);
        // Loads the GIF drawables only once per application instance; the mReady flag on the
        // shared AppContext blocks later activities from repeating it.
        if (!appContext.mReady) {
            appContext.loadGifDrawables();
            appContext.mReady = true;
        }
        shareTv = (TextView) findViewById(R.id.cartoon_title_share_tv);
        downloadTv = (TextView) findViewById(R.id.cartoon_title_download_iv);
        shareTv.setTextColor(getResources().getColor(R.color.ks_yellow));
        downloadTv.setTextColor(getResources().getColor(R.color.ks_yellow));
        shareRewardTv = (TextView) findViewById(R.id.tv_share_jiang);
        shareTv.setText(R.string.frame_title_question_share);
        downloadTv.setText(R.string.bookselfTitle_DownLoad);
        shareTv.setOnClickListener(this);
        downloadTv.setOnClickListener(this);
        collectBtn = (CheckedTextView) findViewById(R.id.collect_btn);
        readBtn = (CheckedTextView) findViewById(R.id.read_btn);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        // Starts with an empty detail object so later code can parse into it; readIntentBookDetail
        // replaces it when the caller passed one under detailExtraKey.
        bookDetail = new CartoonBookDetailInfo();
        readIntentBookDetail();

        publishCooldown = new PublishCooldown();
        // With a 2000 ms interval, a second read-button tap within two seconds of the first is not
        // acted on.
        publishCooldown.setIntervalMillis(2000L);

        display = AppUtils.getDisplay(this);
        displayMetrics = new DisplayMetrics();
        // Fills displayMetrics with the current display's size and density values.
        display.getMetrics(displayMetrics);

        downloadManager = DownCartoonWaitQueue.getInstance();
        // Download data for this book from the shared download queue; the read button asks it
        // whether a chapter is already downloaded when there is no network.
        bookReader = downloadManager.getOrCreateDownData(bookId, appContext);
        int userId = appContext.getUserId();
        // Only a logged-in user (id above 0) whose book is already collected locally starts the
        // collect count task.
        if (userId > 0) {
            if (CollectManager.isBookCollected(appContext, bookId, userId))
                new CollectCountTask(appContext, bookId, userId, 1).start();
        }
        bindViews();
        // loadBookDetail runs before loadingDialog is created; a cache hit only bumps loadedCount
        // here, and hideLoadingIfReady tolerates a null dialog if it is ever reached that early.
        loadBookDetail();
        loadShareRule();
        statsReporter = new StatsReporter(this);
        loadingDialog = new LoadingDialog(this, true);
        // The dialog shown here is dismissed by hideLoadingIfReady or by showBookDetail, whichever
        // runs first after a load.
        loadingDialog.show();


        collectHelper = new PushPermissionDialog(this);
        imageViewer = Transferee.getDefault(this);



    }

    //获取分享规则
    private void loadShareRule() {
        // Posts the user id as a signed form request and parses the reply into ShareRuleInfo
        // before handing it to handleShareRule.
        String url = ApiUrls.SHARE_RULE_URL;
        PostFormBuilder requestBuilder = HttpClient.post().url(url);
        requestBuilder.addParam("userid", String.valueOf(appContext.getUserId())).sign(true,null).build().execute(new JsonResponseCallback(this.mThis,ShareRuleInfo.class) {
            @Override
            public void onResponse(Object response, int id) {
                handleShareRule((ShareRuleInfo) response,id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                super.onError(call, e, id);
            }

            // Passes the parsed rule to the base callback first, then updates the reward label and
            // stores the rule; a null rule leaves both untouched.
            public void handleShareRule(ShareRuleInfo info, int index) {
                super.onResponse(info,index);
                if (info != null) {
                    // Prize value 1 shows the share-reward label; any other value hides it.
                    if (info.getPrize() == 1) {
                        shareRewardTv.setVisibility(View.VISIBLE);
                    }else {
                        shareRewardTv.setVisibility(View.GONE);
                    }
                    shareRule = info;
                }
            }

        });
    }

    /**
     * Looks up the TabLayout each time before building tabs, since setupTabs uses it directly.
     */
    private void initTabLayout() {
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        setupTabs();
    }

    /**
     * 初始化详情页面标签对应的列表控件
     *
     */
    private void setupTabs() {
        // Can be called after every detail load; the null checks make the fragments, list and
        // adapter be created once and later calls only push the current bookDetail into the
        // existing fragments. Any exception is printed and the page keeps whatever tabs it already
        // had.
        try {
            if (bookDetail != null) {
                if (fragments == null)
                    fragments = new ArrayList<>();
                if (chapterFragment == null) {
                    chapterFragment = new TiaomanDetailFragment();
                    fragments.add(chapterFragment);
                }
                // The detail fragment receives the book id, detail object and image viewer each
                // time so it shows the latest loaded data.
                chapterFragment.setBookInfo(bookId, bookDetail);
                chapterFragment.setTransferee( imageViewer );
                if (infoFragment == null) {
                    infoFragment = new TiaomanDirectoryFragment();
                    fragments.add(infoFragment);
                }
                infoFragment.setBookInfo(bookId, bookDetail);

                // These titles are placeholders; the visible tab labels are set on the custom
                // views further down.
                if (tabTitles == null)
                    tabTitles = new ArrayList<>();
                tabTitles.add("1");
                tabTitles.add("2");
                if (pagerAdapter == null )
                    pagerAdapter = new TitledFragmentAdapter(
                            getSupportFragmentManager(), fragments, tabTitles);
                // A limit of 2 keeps both pages alive off screen, so switching tabs does not
                // rebuild the fragments.
                viewPager.setOffscreenPageLimit(2);
                viewPager.setAdapter(pagerAdapter);

                // Linking creates the tabs from the adapter; the first two then get the custom
                // layout that holds a label and a number badge.
                tabLayout.setupWithViewPager(viewPager);
                TabLayout.Tab tab = tabLayout.getTabAt(0);
                tab.setCustomView(R.layout.tab_custom_view);
                TextView tabText = (TextView) tab.getCustomView().findViewById(
                        R.id.tab_custom_tv);
                tabText.setSelected(true);
                // The first tab starts selected, and its number badge is hidden because only the
                // second tab shows a count.
                tab.getCustomView().findViewById(R.id.tab_custom_tv).setSelected(true);
                tab.getCustomView().findViewById(R.id.tab_custom_number_tv).setVisibility(
                        View.GONE);
                tabText.setText("详情");

                TabLayout.Tab tab2 = tabLayout.getTabAt(1);
                tab2.setCustomView(R.layout.tab_custom_view);
                TextView tabText2= (TextView) tab2.getCustomView().findViewById(
                        R.id.tab_custom_tv);
                // Kept so setTabCount can later write the second tab's count.
                tabCountTv = (TextView) tab2.getCustomView().findViewById(
                        R.id.tab_custom_number_tv);
                if (tabCountTv.getVisibility() == View.GONE)
                    tabCountTv.setVisibility(View.VISIBLE);
                tabText2.setText("目录");
                // Keeps the custom views in step with the selection and switches the pager to the
                // tapped tab.
                tabLayout
                        .setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

                            @Override
                            public void onTabSelected(
                                    TabLayout.Tab tab) {
                                tab.getCustomView().findViewById(R.id.tab_custom_view)
                                        .setSelected(true);
                                tab.getCustomView().findViewById(R.id.tab_custom_tv)
                                        .setSelected(true);
                                viewPager.setCurrentItem(tab.getPosition());

                                TextView tabNumText =(TextView) tab.getCustomView().findViewById(
                                        R.id.tab_custom_number_tv);
                                // Badge rule: tab 0 always hides its number; another tab shows it
                                // only when comment_num is set and not "0", so "0" stays hidden
                                // and "15" becomes visible.
                                if (tab.getPosition() == 0)
                                {
                                    if (tabNumText.getVisibility() == View.VISIBLE)
                                        tabNumText.setVisibility( View.GONE );
                                }
                                else
                                {
                                    if (tabNumText.getVisibility() == View.GONE)
                                        if( null != bookDetail && null != bookDetail.getComment_num() )
                                        {
                                            if(bookDetail.getComment_num().equals("0"))
                                            {}
                                            else
                                                tabNumText.setVisibility( View.VISIBLE );
                                        }
                                    tabNumText.setSelected(true);
                                }
                            }

                            @Override
                            public void onTabUnselected(
                                    TabLayout.Tab tab) {
                                // On leaving a tab, its custom views are deselected; the same
                                // badge visibility rule as onTabSelected is applied, then only the
                                // selected state is cleared.
                                tab.getCustomView().findViewById(R.id.tab_custom_view)
                                        .setSelected(false);
                                tab.getCustomView().findViewById(R.id.tab_custom_tv)
                                        .setSelected(false);

                                TextView tabNumText =(TextView) tab.getCustomView().findViewById(
                                        R.id.tab_custom_number_tv);
                                if (tab.getPosition() == 0)
                                {
                                    if (tabNumText.getVisibility() == View.VISIBLE)
                                        tabNumText.setVisibility( View.GONE );
                                }
                                else
                                {
                                    if (tabNumText.getVisibility() == View.GONE)
                                        if( null != bookDetail && null != bookDetail.getComment_num() )
                                        {
                                            if(bookDetail.getComment_num().equals("0"))
                                            {}
                                            else
                                                tabNumText.setVisibility( View.VISIBLE );
                                        }
                                    tabNumText.setSelected(false);
                                }

                            }

                            @Override
                            public void onTabReselected(
                                    TabLayout.Tab tab) {
                            }

                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes the count as text on the second tab's badge, e.g. 12 becomes "12"; does nothing
     * before setupTabs has found that badge.
     */
    public void setTabCount(int num) {
        if (tabCountTv != null) {
            tabCountTv.setText("" + num);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            isFinishOnExit = intent.getBooleanExtra("isfinish", false);
        }
    }

    /**
     * Example: a cache hit makes loadedCount 1 and the network reply makes it 2, which meets
     * requiredLoads of 2, so the dialog is dismissed and the count goes back to 0. Without a cache
     * hit the reply alone reaches 1 and the dialog stays until showBookDetail dismisses it.
     */
    private void hideLoadingIfReady() {
        if (loadedCount >= requiredLoads) {
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
            loadedCount = 0;
        }
    }

    private void readIntentBookDetail() {
        // The intent detail object is used only when present; otherwise the empty object created
        // in onCreate is kept.
        if (getIntent().getSerializableExtra(detailExtraKey) != null) {
            bookDetail = (CartoonBookDetailInfo) getIntent()
                    .getSerializableExtra(detailExtraKey);
        }
    }

    /**
     * collectBtn and readBtn are looked up in onCreate, so this method must run after those
     * lookups to attach their listeners.
     */
    private void bindViews() {

        coverView = (SimpleDraweeView) findViewById(R.id.strip_man_cover);
        nameTv = (TextView) findViewById(R.id.cartoon_name_tv);
        titleTv = (TextView) findViewById(R.id.cartoon_title_tv);
        appBar = (AppBarLayout) findViewById(R.id.appbar);
        titleLine = findViewById(R.id.cartoon_line_1);

        findViewById(R.id.cartoon_title_back_iv).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        // The sort label lives in this separately inflated header view, not in the activity
        // layout; its clicks are handled in onClick under sort_txt.
        chapterHeaderView = LayoutInflater.from(this).inflate(
                R.layout.strip_detailo_header_chapter_item, null);
        sortTv = (TextView) chapterHeaderView.findViewById(R.id.sort_txt);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(
                    AppBarLayout appBarLayout,
                    int verticalOffset) {
                // 随滑动渐变
                if (verticalOffset > -88) {
                    float alpha = Math.abs(verticalOffset) / 88.0f;
                    titleTv.setAlpha(alpha);
                    titleLine.setAlpha(0);
                } else {
                    if (titleTv.getAlpha() < 1)
                        titleTv.setAlpha(1);
                    if (titleLine.getAlpha() < 1)
                        titleLine.setAlpha(1);
                }
            }
        });
        sortTv.setOnClickListener(this);
        collectBtn.setOnClickListener(this);
        readBtn.setOnClickListener(this);
    }

    /**
     * Decides what a locked chapter needs: with a discount the required coins are chapterPrice *
     * discountRate, e.g. 100 * 0.8 = 80, so 90 coins opens the unlock dialog when is_auto is 0 and
     * 50 coins opens the buy dialog. Without a discount the full price is compared. When coins
     * suffice and is_auto is not 0, neither dialog is shown.
     */
    private void checkUnlock(PayDialogBean payBean) {
        if (payBean.getDiscount_sale() > 0) {
            if (coinCount >= chapterPrice * discountRate) {
                if (payBean.getIs_auto() == 0) {
                    showUnlockDialog();
                }
            } else {
                showBuyDialog();
            }
        } else {
            if (coinCount >= chapterPrice) {
                if (payBean.getIs_auto() == 0) {
                    showUnlockDialog();
                }
            } else {
                showBuyDialog();
            }
        }

    }

    private void showUnlockDialog() {
        // The unlock dialog is built once and reused; its listener reads chapterIndex and readMode
        // when a purchase finishes, not when the dialog is created.
        if (unlockDialog == null) {
            unlockDialog = new PayReadDialog(this,
                    new PayReadDialog.BuyChapterListener() {
                        @Override
                        public void onBought(ArrayList<Integer> ids) {
                            // The first returned id is the chapter opened; the lock flag is
                            // changed only when chapterIndex is inside the current chapter list.
                            int cid = ids.get(0);
                            Toast.makeText(TiaomanNewDetailActivity.this, "解锁成功",
                                    Toast.LENGTH_SHORT).show();
                            if (bookDetail != null
                                    && bookDetail.getChapterList() != null
                                    && chapterIndex < bookDetail
                                    .getChapterList().size()
                                    && bookDetail.getChapterList().get(
                                    chapterIndex) != null)
                                bookDetail.getChapterList().get(chapterIndex)
                                        .setLock_type(LockType.UNLOCKED);
                            openReader(bookId, cid, readMode);
                        }

                    });
        }
        // Requires chapterInfo to be set before this call, since its name and the selected list
        // are built from it.
        selectedChapters.clear();
        selectedChapters.add(chapterInfo);
        String bookName = (bookDetail != null ? bookDetail.getTitle() : "");
        unlockDialog.bindData(bookName, "" + coinCount, discountRate,
                chapterInfo.getName(), selectedChapters, payDialogBean);
        unlockDialog.show();
    }

    private void showBuyDialog() {
        // Built once; on a buy tap a logged-in user gets the payment flow with request code 100,
        // which onActivityResult handles, while a logged-out user is sent to the login screen
        // instead.
        if (buyDialog == null) {
            buyDialog = new BuyChapterDialog(this,
                    new BuyChapterDialog.OnCoinBuyListener() {

                        @Override
                        public void onBuy(String productId,
                                int price) {
                            if (appContext.isUserLogged()) {
                                buyDialog.dismiss();
                                PayLauncher payLauncher = new PayLauncher();
                                payLauncher.startPay(TiaomanNewDetailActivity.this,
                                        appContext.getChannel(), ""
                                                + productId, price, 100);
                            } else {
                                startActivity(new Intent(
                                        TiaomanNewDetailActivity.this,
                                        LoginUI.class));
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
        // The dialog always shows the single current chapter, replacing any earlier selection.
        selectedChapters.clear();
        selectedChapters.add(chapterInfo);

        String bookName = (bookDetail != null ? bookDetail.getTitle() : "");
        buyDialog.setData(bookName, "" + coinCount,
                chapterInfo.getName(), selectedChapters, payDialogBean, discountRate);

        // 请求支付列表
        if (appContext.isUserLogged()) {
            // For a logged-in user the dialog is shown only after the pay list arrives and is
            // non-null; a logged-out user sees it at once without a pay list.
            Map< String, Object> muapMap = new HashMap< String, Object>();
            muapMap.put("userid", appContext.getUserId());
            muapMap.put("ui", 0);
            muapMap.put("ui_id", 0);
            if (requestHelper == null)
                requestHelper = new RequestQueue(appContext);
            RequestBuilder reqBuilder = new RequestBuilder(
                    this);
            reqBuilder.setParams(muapMap);
            reqBuilder.setUrl(ApiUrls.CHANGE_GOODS_URL);

            RequestCallback listener = new RequestCallback() {
                @Override
                protected HttpResponse parseResponse(
                        String response,
                        HttpResponse httpResponse)
                        throws Exception {
                    // Parsing and the dialog update happen inside parseResponse, which returns
                    // null, so the remaining callbacks have nothing to act on.
                    BaseBean< ChangeGoodsBean> infoItem = null;
                    Gson gson = new Gson();
                    infoItem = gson
                            .fromJson(
                                    response,
                                    new TypeToken< BaseBean< ChangeGoodsBean>>() {
                                    }.getType());
                    ArrayList< PayBean> payBeans = infoItem.getData().getData();
                    if (payBeans != null) {
                        buyDialog.setPayList(payBeans);
                        buyDialog.show();
                    }
                    return null;
                }

                @Override
                public void onStart(
                        com.netlib.http.core.RequestError error) {
                }

                @Override
                public void onSuccess(Object result,
                                com.netlib.http.core.RequestError error) {
                }

                @Override
                public void onFailure(
                        HttpResponse httpResponse,
                        com.netlib.http.core.RequestError error) {
                }

                @Override
                public void onError(
                        HttpResponse httpResponse,
                        com.netlib.http.core.RequestError error) {
                }

                @Override
                public void onFinish(boolean fromDb,
                                com.netlib.http.core.RequestError error) {
                }
            };
            this.requestHelper.add(reqBuilder, listener);
        } else {
            buyDialog.show();
        }
    }

    /**
     * Confirms purchase of every chapter in selectedChapters: builds an encoded identity
     * parameter, the chapter id list as JSON, the auto-buy flag and a signature, then posts them
     * with one retry.
     */
    private void confirmBuyChapter(String eleID, int isAuto) {
        PayIdent ident = new PayIdent(eleID);
        Gson gson = new Gson();
        String identJson = gson.toJson(ident);

        String AESkey = "AES_KEY_PLACEHOLDER";//加密的key
        // The identity object is serialized to JSON first and then encoded with
        // EncryptMD5CustomAES; the result goes out as the en_secrt parameter.
        String en_secrt = new EncryptMD5CustomAES().encode(identJson, AESkey);

        if (chapterIds == null) {
            chapterIds = new ArrayList<Integer>();
        } else {
            chapterIds.clear();
        }
        // Order of selectedChapters is kept, so chapterIds.get(0) used on failure is the first
        // selected chapter.
        for (int i = 0; i < selectedChapters.size(); i++) {
            chapterIds.add(selectedChapters.get(i).getCid());
        }
        // The id list goes out as one JSON array string, e.g. chapters 101 and 102 become
        // "[101,102]".
        String cid = gson.toJson(chapterIds);
        Map< String, Object> muapMap = new HashMap< String, Object>();
        muapMap.put("ident_type", 0);
        muapMap.put("en_secrt", en_secrt);
        muapMap.put("userid", appContext.getUserId());
        muapMap.put("cid", cid);
        muapMap.put("auto", isAuto);
        muapMap.put("ui", 0);
        muapMap.put("ui_id", 0);
        // The signature is computed over the map before "sign" itself is added, so it covers every
        // other parameter sent.
        String sign = QuickAsy
                .getSign(muapMap, "confirm_buy_chapter");
        muapMap.put("sign", sign);
        HttpRequest3 request = new HttpRequest3(
                this.requestHelper, appContext,
                ApiUrls.CONFIRM_BUY_CHAPTER_URL, 2, muapMap,
                new TypeToken< BaseBean< ConfirmBuyChapterBean>>() {
                }.getType(), false,
                new HttpRequest3.ApiCallback() {

                    @Override
                    public void onSuccess(Object result,
                                    String resultStr,
                                    int resultCode, int page,
                                    int perpage) {
                        // On success the chapter at chapterIndex in chapterList is marked unlocked
                        // and the first chapter id returned by the server is opened in the reader.
                        ConfirmBuyChapterBean infoItem = (ConfirmBuyChapterBean) result;
                        ArrayList< Integer> payCids = infoItem
                                .getCid();
                        chapterList.get(chapterIndex).setLock_type(
                                LockType.UNLOCKED);
                        openReader(bookId,
                                payCids.get(0), readMode);
                    }

                    @Override
                    public void onFailure(
                            HttpResponse httpResponse) {
                        if (httpResponse != null) {
                            // A failure with code 23 is still treated as unlocked: the chapter is
                            // flagged and the first requested chapter id is opened; every failure
                            // is logged with its code and message.
                            if (httpResponse.getCode() == 23) {
                                chapterList.get(chapterIndex).setLock_type(
                                        LockType.UNLOCKED);
                                if (chapterIds != null
                                        && chapterIds.size() > 0)
                                    openReader(bookId,
                                            chapterIds.get(0), readMode);
                            }
                            Log.e("error", "" + httpResponse.getCode()
                                    + httpResponse.getMessage());
                        }
                    }

                    @Override
                    public void onError(
                            com.netlib.http.core.RequestError error) {
                    }
                });
        // One retry is allowed for this request before the failure callback runs.
        request.setRetryCount(1);
        request.execute();

    }


    /**
     * 远程获取书籍的详情信息，以填充bookDetail
     *
     */
    private void loadBookDetail() {
        // Reads any cached detail for this book first so the page can be filled, then always asks
        // the server for fresh data.
        if (bookId == -1) {
            AppUtils.showToast(TiaomanNewDetailActivity.this,
                    R.string.CartoonBookId_Error);
        } else {
            // 读取缓存数据
            String cache = AppUtils.getAppContext(mThis).getImageManager().getCache(bookId, 1);
            // The cache is stored under the key (bookId, 1); a parse failure is printed and only
            // the network data is used.
            if (!TextUtils.isEmpty(cache)) {
                try {
                    JSONObject obj = new JSONObject(cache);
                    bookDetail.parseFromJson(obj);
                    // A parsed cache entry counts as one of the loads hideLoadingIfReady waits
                    // for.
                    loadedCount++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // 刷新数据
            int userId = appContext.getUserId();
            // Both ids are sent as strings in a signed form post.
            HashMap<String, String> info = new HashMap<String, String>();
            info.put("bookid", "" + bookId);
            info.put("userid", "" + userId);

            String url = ApiUrls.CARTOON_DETAIL_URL;

            PostFormBuilder requestBuilder = HttpClient.post().url(url);
            requestBuilder.params(info).sign(true,null).build().execute(new ResultCallback2() {
                @Override
                public void onResponse(Object response, int id) {
                    handleBookDetailResponse((String) response,id);
                }

                @Override
                public void onError(Call call, Exception e, int id) {

                    // A failed request still counts as a finished load and renders whatever
                    // bookDetail already holds from the intent or the cache.
                    loadedCount++;
                    hideLoadingIfReady();
                    if (bookDetail != null) {
                        showBookDetail(bookDetail);
                        initTabLayout();
                    }
                }

                // Every reply counts as a finished load before it is parsed, so the loading dialog
                // logic advances even when the body is unusable.
                public void handleBookDetailResponse(String info, int index) {
                    String data;
                    loadedCount++;
                    hideLoadingIfReady();

                    JsonUtils jsonUtils = new JsonUtils();
                    // Only code 0 with a non-empty "data" field is used; any other reply falls
                    // through to render the existing bookDetail.
                    if (jsonUtils.getJsonIntValue(info, "code") == 0) {
                        data = jsonUtils.getJsonStringValue(info, "data");
                        if (!TextUtils.isEmpty(data)) {
                            try {
                                JSONObject json = new JSONObject(data);
                                // The fresh data is written back under the same (bookId, 1) key
                                // read above, so the next visit can render from cache first.
                                appContext.getImageManager().putCache(
                                        bookId, 1, json.toString(),
                                        120L);
                                // Parses into the existing bookDetail object, so references
                                // already held by the fragments see the new values.
                                CartoonBookDetailInfo
                                        .parseJson(
                                                bookDetail, json);
                                if (bookDetail != null) {
                                    showBookDetail(bookDetail);
                                    initTabLayout();
                                }
                                // Returning here skips the fallback render below, so a good reply
                                // renders exactly once.
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (bookDetail != null) {
                        showBookDetail(bookDetail);
                        initTabLayout();
                    }
                }



            });
        }
    }

    /**
     * Builds one contribution row: nickname, goods name, count shown as "X" plus the number (3
     * becomes "X3"), and a time formatted by CartoonHelper. The avatar is loaded only when the
     * head URL is non-empty, so an empty URL leaves the layout's default image.
     */
    private View buildContributionView(CoinGive coinGive) {
        View contView = View.inflate(mThis,
                R.layout.item_contribution_strip_news, null);
        SimpleDraweeView hImg = (SimpleDraweeView) contView
                .findViewById(R.id.head_img);
        TextView contContent = (TextView) contView
                .findViewById(R.id.tv_contribution_news_content);
        TextView contTime = (TextView) contView
                .findViewById(R.id.tv_contribution_news_time);
        TextView goodsName = (TextView) contView.findViewById(R.id.tv_goodsname);
        TextView goodsCount = (TextView) contView
                .findViewById(R.id.tv_goodcount);
        contContent.setText(coinGive.getNickname());
        goodsName.setText(coinGive.getGoods_name());
        goodsCount.setText("X" + coinGive.getGoods_count());
        contTime.setText(CartoonHelper.formatTimestamp(coinGive
                .getCreatetime()));
        if (!StringUtils.isEmpty(coinGive.getHead())) {
            hImg.setImageURI(Uri.parse(coinGive.getHead()));
        }


        return contView;
    }


    /**
     * 使用书籍信息填充到界面里
     *
     * @param result
     */
    private void showBookDetail(CartoonBookDetailInfo result) {
        // If the book is already collected, the local collect record is saved again with the new
        // detail so the collect list shows current data.
        if (collected && result != null) {
            CollectBook book = new CollectBook();
            book.setBookInfo(result);
            book.setUserId(appContext.getUserId());
            CollectManager.saveLocalCollect(appContext, book, appContext.getUserId());
        }

        // Dismisses the loading dialog regardless of loadedCount, so a network-only load still
        // clears it.
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        if (result != null) {
            this.bookDetail = result;

            // The title goes both into the header and into the collapsing toolbar title whose
            // alpha bindViews animates.
            nameTv.setText(result.getTitle());
            titleTv.setText(result.getTitle());
            // The cover is loaded only when thumb_2 is non-empty; otherwise the view keeps its
            // previous image.
            if (!StringUtils.isEmpty(result.getThumb_2())) {

                Uri uri = Uri.parse(result.getThumb_2());
                coverView.setImageURI(uri);
            }


        }
    }

    /**
     * 读取阅读记录并刷新阅读按钮
     *
     */
    protected void refreshReadState(AppContext appContext) {
        // A null record leaves the button and readCid/readPos unchanged; a cid of -1 means no
        // record, so the button shows the start text and both values go back to -1.
        CartoonBookReadStateInfo readState = appContext
                .getApiClient().getReadState(appContext.getUserId(),
                        bookId);
        if (readState != null) {
            if (readState.getCid() != -1) {
                reportContinueRead();
                readCid = readState.getCid();
                // A negative saved position is clamped to 0, e.g. -3 becomes 0, so readPos is -1
                // only when there is no record.
                readPos = readState.getCpos() < 0 ? 0 : readState
                        .getCpos();
                String continueNote = readState.getChapter_name() == null ? ""
                        : readState.getChapter_name();
                // The button reads "续看 " followed by the chapter name, or just "续看 " when the name
                // is null.
                readBtn.setText("续看 " + continueNote);
            } else {
                readBtn.setText(getResources().getString(
                        R.string.begin_read));
                readCid = -1;
                readPos = -1;
            }
        }
    }

    /**
     * Applies the same rules as refreshReadState to the saved read record.
     */
    protected void refreshReadStateWithChapters(AppContext appContext,
                                                ArrayList< CartoonBookChapterInfo> chapters) {
        CartoonBookReadStateInfo readState = appContext
                .getApiClient().getReadState(appContext.getUserId(),
                        bookId);
        if (readState.getCid() != -1) {
            reportContinueRead();
            readCid = readState.getCid();
            readPos = readState.getCpos() < 0 ? 0 : readState
                    .getCpos();
            String continueNote = readState.getChapter_name() == null ? ""
                    : readState.getChapter_name();
            readBtn.setText("续看 " + continueNote);
        } else {
            readBtn.setText(getResources().getString(
                    R.string.begin_read));
            readCid = -1;
            readPos = -1;
        }
    }

    /**
     * Records one continue-read analytics event each time a saved record with a chapter id is
     * found.
     */
    private void reportContinueRead(){
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("继续阅读","继续阅读" );
        EventTracker.trackEvent(getApplicationContext(), map,
                "event_work_jixu_pv",
                "event_work_jixu_uv",
                520);
    }

    /**
     * Opens a tag search for the label through the cooldown, so repeated taps within the interval
     * are ignored.
     */
    private void openLabelSearch(BookLabel v) {
        if (publishCooldown.tryProceed(mThis)) {
            SearchResult.SearchParams params = new SearchResult.SearchParams();
            params.category = v.mLabelId;
            params.keyword = v.mLabelName;
            params.type = SearchBar.MODE_TAG;
            params.from = 1;
            SearchResult.launch(mThis, params, false);
        }
    }
    /**
     * Logs the tap, then requires network first and login second; only then is the reward page
     * opened with the book id, the author (empty when the detail is missing) and this page as the
     * source.
     */
    private void openReward() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("条漫主页_打赏按钮", "条漫主页_打赏按钮");
        EventTracker.trackEvent(
                getApplicationContext(),
                map,
                "event_verticalcomic_home_reward_pv",
                "event_verticalcomic_home_reward_uv",
                230);
        if (!appContext.isNetworkConnected())
            Toast.makeText(this, "网络连接失败，请检查网络设置",
                    Toast.LENGTH_SHORT).show();
        else if (appContext.isUserLogged()) {
            Intent reward = new Intent(this,
                    NewPropsRewardActivity.class);
            reward.putExtra("bookid", bookId);
            reward.putExtra("author",
                    bookDetail != null ? bookDetail.getAuthor() : "");
            reward.putExtra("from", "TiaomanNewDetailActivity");
            AppUtils.launchActivity(this, NewPropsRewardActivity.class, reward);
            overridePendingTransition( R.anim.mine_push_bottom_in,R.anim.mine_push_bottom_out);
        } else
            startActivity(new Intent(this, LoginUI.class));
    }

    /**
     * shareInProgress is set before any check so the next activity result is forwarded to the
     * share SDK even if no dialog appears.
     */
    private void shareBook() {
        shareInProgress = true;
        if (bookDetail != null && bookDetail.getChapterList() != null) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("条漫主页_分享按钮", "条漫主页_分享按钮");
            EventTracker.trackEvent(
                    getApplicationContext(),
                    map,
                    "event_verticalcomic_home_share_pv",
                    "event_verticalcomic_home_share_uv",
                    229);
            // Sharing needs at least one chapter; an empty list only shows a toast.
            if (bookDetail.getChapterList() == null
                    || bookDetail.getChapterList().size() == 0)
                Toast.makeText(mThis, "未获取章节信息,无法分享",
                        Toast.LENGTH_SHORT).show();
            else {
                ShareContent content = null;
                // The share content points at the last chapter in the list, e.g. with 12 chapters
                // the cid of index 11.
                content = ShareContentFactory.create(
                        bookDetail,
                        bookDetail.getChapterList()
                                .get(bookDetail.getChapterList().size() - 1).getCid() + "",
                        appContext, null);
                // The dialog is built once and keeps the shareRule held at that moment; later
                // calls only replace its content.
                if (shareDialog == null) {
                    shareDialog = new ShareDialog(
                            this, new ShareAction(this),shareRule);
                    shareDialog
                            .setOnShareListener(new UMShareListener() {
                                @Override
                                public void onStart(
                                        SHARE_MEDIA arg0) {
                                }

                                @Override
                                public void onResult(
                                        SHARE_MEDIA platform) {
                                    AppUtils.showShortMessage(
                                            TiaomanNewDetailActivity.this,
                                            "分享成功");
                                    // Only a successful share reports to the server for score;
                                    // error and cancel just show a toast.
                                    recordShare( platform );
                                }

                                @Override
                                public void onError(
                                        SHARE_MEDIA arg0,
                                        Throwable arg1) {
                                    AppUtils.showShortMessage(
                                            TiaomanNewDetailActivity.this,
                                            "分享失败");
                                }

                                @Override
                                public void onCancel(
                                        SHARE_MEDIA arg0) {
                                    AppUtils.showShortMessage(
                                            TiaomanNewDetailActivity.this,
                                            "取消分享");
                                }
                            });
                }
                shareDialog.setUmengContent(content);
                shareDialog.show();
            }
        }
    }
    /**
     * Runs on the main thread; any share refresh event hides the share-reward label.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshShareEvent(ShareRefreshEvent event){
        shareRewardTv.setVisibility(View.GONE);
    }

    /**
     * Reports a completed share for score; does nothing when the user is not logged in.
     */
    private void recordShare(SHARE_MEDIA platform) {
        final AppContext appCtx = AppUtils.getAppContext(mThis);
        if (appCtx.isUserLogged()) {
            Map< String, Object> params = new HashMap<>();
            params.put("ui_id", 0);
            params.put("ui", mPageName);
            params.put("userid", appCtx.getUserId());
            params.put("bid", bookId);
            params.put("platform", platform.toString());
            // The signature is built over user, book, page and platform parameters, which the task
            // receives together with the platform name.
            String sign = QuickAsy.getSign(params);
            ShareScoreTask task = new ShareScoreTask(
                    mThis, appCtx.getUserId(), bookId, sign,
                    platform.toString());
            task.setPageName(mPageName);
            task.setCallback(new RequestTask.ResultCallback2() {

                @Override
                public void onResult(Object result,
                                     Map< String, Object> params,
                                     Map< String, File> files) {
                    // The result is a map: "info" holds the score details and "coins" the coin
                    // count (0 if absent); the tip, hiding the reward label and the VIP level
                    // update all need "info" to be present.
                    if (null != result) {
                        @SuppressWarnings("unchecked")
                        HashMap< String, Object> resultMap = (HashMap< String, Object>) result;
                        GetScoreInfo getscore = null;
                        int coins = 0;

                        if (resultMap.containsKey("info")) {
                            getscore = (GetScoreInfo) resultMap
                                    .get("info");
                        }

                        if (resultMap.containsKey("coins"))
                            coins = (Integer) resultMap
                                    .get("coins");

                        if (getscore != null) {
                            AppUtils.showScoreTip(getscore, coins, mThis);
                            shareRewardTv.setVisibility(View.GONE);
                            appCtx.updateVipLevel(getscore.getExp_lv_id());
                        }
                    }
                }

                @Override
                public void onResponse(RequestError error,
                                       Map< String, Object> params,
                                       Map< String, File> files) {
                }

                @Override
                public void onError(ApiException exception,
                                    Map< String, Object> params,
                                    Map< String, File> files) {
                }

                @Override
                public void onFinished() {
                }
            });
            task.execute();
        }
    }

    /**
     * Asks CollectManager whether the book is collected and stores the Boolean result through
     * setCollected; a bookId of -1 skips the check.
     */
    protected void checkCollectState(int bookId) {
        if (bookId != -1) {
            AppContext ctx = AppContext.getInstance();
            CollectManager.checkCollected(ctx, ctx.getUserId(), bookId,
                    new RequestTask.ResultCallback2() {
                        @Override
                        public void onResult(Object result,
                                             Map< String, Object> params,
                                             Map< String, File> files) {
                            boolean collect = (Boolean) result;
                            TiaomanNewDetailActivity.this.collected = collect;
                            setCollected(collect);
                        }

                        @Override
                        public void onResponse(RequestError error,
                                               Map< String, Object> params,
                                               Map< String, File> files) {
                        }

                        @Override
                        public void onError(ApiException exception,
                                            Map< String, Object> params,
                                            Map< String, File> files) {
                        }

                        @Override
                        public void onFinished() {
                        }
                    });
        }
    }

    // 收藏操作
    private void toggleCollect() {
        // Returns early when checkNetworkAndTip reports true, or while a previous toggle has not
        // yet reached setCollected.
        if (appContext.checkNetworkAndTip())
            return;
        if (collecting)
            return;
        collecting = true;

        final AppContext appCtx = AppUtils.getAppContext(mThis);
        final int userId = appCtx.getUserId();
        // The checkbox state decides the direction: unchecked means add to the collection, checked
        // means remove.
        if (!collectBtn.isChecked()) {

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("条漫主页_收藏按钮", "条漫主页_收藏按钮");
            EventTracker.trackEvent(
                    getApplicationContext(),
                    map,
                    "event_verticalcomic_home_collection_pv",
                    "event_verticalcomic_home_collection_uv",
                    228);
            // Currently not in collection list
            final CollectBook book = new CollectBook();
            if (bookDetail != null)
                book.setBookInfo(bookDetail);
            book.setUserId(userId);
            // A logged-in user's add goes through the server, and the local record is written only
            // after the server confirms.
            if (appCtx.isUserLogged()) {
                CollectManager.addCollect(this, book, userId,
                        new CollectManager.CollectAddTask.AddCallback() {
                            @Override
                            public void onAddSuccess(int bookId,
                                                     int bookType) {
                                CollectManager.addLocalCollect(appCtx,
                                        book, userId, true);
                                setCollected(true);
                            }

                            @Override
                            public void onAddFailure(int bookId,
                                                     int bookType) {
                                setCollected(false);
                            }
                        });
            } else {
                // A logged-out user's collection is stored locally under user id 0, and the UI
                // follows the local result.
                boolean result = CollectManager.addLocalCollect(appCtx,
                        book, 0, true);
                setCollected(result);
            }
            // After every add attempt, CartoonHelper checks push notification permission using
            // collectHelper as its dialog.
            CartoonHelper.checkPushNotify(appCtx, collectHelper);
        } else {
            // Currently in collection list
            if (appCtx.isUserLogged()) {
                // A logged-in user's removal goes through the server; the local record is deleted
                // only after success, using this page's bookId rather than the callback's.
                CollectManager.removeCollect(appCtx, bookId, userId,
                        new CollectManager.CollectRemoveTask.RemoveCallback() {
                            @Override
                            public void onRemoveSuccess(int bookId,
                                                        int bookType) {
                                CollectManager.deleteLocalCollect(appCtx,
                                        TiaomanNewDetailActivity.this.bookId, userId, true);
                                setCollected(false);
                            }

                            @Override
                            public void onRemoveFailure(int bookId,
                                                        int bookType) {
                                setCollected(true);
                            }
                        });
            } else {
                // A logged-out user's removal deletes the local record stored under user id 0.
                CollectManager.deleteLocalCollect(appCtx, bookId, 0, true);
                setCollected(false);
            }

        }
    }

    /**
     * Single place that applies a collect state: field, checkbox, label and text colour change
     * together, and the collecting guard is released at the end.
     */
    protected void setCollected(boolean value) {
        this.collected = value;
        this.collectBtn.setChecked(collected);
        if (collected) {
            this.collectBtn.setText(this.getResources().getString(
                    R.string.del_strip_collect));
            this.collectBtn.setTextColor(this.getResources().getColor(
                    R.color.comment_txt_color));
        } else {
            this.collectBtn.setText(this.getResources().getString(
                    R.string.add_strip_collect));
            this.collectBtn.setTextColor(this.getResources().getColor(
                    R.color.update_txt_color));
        }
        collecting = false;
    }

    /**
     * show is passed straight to the reader as its third argument; flag is true only when show is
     * 0 and the sort label reads "正序".
     */
    protected void openReader(int bookId, int cid, int show) {
        boolean flag = false;
        if (0 == show && sortTv.getText().toString().equals("正序")) {
            flag = true;
        } else {
            // Example: with 10 chapters, show 9, the label "倒序" and isFinishOnExit true, this page
            // is finished through ActivityStack before the reader is launched.
            if (bookDetail != null && bookDetail.getChapterList() != null)
                if (show == bookDetail.getChapterList().size() - 1
                        && sortTv.getText().toString().equals("倒序")
                        && isFinishOnExit) {
                    ActivityStack.getInstance().finishActivity(this);
                }
        }
        // The reader gets empty strings instead of a null title or thumb; nothing is launched when
        // bookDetail is null.
        if( null != bookDetail ) {
            TiaomanReadActivity.launchReader(bookId, cid, show, flag, this, bookDetail.getTitle()==null?"":bookDetail.getTitle(), bookDetail.getThumb()==null?"":bookDetail.getThumb(), null,false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cartoon_title_share_tv:
                shareBook();
                break;
            case R.id.cartoon_title_download_iv:
                Intent downloadIntent = new Intent(this,
                        TiaomanDownloadActivity.class);
                downloadIntent.putExtra("bookid", bookId);
                downloadIntent.putExtra("bookinfo", bookDetail);
                AppUtils.launchActivity(this,
                        TiaomanDownloadActivity.class, downloadIntent);
                break;
            case R.id.iv_back:
                ActivityStack.getInstance().finishActivity(this);
                break;
            case R.id.collect_btn:
                // Marks the collect list for a refresh before the toggle, so it reloads the next
                // time it is shown.
                CollectFragment.needRefresh = true;
                toggleCollect();
                break;
            case R.id.read_btn: {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("条漫主页_开始阅读按钮", "条漫主页_开始阅读按钮");
                EventTracker.trackEvent(
                        getApplicationContext(),
                        map,
                        "event_verticalcomic_home_startread_pv",
                        "event_verticalcomic_home_startread_uv",
                        227);

                // The read button works only when the cooldown allows it, so a double tap cannot
                // open two readers.
                if (publishCooldown.tryProceed(mThis)) {

                    int i;
                    int pos;
                    int cid = 0;
                    // A saved record wins; otherwise the first chapter's cid is used with position
                    // 0, and a missing chapter list shows an error and leaves the switch.
                    if (readCid != -1 && readPos != -1) {
                        i = readCid;
                        pos = readPos;
                    } else {
                        if (bookDetail != null
                                && bookDetail.getChapterList() != null) {
                            if (bookDetail.getChapterList().size() > 0) {
                                cid = bookDetail.getChapterList().get(0).getCid();
                                i = cid;
                                pos = 0;
                            } else {
                                i = cid;
                                pos = 1;
                            }
                        } else {
                            AppUtils.showMessage(
                                    appContext,
                                    "获取漫画信息出错，请重新打开本页面",
                                    Toast.LENGTH_SHORT);
                            break;
                        }
                    }
                    // A resolved id of 0 opens nothing.
                    if (i != 0) {
                        // 如果不联网，必须点的是已经下载过的那个
                        List list = bookDetail.getChapterList();
                        if (0 != list.size()) {
                            int k = 0;

                            // Finds the list index of the chosen cid; if the chapter is not in the
                            // list, the first chapter is used instead.
                            for (; k < list.size(); ++k)
                                if (((CartoonBookChapterInfo) list.get(k))
                                        .getCid() == i)
                                    break;
                            // 未找到对应章节时从第一章开始
                            if (k >= list.size())
                                k = 0;

                            // Opening needs either a network connection or a downloaded copy of
                            // that chapter; otherwise the network tip is shown.
                            if (appContext.isNetworkConnected()
                                    || bookReader
                                    .containsDownloadItem(((CartoonBookChapterInfo) list
                                            .get(k)).getCid()))
                                openReader(this.bookId,
                                        ((CartoonBookChapterInfo) list.get(k))
                                                .getCid(), pos);
                            else
                                appContext.checkNetworkAndTip();
                        }
                    }
                }
            }
            break;
            // Toggles the label between "倒序" and "正序", swaps the matching icon, and reverses
            // chapterList in place, so the list order always follows the label.
            case R.id.sort_txt:
                if (sortTv.getText().equals("倒序")) {
                    sortTv.setText("正序");
                    Drawable drawable = getResources().getDrawable(
                            R.drawable.strip_chapter_sort_positive);
                    // Compound drawables need explicit bounds; the drawable's own minimum size is
                    // used.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight());
                    sortTv.setCompoundDrawables(null, null, drawable, null);
                    Collections.reverse(chapterList);
                } else if (sortTv.getText().equals("正序")) {
                    sortTv.setText("倒序");
                    Drawable drawable = getResources().getDrawable(
                            R.drawable.strip_chapter_sort_inverted);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight());
                    sortTv.setCompoundDrawables(null, null, drawable, null);
                    Collections.reverse(chapterList);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks the server for a chapter's lock data and then opens the reader; a null chapter sends
     * nothing.
     */
    private void loadChapterLock(final CartoonBookChapterInfo chapterInfo,
                                 final int readMode) {
        // 向服务器请求解锁信息
        if (chapterInfo != null) {

            if (requestHelper == null)
                requestHelper = new RequestQueue(appContext);
            int userId = appContext.getUserId();
            Map< String, Object> apiParams = new HashMap< String, Object>();
            apiParams.put("userid", userId);
            apiParams.put("cid", chapterInfo.getCid());
            apiParams.put("ui", mPageName);
            apiParams.put("ui_id", 0);
            // The signature covers user, chapter and page parameters and is added to the map last.
            String sign = QuickAsy.getSign(apiParams,
                    "get_chapter_240");
            apiParams.put("sign", sign);

            RequestBuilder builder = new RequestBuilder(this);
            builder.setParams(apiParams);
            builder.setUrl(ApiUrls.GET_CHAPTER_URL);

            RequestCallback listener = new RequestCallback() {
                @Override
                protected HttpResponse parseResponse(
                        String response,
                        HttpResponse httpResponse)
                        throws Exception {
                    // The raw response text is wrapped as the data of a new HttpResponse with code
                    // 0, so onSuccess receives it through result.toString().
                    HttpResponse result = new HttpResponse();
                    httpResponse.setBody(httpResponse.getBody());
                    result.setData(response);
                    result.setCode(0);
                    return result;
                }

                @Override
                public void onStart(
                        com.netlib.http.core.RequestError e) {
                }

                @Override
                public void onSuccess(Object result,
                                com.netlib.http.core.RequestError e) {
                    try {
                        // Only the "data" field is parsed into LockChapterBean; a JSON error is
                        // printed and the reader is not opened.
                        JSONObject obj = new JSONObject(result.toString());

                        String data = obj.getString("data");
                        Gson gson = new Gson();
                        LockChapterBean readData = gson.fromJson(
                                data,
                                new TypeToken< LockChapterBean>() {
                                }.getType());

                        ArrayList< BookImageInfo> books = readData.getData();

                        // An is_reduce of 1 means coins were taken for the unlock; the chapter at
                        // chapterIndex is then flagged unlocked and a toast is shown, if that
                        // index is in range.
                        if (readData.getIs_reduce() == 1)// 解锁成功
                        {
                            if (bookDetail != null
                                    && bookDetail.getChapterList() != null
                                    && chapterIndex < bookDetail
                                    .getChapterList().size()
                                    && bookDetail.getChapterList().get(
                                    chapterIndex) != null) {
                                bookDetail.getChapterList().get(chapterIndex)
                                        .setLock_type(LockType.UNLOCKED);
                                Toast.makeText(TiaomanNewDetailActivity.this,
                                        "解锁成功", Toast.LENGTH_SHORT).show();

                            }
                        }

                        if (books == null || books.size() == 0)
                            openReader(bookId, chapterInfo.getCid(), readMode);
                        else {
                            openReader(bookId, chapterInfo.getCid(), readMode);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                @Override
                public void onFailure(
                        HttpResponse httpResponse,
                        final com.netlib.http.core.RequestError e) {
                    // Failures are only logged with the response code and message; no dialog or
                    // retry follows.
                    Logger.error("error",
                            "" + httpResponse.getCode()
                                    + httpResponse.getMessage());

                }

                @Override
                public void onError(
                        HttpResponse h,
                        com.netlib.http.core.RequestError error) {
                }

                @Override
                public void onFinish(boolean fromDb,
                                com.netlib.http.core.RequestError error) {
                }
            };

            requestHelper.add(builder, listener);
        }
    }


    @Override
    public void onAddSuccess(int bookId, int bookType) {
        setCollected(true);
    }

    @Override
    public void onAddFailure(int bookId, int bookType) {
        setCollected(false);
    }

    @Override
    public void onRemoveSuccess(int bookId, int bookType) {
        setCollected(false);
    }

    @Override
    public void onRemoveFailure(int bookId, int bookType) {
        setCollected(true);
    }

    /**
     * Result handling runs in two independent steps: a pending share result goes to the share SDK
     * first, then request codes 10 and 100 are handled only with RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (shareInProgress) {
            UMShareAPI.get(appContext).onActivityResult(
                    requestCode, resultCode,
                    data);
            shareInProgress = false;
        }
        if (resultCode == RESULT_OK) {
            // Request code 10 carries a new exit flag back; a missing intent keeps the current
            // value.
            if (requestCode == 10) {
                if (data != null)
                    isFinishOnExit = data
                            .getBooleanExtra("isfinish", false);
            } else if (requestCode == 100) {
                // Request code 100 is the value passed to PayLauncher.startPay in showBuyDialog;
                // the "cur_coin" string becomes the new balance, e.g. "350" sets coinCount to 350,
                // and only when payDialogBean exists.
                if (data != null) {
                    String temp = data.getStringExtra("cur_coin");
                    try {
                        if (temp != null)
                            if (payDialogBean != null) {
                                coinCount = Integer.parseInt(temp);
                                payDialogBean.setCoin(coinCount);
                            }
                        Toast.makeText(this, "充值成功", Toast.LENGTH_SHORT)
                                .show();
                        // After a top-up, the unlock decision is run again with the updated
                        // balance; a number that fails to parse still shows the success toast.
                        if (payDialogBean != null)
                            checkUnlock(payDialogBean);// 充值后重新判断漫币是否足够解锁
                    } catch (Exception e) {
                        Toast.makeText(this, "充值成功", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        }
    }

    /**
     * Runs on every return to this page, so coming back from the reader refreshes the "续看" button
     * and the collect state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (bookId != -1) {
            refreshReadState(appContext);
            checkCollectState(bookId);
        }
    }
    /**
     * EventBus subscriber on the main thread; the list contents are copied into the existing
     * chapterList so other references to it stay valid.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receviChapterList(List<CartoonBookChapterInfo> chapterInfoList) {
        this.chapterList.clear();
        this.chapterList.addAll(chapterInfoList);
    }
    /**
     * Dismisses a showing dialog, ignoring any exception from dismiss, then cancels it in every
     * case.
     */
    private void dismissDialog(Dialog dialog) {
        if (null != dialog) {
            try {
                if (dialog.isShowing())
                    dialog.dismiss();
            } catch (Exception ex) {
            }
            dialog.cancel();
        }
    }
    /**
     * Sends pending statistics each time the page leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if( statsReporter != null )
            statsReporter.flush();
    }
    /**
     * Releases everything this page started: the EventBus registration, all queued requests, the
     * dialogs, the cleanup listener, fragment references and the image viewer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register in onCreate, so this instance stops receiving events once
        // destroyed.
        EventBus.getDefault().unregister(this);
        // Cancels pending requests before stopping the queue so no callback runs against a
        // destroyed page.
        if (requestHelper != null) {
            requestHelper.cancelAll();
            requestHelper.stop();
            requestHelper = null;
        }
        dismissDialog(loadingDialog);
        dismissDialog(collectHelper);
        dismissDialog(buyDialog);
        dismissDialog(unlockDialog);
        if (bookDetail != null)
            bookDetail = null;
        if (propIcons != null)
            propIcons = null;
        // Gives an external owner one call to release its own resources when this page is
        // destroyed.
        if (cleanupListener != null)
            cleanupListener.cleanup();
        if (infoFragment != null)
            infoFragment = null;
        if (chapterFragment != null)
            chapterFragment = null;
        if (fragments != null) {
            fragments.clear();
            fragments = null;
        }
        if (tabTitles != null) {
            tabTitles.clear();
            tabTitles = null;
        }
        // The image viewer is destroyed and dropped so it does not hold on to this activity.
        if (imageViewer != null)
        {
            imageViewer.destroy();
            imageViewer = null;
        }
    }

    @Override
    public void onFragmentInteraction(Object value) {
    }

    private CleanupListener cleanupListener;

    /**
     * Callback invoked once from onDestroy; registered through setCleanupListener, which replaces
     * any earlier listener.
     */
    public interface CleanupListener {
        public void cleanup();
    }

    public void setCleanupListener(CleanupListener listener) {
        cleanupListener = listener;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && chapterSortFlag == -1) {
        }
    }

    /**
     * Runs the base handling first, then finishes through ActivityStack so the shared activity
     * stack stays in step.
     */
    @Override
    protected void onBackKeyDown() {
        super.onBackKeyDown();
        ActivityStack.getInstance().finishActivity(TiaomanNewDetailActivity.this);
    }

    /**
     * Writes a count into a tab badge and makes it visible; a null count or a missing TabLayout
     * does nothing. Tab index 2 is chosen when the book has a non-zero thid, otherwise index 1.
     */
    protected void setTabBadgeText(String count) {
        if (count == null || tabLayout == null) {
            return;
        }
        if (bookDetail != null && bookDetail.getThid() != 0) {
            TextView tabView = (TextView) tabLayout
                    .getTabAt(2).getCustomView()
                    .findViewById(R.id.tab_custom_number_tv);
            if (tabView != null) {
                if (tabView.getVisibility() == View.GONE)
                    tabView.setVisibility(View.VISIBLE);
                tabView.setText(count);
            }
        } else {
            TextView tabView = (TextView) tabLayout
                    .getTabAt(1).getCustomView()
                    .findViewById(R.id.tab_custom_number_tv);
            if (tabView != null) {
                if (tabView.getVisibility() == View.GONE)
                    tabView.setVisibility(View.VISIBLE);
                tabView.setText(count);
            }
        }
    }
    /**
     * Sets the second tab's badge text only when bookDetail exists, thid is non-zero and the badge
     * view is found; the badge's visibility is left unchanged.
     */
    protected void setTabBadgeTextIfThid(String count) {
        if(bookDetail != null) {
            if( bookDetail.getThid() != 0) {
                if (tabLayout != null && tabLayout != null)
                {
                    if( (TextView) tabLayout.getTabAt(1).getCustomView()
                            .findViewById(R.id.tab_custom_number_tv) != null )
                        ((TextView) tabLayout.getTabAt(1).getCustomView()
                                .findViewById(R.id.tab_custom_number_tv))
                                .setText(count);
                }
            }
        }
    }
    /**
     * Handles app-wide messages on the main thread; only codes 4 and 7 do anything, and a null
     * message is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ShowMedalDialog(EventBusMessage< String> message) {
        if (null != message)
            switch (message.getCode()) {
                // Code 4 shows a medal dialog only when the message carries a value under this
                // page's key; any exception from the cast or the dialog is swallowed.
                case 4:
                    try {
                        String key = "TiaomanNewDetailActivity";
                        if (message.hasKey(key)) {
                            ConfirmPayInfo conInfo = (ConfirmPayInfo) message
                                    .getValue(key);
                            // 勋章弹框提示
                            MedalOpenDialog medalOpenDialog = new MedalOpenDialog(
                                    TiaomanNewDetailActivity.this, conInfo);
                            medalOpenDialog.show();
                        }
                    } catch (Exception e) {
                    }
                    break;
                // Code 7 flags the info fragment so it reloads its data the next time it checks
                // needsRefresh.
                case 7:
                    if( infoFragment != null )
                        infoFragment.needsRefresh = true;
                    break;
                default:
                    break;
            }
    }
}
