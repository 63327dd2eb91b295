/*
 * Shows one comic book's detail page and lets the user read, collect, share, download, reward and
 * unlock paid chapters from it. onCreate resets the shared CartoonBookDetailInfo singleton and
 * seeds it from the intent extra. initViews then wires every widget and starts all loaders. The
 * book-info and chapter-list loads add to loadCount, and the loading dialog is hidden once
 * LOAD_STEPS completions are counted. Reading goes through unlockChapter, which either opens the
 * image pager through tryOpenChapter or passes the returned price data to checkPayState; that
 * picks a confirm dialog, an automatic purchase or a recharge dialog. onResume refreshes the
 * reading position, the collect state and the comment previews, and restarts the contribution-news
 * scroll that onPause stops.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.adapter.CommentAdapter7;
import cn.qualelor.cartoon.adapter.LtGridAdapter;
import cn.qualelor.cartoon.adapter.ChapterListAdapter2;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.adapter.LabelAdapter;
import cn.qualelor.cartoon.bean.AdInfo;
import cn.qualelor.cartoon.bean.BookLabel;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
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
import cn.qualelor.cartoon.common.LoginChecker;
import cn.qualelor.cartoon.util.SearchBar;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.dialog.PayReadDialog;
import cn.qualelor.cartoon.dialog.BuyChapterDialog;
import cn.qualelor.cartoon.dialog.PushPermissionDialog;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.imagepages.ChapterPageCache;
import cn.qualelor.cartoon.imagepages.ImagePagerActivity;
import cn.qualelor.cartoon.request.BookDetailRequest2;
import cn.qualelor.cartoon.request.CollectCountTask;
import cn.qualelor.cartoon.request.CartoonCommentLoader;
import cn.qualelor.cartoon.request.LoadCommentsTask;
import cn.qualelor.cartoon.loader.RelatedBooksLoader;
import cn.qualelor.cartoon.loader.ShareTask;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.model.ChapterItem;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.model.DownloadChapter;
import cn.qualelor.cartoon.model.DownloadTask;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.CartoonChapterObj;
import cn.qualelor.cartoon.qcbean.PayIdent;
import cn.qualelor.cartoon.qcbean.Payinfo;
import cn.qualelor.cartoon.qcbean.SecrtInfo;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.util.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util.CryptoUtils;
import cn.qualelor.cartoon.common.ScreenUtils;
import cn.qualelor.cartoon.util.SignUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.widget.AdShowForever;
import cn.qualelor.cartoon.widget.ExpandableTextView;
import cn.qualelor.cartoon.widget.FollowListView;
import cn.qualelor.cartoon.widget.GridImageTxtView;
import cn.qualelor.cartoon.widget.HugeListView;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.ShareDialog;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.ui.cartoon.BookChapterActivity;
import cn.qualelor.cartoon.ui.cartoon.BookDownSelectActivity;
import cn.qualelor.cartoon.ui.cartoon.ContributionRankActivity;
import cn.qualelor.cartoon.ui.comment.BookAllCommentActivity;
import cn.qualelor.cartoon.ui.comment.BookAuthorCommentListActivity;
import cn.qualelor.cartoon.ui.comment.BookCommentDetailsActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.mine.MoreBookListActivity;
import cn.qualelor.cartoon.ui.mine.PersonalHomeActivity;
import cn.qualelor.cartoon.ui.pay.PayPlatformActivity;
import cn.qualelor.cartoon.ui.pay.PropsRewardActivity;
import cn.qualelor.cartoon.ui.pay.UserGiveActivity;
import cn.qualelor.cartoon.ui.search.CategorySearchActivity;
import cn.qualelor.cartoon.ui.search.SearchResult;
import cn.qualelor.cartoon.ui.square.EditorCompleteImagesActivity;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netlib.http.core.RequestQueue;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.HttpResponse;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.Log;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two callback interfaces let collect add and remove requests report back directly; each of
 * the four callbacks at the end of the class only calls setCollected with the outcome, which also
 * releases the collectBusy gate.
 */
public class BookNewDetailsActivity extends BaseActivity
        implements CollectLoader.AddCollect.SetPushCallback, CollectLoader.RemoveCollect.CancelPushCallback {

    /**
     * Passed to setPageName in onCreate, so it also serves as the page name.
     */
    public static final String TAG = "BookNewDetailsActivity";

    /**
     * Read with getIntExtra and a default of -1, so a missing id leaves bookId at -1; loadBookInfo
     * and loadChapters then show an error toast and skip loading.
     */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_CLEAR = "clear";
    /**
     * Carries a serialized CartoonBookDetailInfo whose basic fields are copied into the singleton
     * before the network load, so the header can render at once.
     */
    public static final String EXTRA_INFO = "info";
    public static final String EXTRA_GO_HOME = "IS_GOHOME";

    /**
     * Two loads report here, the book detail and the chapter list; only after both have counted
     * does hideLoadingIfDone dismiss the spinner.
     */
    private static final int LOAD_STEPS = 2;

    /**
     * Corner radius in dp for the ad image; loadAd converts it to pixels with dpToPx.
     */
    protected static final int DEFAULT_RADIUS = 8;
    /**
     * Used both as the toast duration in the comment click handlers and as the step interval of
     * the contribution-news auto-scroll, so changing it affects both.
     */
    private static final int DELAY_MS = 2000;

    /**
     * Caps how many avatars the rank strip draws. The per-item width in loadCoinRank always
     * divides by a literal 6, whatever this cap is.
     */
    protected static final int MAX_RANK_ITEMS = 6;
    /**
     * Maximum number of comments kept in each preview list (normal and author) on this page.
     */
    protected static final int PREVIEW_COUNT = 3;

    protected TextView popularityText;
    protected TextView updateText;
    protected Button readBtn;
    TextView collectText;
    ImageView collectImage;
    LinearLayout collectLayout;
    LinearLayout shareLayout;

    protected ExpandableTextView descText;
    TextView updateStateText;

    private ScrollView scrollView;
    protected View otherLayout;
    protected TextView commentCountText;
    protected TextView allChapterBtn;
    protected TextView allCommentBtn;
    protected TextView commentTipText;
    protected TextView authorCommentTipText;
    LinearLayout contributionNewsRoot;

    protected GridImageTxtView sameGridView;
    protected LtGridAdapter sameAdapter;
    ImageButton fansBtn;
    /**
     * Created lazily on first use in showUnlockDialog and then reused, so its purchase listener is
     * bound only once.
     */
    PayReadDialog autoBuyDialog;
    /**
     * Created lazily in showRechargeDialog and reused; onResume dismisses it and retries the
     * unlock if it is still showing when the user comes back logged in.
     */
    BuyChapterDialog payDialog;
    String pendingKey;
    /**
     * Discount from the server's pop data for the locked chapter; forwarded to both the unlock and
     * the recharge dialogs.
     */
    double discount;
    /**
     * Upper bound on contribution-news rows built in loadContributions, before the two wrap-around
     * copies are added.
     */
    private static final int MAX_GIVES = 10;

    /**
     * Copies the extra's basic fields into the shared bookInfo, replacing null strings with "" so
     * setText never receives null. Numeric fields such as state, hit, id and catid are copied as
     * they are. It must run after onCreate has fetched the singleton and cleared its lists;
     * otherwise it would write into the previous book's data.
     */
    private void initBookInfo() {
        bookExtra = (CartoonBookDetailInfo) getIntent().getSerializableExtra(BookNewDetailsActivity.EXTRA_INFO);

        if (bookExtra != null) {
            bookInfo.setAuthor(bookExtra.getAuthor() == null ? "" : bookExtra.getAuthor());
            bookInfo.setDecription(bookExtra.getDecription() == null ? "" : bookExtra.getDecription());
            bookInfo.setUpdateChapterName(
                    bookExtra.getUpdateChapterName() == null ? "" : bookExtra.getUpdateChapterName());
            bookInfo.setTitle(bookExtra.getTitle() == null ? "" : bookExtra.getTitle());
            bookInfo.setThumb(bookExtra.getThumb() == null ? "" : bookExtra.getThumb());

            bookInfo.setUpdatetime(bookExtra.getUpdatetime());
            bookInfo.setState(bookExtra.getState());

            bookInfo.setHit(bookExtra.getHit());
            bookInfo.setGxType(bookExtra.getGxType());
            bookInfo.setId(bookExtra.getId());
            bookInfo.setCatid(bookExtra.getCatid());

        }

    }


    /**
     * Application context obtained in onCreate; initViews and a few other methods shadow it with a
     * local of the same name and value.
     */
    private AppContext appContext;

    /**
     * Counts finished loads toward LOAD_STEPS. hideLoadingIfDone resets it to 0 once the threshold
     * is reached.
     */
    protected int loadCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        appContext = AppUtils.getAppContext(this);

        // Maps prop display names to their drawable resources; the keys must match the names
        // exactly as the server sends them.
        propsImageMap.put("虫娘的角角", R.drawable.props_angle);
        propsImageMap.put("催更卡", R.drawable.props_card);
        propsImageMap.put("应援棒", R.drawable.props_baton);
        propsImageMap.put("咸鱼", R.drawable.props_fish);
        propsImageMap.put("明显不许的手办", R.drawable.props_dont);
        propsImageMap.put("情书", R.drawable.props_letter);

        // The one-time application init is guarded by a flag on the shared context, so it runs
        // only for the first activity that gets here.
        if (!appContext.initialized) {
            appContext.init();
            appContext.initialized = true;
        }
        setPageName(TAG);
        // Every page that uses this singleton shares one detail object, so the clears below keep
        // chapters and labels from the previous book out of the adapters built in initViews.
        bookInfo = CartoonBookDetailInfo.getInstance();
        bookInfo.getChapterList().clear();
        bookInfo.getBookLabel().clear();
        bookInfo.getBookLabelTwo().clear();

        initBookInfo();
        setContentView(R.layout.book_new_details);
        selfRef = this;
        initViews();
        loginChecker = new LoginChecker();
        // Kept so collecting a book can ask for push permission through checkPushNotify; onDestroy
        // cancels it.
        recommendLoader = new PushPermissionDialog(this);

        MobclickAgent.onEvent(this, "event_ordinarycartoon_detailsview");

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

        if (recommendLoader != null) {
            recommendLoader.cancel();
            recommendLoader = null;
        }

    }

    /**
     * Looks up and wires every view, then starts all loads at the end. bookId is read first
     * because the collect sync, the download task, the adapters and every loader use it.
     */
    protected void initViews() {


        bookId = getIntent().getIntExtra(EXTRA_ID, -1);

        final AppContext appContext = AppUtils.getAppContext(activityContext);
        int userId = appContext.getUserId();

        // A server count sync is started only for a logged-in user (id above 0) who already has
        // this book in the local collect store.
        if (userId > 0 && CollectLoader.isCollectedLocal(appContext, bookId, userId)) {
            CollectCountTask collectSyncLoader = new CollectCountTask(
                    appContext, bookId, userId, 1);
            collectSyncLoader.start();
        }

        findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) (findViewById(R.id.title_txt))).setText(R.string.cartoon_book_header_txt);
        contributionNewsRoot = (LinearLayout) findViewById(R.id.rl_contribution_news);
        findViewById(R.id.down_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转至缓存界面
                Intent intent = new Intent(BookNewDetailsActivity.this, BookDownSelectActivity.class);
                // The whole shared detail object is sent so the download screen can list this
                // book's chapters without loading them again.
                intent.putExtra("bookinfo", bookInfo);
                AppUtils.startActivity(activityContext, BookDownSelectActivity.class, intent);


            }
        });

        commentNumTxt = (TextView) findViewById(R.id.comment_num_txt);
        authorTabLayout = (RelativeLayout) findViewById(R.id.author_layout);
        // Index 0 of tabLayouts and tabTextViews is always the author-comment tab and index 1 the
        // comment tab; switchCommentTab, moveTabIndicator and updateTabs all index by this.
        tabLayouts[0] = authorTabLayout;
        TextView tabTxt = (TextView) findViewById(R.id.week_txt);
        tabTextViews[0] = tabTxt;
        authorTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchCommentTab(0, true);
            }
        });
        commentTabLayout = (RelativeLayout) findViewById(R.id.comment_layout);
        tabLayouts[1] = commentTabLayout;
        commentTabTxt = (TextView) findViewById(R.id.comment_txt);
        tabTextViews[1] = commentTabTxt;
        commentTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchCommentTab(1, true);
            }
        });
        // Tapping the comment count badge behaves like tapping the comment tab.
        commentNumTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchCommentTab(1, true);
            }
        });
        tabIndicator = (ImageView) findViewById(R.id.imgTransTab);
        contentFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        authorLayout = (LinearLayout) findViewById(R.id.author_linlay);
        commentLayout = (LinearLayout) findViewById(R.id.comment_linlay);
        // Starts hidden; refreshBookInfo puts this layout alone into the flipper, and the first
        // window focus selects tab 1 to match.
        commentLayout.setVisibility(View.GONE);
        coverView = (SimpleDraweeView) findViewById(R.id.img_book_icon);

        // Opens the cover in the image viewer as a one-element "paths" list. The large thumb is
        // used when it is non-empty, otherwise the normal thumb.
        coverView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (bookInfo != null) {
                    Intent intent = new Intent(activityContext, EditorCompleteImagesActivity.class);
                    ArrayList<String> list = new ArrayList<String>();
                    String coverUrl;

                    if (TextUtils.isEmpty(bookInfo.getThumb_large())) {
                        coverUrl = bookInfo.getThumb();
                    } else {
                        coverUrl = bookInfo.getThumb_large();
                    }
                    list.add(coverUrl);
                    intent.putStringArrayListExtra("paths", list);
                    startActivity(intent);
                }
            }
        });
        // 封面图片设置圆角及占位图设置
        GenericDraweeHierarchy defalutSummaryHierarchy = coverView
                .getHierarchy();
        defalutSummaryHierarchy
                .setPlaceholderImage(getResources().getDrawable(R.drawable.icon_cover));
        defalutSummaryHierarchy
                .setFailureImage(getResources().getDrawable(R.drawable.icon_cover));

        RoundingParams mRoundingParams = RoundingParams.fromCornersRadius(AppUtils.dpToPx(this, 5));
        mRoundingParams.setBorder(getResources().getColor(R.color.new_homepage_frame_color), 1.0f);
        defalutSummaryHierarchy.setRoundingParams(mRoundingParams);

        titleText = (TextView) findViewById(R.id.txt_book_title);
        authorText = (TextView) findViewById(R.id.txt_book_type);
        popularityText = (TextView) findViewById(R.id.txt_book_renqi);
        clickNumTxt = (TextView) findViewById(R.id.txt_book_dianji);

        updateText = (TextView) findViewById(R.id.txt_book_update);
        updateStateText = (TextView) findViewById(R.id.tv_genxin);
        fansBtn = (ImageButton) findViewById(R.id.ibtn_fans);


        fansBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, ContributionRankActivity.class);
                intent.putExtra("id", bookId);
                startActivity(intent);
            }
        });

        readBtn = (Button) findViewById(R.id.readbtn);
        // Chooses which chapter to open. A saved read position is used only when both its chapter
        // id and page are set; otherwise it takes the last element of the chapter list, which
        // after the descending sort in loadChapterList is the lowest chapter index, and page 1.
        // With chapters sorted 10..1, a first-time reader starts at chapter 1. If the chapter list
        // is empty, or no saved chapter and no chapters exist (cid stays 0), only the
        // network-failure toast is shown.
        readBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int cid = 0;
                int chapterPos = 1;
                if (continueChapterId != -1 && continuePageIndex != -1) {
                    cid = continueChapterId;
                    chapterPos = continuePageIndex;
                } else {
                    int size = 0;
                    if (bookInfo.getChapterList().size() > 0) {

                        size = bookInfo.getChapterList().size() - 1;
                        cid = ((CartoonBookChapterInfo) bookInfo.getChapterList().get(size)).getCid();
                    }
                }
                int pos = 0;
                List<CartoonBookChapterInfo> chapterList = bookInfo.getChapterList();

                if (cid != 0 && chapterList != null && chapterList.size() != 0) {
                    // Finds the list index of the chosen cid. If no chapter has that cid, pos
                    // stays 0 and the newest chapter is used.
                    for (int i = 0; i < chapterList.size(); i++) {
                        if (chapterList.get(i).getCid() == cid) {
                            pos = i;
                            break;

                        }
                    }
                    // When online, the server decides whether the chapter is unlocked. When
                    // offline, only a chapter that is already downloaded can open.
                    if (appContext.isNetworkConnected()) {
                        unlockChapter(chapterList.get(pos), chapterPos);
                        return;
                    }
                    boolean isDownloaded = downloadTask
                            .isDownloaded(chapterList.get(pos).getCid());

                    if (isDownloaded) {
                        tryOpenChapter(bookId, chapterList.get(pos).getCid(),
                                chapterPos);
                        return;
                    }
                    Toast.makeText(BookNewDetailsActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(BookNewDetailsActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                }

            }
        });

        collectText = (TextView) findViewById(R.id.tv_collect);
        collectImage = (ImageView) findViewById(R.id.iv_collect);
        collectLayout = (LinearLayout) findViewById(R.id.ll_collect);

        // Collect toggle. collectBusy drops repeat taps until setCollected runs, so every path
        // that doesn't return early must end in setCollected or the button stays dead. Visitors
        // are rejected at once and the gate is reopened for them.
        collectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (collectBusy) {// 收藏时只能执行一次
                    return;
                }
                collectBusy = true;
                final AppContext appContext = AppUtils.getAppContext(activityContext);
                if (appContext.isVisitor()) {
                    collectBusy = false;
                    return;
                }
                final int userId = appContext.getUserId();

                if (!collected) {// 未收藏

                    final CollectBook collect = new CollectBook();
                    collect.setBookInfo(bookInfo);
                    collect.setUserId(userId);

                    // A logged-in user's collect is saved on the server first and written locally
                    // only when the server accepts it. A guest's collect goes straight to the
                    // local store under user id 0.
                    if (appContext.isLoggedIn()) {

                        // 添加远程收藏
                        CollectLoader.addCollectRemote(appContext, collect, userId,
                                new CollectLoader.AddCollect.SetPushCallback() {
                                    @Override
                                    public void onSetSuccess(int count, int remaining) {
                                        boolean success = CollectLoader.saveCollectLocal(appContext,
                                                collect, userId, true);
                                        setCollected(success);
                                    }

                                    @Override
                                    public void onSetFailure(int httpStatus, int errorCode) {
                                        setCollected(false);
                                    }
                                });

                    } else {

                        boolean success = CollectLoader.saveCollectLocal(appContext, collect, 0,
                                true);
                        setCollected(success);
                        Toast.makeText(BookNewDetailsActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();

                    }

                    // Runs right after the add is started, without waiting for the remote result.
                    CartoonHelper.checkPushNotify(appContext, recommendLoader);

                } else {
                    // 取消收藏

                    if (appContext.isLoggedIn()) {
                        // Removal mirrors adding: the server first for a logged-in user, then the
                        // local store; on server failure the button returns to the collected
                        // state.
                        CollectLoader.removeCollectRemote(appContext, bookId, userId,
                                new CollectLoader.RemoveCollect.CancelPushCallback() {
                                    @Override
                                    public void onCancelSuccess(int count, int remaining) {
                                        CollectLoader.removeCollectLocal(appContext, bookId, userId, true);
                                        setCollected(false);
                                    }

                                    @Override
                                    public void onCancelFailure(int httpStatus, int errorCode) {
                                        setCollected(true);
                                    }
                                });
                    } else {

                        CollectLoader.removeCollectLocal(appContext, bookId, 0,
                                true);
                        setCollected(false);
                    }
                }
            }
        });

        shareLayout = (LinearLayout) findViewById(R.id.ll_share);
        shareLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                share();
            }
        });

        // The download task is per book. Both onChapterDone overloads re-mark which visible
        // chapters are downloaded and redraw the grid; every other download event is ignored on
        // this page.
        downloadManager = DownloadManager2.getInstance();
        downloadTask = downloadManager.getTask(bookId, this);
        downloadTask.setListener(new DownloadTask.DownloadListener() {

            @Override
            public void onChapterStart(int taskId, int cid, ChapterItem chapter,
                                       DownloadChapter dc) {

            }

            @Override
            public void onChapterProgress(int taskId, int cid, long totalSize,
                                          DownloadChapter dc,
                                          int current) {

            }

            @Override
            public void onChapterDone(int taskId, int cid, ChapterItem chapter,
                                      DownloadChapter dc, boolean canceled) {

                // Marks must be set before notifyDataSetChanged so the redraw shows the new
                // downloaded state.
                markChapterSelection();

                refreshChapterAdapter();
            }

            @Override
            public void onChapterCache(int taskId, int cid,
                                       ChapterItem chapter,
                                       DownloadChapter dc, ChapterPageCache cache) {

            }

            @Override
            public void onChapterDone(int taskId, int cid,
                                      ChapterItem chapterItem, DownloadChapter dc, int action) {

                markChapterSelection();

                refreshChapterAdapter();
            }

            @Override
            public void onChapterCacheInfo(int taskId, int cid,
                                           CartoonBookChapterInfo chapter,
                                           ChapterPageCache cache, DownloadChapter dc) {

            }

            @Override
            public void onDownloadUpdate(int taskId,
                                         DownloadChapter dc) {
            }

            @Override
            public void onDownloadStatus(DownloadChapter dc, int status) {

            }
        });

        FollowListView chapterGrid = (FollowListView) findViewById(R.id.chapter_grid);
        // visibleChapters is the adapter's backing list and holds the same chapter objects as
        // bookInfo's list, so changes to them show in the grid after a notify.
        chapterAdapter = new ChapterListAdapter2(this, visibleChapters, bookId, new ChapterListAdapter2.OnChapterClickListener() {
            @Override
            public void onChapterClick(int position, View v, CartoonBookChapterInfo chapterInfo) {
                // Converts the grid position to a chapter number counted from the oldest. With 20
                // chapters sorted newest first, position 0 gives 20 and position 19 gives 1. Both
                // values are kept because the purchase dialogs open the chapter later, after this
                // handler has returned.
                int chapterPosition = bookInfo.getChapterList().size() - position;
                selectedChapterPos = position;
                chapterNumber = chapterPosition;
                if (appContext.isNetworkConnected()) {
                    unlockChapter(chapterInfo, chapterPosition);
                } else {
                    // Offline and not downloaded: the tap does nothing.
                    boolean isDownloaded = downloadTask.isDownloaded(chapterInfo.getCid());
                    if (isDownloaded) {
                        tryOpenChapter(bookId, chapterInfo.getCid(), chapterPosition);
                    }
                }
            }
        });
        chapterGrid.setAdapter(chapterAdapter);
        allChapterBtn = (TextView) findViewById(R.id.all_chapter_btn);
        allChapterBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BookNewDetailsActivity.this, BookChapterActivity.class);
                intent.putExtra("id", bookId);
                intent.putExtra("author", bookInfo.getAuthor());
                AppUtils.startActivity(BookNewDetailsActivity.this, BookChapterActivity.class, intent);
            }
        });


        // Both label grids require login. The first opens a general search by category id and
        // name; the second sets label to 1 and opens the category search screen. Each indexes into
        // the same bookInfo list that backs its adapter, so position and item match.
        FollowListView categoryGrid = (FollowListView) findViewById(R.id.categorys_view);
        labelAdapter = new LabelAdapter(this, 1, bookInfo.getBookLabel());
        categoryGrid.setAdapter(labelAdapter);
        categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!loginChecker.check(activityContext)) {
                    return;
                }
                BookLabel item = (BookLabel) bookInfo.getBookLabel().get(position);

                SearchResult.SearchParams params = new SearchResult.SearchParams();
                params.category = item.mLabelId;
                params.keyword = item.mLabelName;
                params.type = SearchBar.MODE_BOOK;
                params.from = 1;
                SearchResult.launch(activityContext, params, false);
            }
        });
        FollowListView labelsView = (FollowListView) findViewById(R.id.labels_view);
        labelTwoAdapter = new LabelAdapter(this, 2, bookInfo.getBookLabelTwo());
        labelsView.setAdapter(labelTwoAdapter);
        labelsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!loginChecker.check(activityContext)) {
                    return;
                }
                BookLabel item = (BookLabel) bookInfo.getBookLabelTwo().get(position);

                SearchResult.SearchParams params = new SearchResult.SearchParams();
                params.category = item.mLabelId;
                params.keyword = item.mLabelName;
                params.type = SearchBar.MODE_BOOK;
                params.from = 1;
                params.label = 1;
                openCategorySearch(BookNewDetailsActivity.this, params, false);
            }
        });
        commentCountText = (TextView) findViewById(R.id.comment_count);

        View gotoCommentBtn = findViewById(R.id.goto_comment);
        gotoCommentBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openAllComments();
            }
        });
        commentTipText = (TextView) findViewById(R.id.commene_tip);
        authorCommentTipText = (TextView) findViewById(R.id.author_commene_tip);
        allCommentBtn = (TextView) findViewById(R.id.all_comment_btn);
        allCommentBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openAllComments();

            }
        });
        HugeListView commentListView = (HugeListView) findViewById(R.id.comments_list);
        // After a comment is deleted, the first page is reloaded so the three previews and the
        // count are rebuilt from the server.
        commentAdapter = new CommentAdapter7(this,
                commentList, 0, new CommentAdapter7.DeleteListener() {
            @Override
            public void onDeleted(int position, int action) {
                loadComments(bookId, 0);
            }
        });
        // Opening a comment's detail needs login and a network connection. It is started for a
        // result under the detail screen's request code, although onActivityResult here only acts
        // on code 100.
        commentAdapter.setItemClickListener(new CommentAdapter7.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (!loginChecker.check(activityContext)) {
                    return;
                }
                if (!appContext.isNetworkConnected()) {
                    AppUtils.showToast(BookNewDetailsActivity.this,
                            "网络连接失败，请检查网络设置", DELAY_MS);

                    return;
                }
                Comment commentInfo = commentList.get(position);
                Intent intent = new Intent(activityContext, BookCommentDetailsActivity.class);
                intent.putExtra("id", commentInfo.getId());
                intent.putExtra("bookid", commentInfo.getBookId());
                startActivityForResult(intent, BookCommentDetailsActivity.REQUEST_CODE_DETAIL);

            }
        });
        commentListView.setAdapter(commentAdapter);
        commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });


        allAuthorCommentBtn = (TextView) findViewById(R.id.all_author_comment_btn);
        allAuthorCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAuthorComments();

            }
        });
        // Author-area entries open the reply's id when the comment has replies, and the comment's
        // own id otherwise.
        HugeListView authorRareaList = (HugeListView) findViewById(R.id.author_area_list);
        authorCommentAdapter = new CommentAdapter7(this,
                authorCommentList, 0, new CommentAdapter7.DeleteListener() {
            @Override
            public void onDeleted(int position, int action) {
                loadAuthorComments(bookId, 0);
            }
        });
        authorRareaList.setAdapter(authorCommentAdapter);
        authorRareaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!loginChecker.check(activityContext)) {
                    return;
                }
                if (!appContext.isNetworkConnected()) {
                    AppUtils.showToast(BookNewDetailsActivity.this,
                            "网络连接失败，请检查网络设置", DELAY_MS);
                    return;
                }
                Comment comment = authorCommentList.get(position);

                Intent intent = new Intent(activityContext, BookCommentDetailsActivity.class);
                if (comment.getReplyCount() > 0) {
                    intent.putExtra("id", comment.getReplyId());
                } else {
                    intent.putExtra("id", comment.getId());
                }
                intent.putExtra("bookid", comment.getBookId());
                startActivityForResult(intent, BookCommentDetailsActivity.REQUEST_CODE_DETAIL);
            }
        });

        descText = (ExpandableTextView) findViewById(R.id.bookdesc);

        // Fixes the description's height once, after it first has text: the line count times the
        // line height. With 4 lines of 40 px it is set to 160 px. The handled flag is needed
        // because a global layout callback fires on every layout pass, including the one that
        // setHeight itself triggers; the tag is also set only on that first pass.
        descText.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    boolean handled;

                    @Override
                    public void onGlobalLayout() {

                        if (TextUtils.isEmpty(descText.getText().toString()))
                            return;

                        if (!handled) {
                            descText.setTag(
                                    R.id.tag_expandable_text_view_reused,
                                    new Object());
                            int lineCount = descText.getLineCount();
                            int height = lineCount * descText.getLineHeight();
                            descText.setHeight(height);
                            handled = true;
                        }
                    }
                });

        descExpandImg = (ImageView) findViewById(R.id.desc_expandImg);
        View imgLayout = findViewById(R.id.description_layout);

        // The arrow and the whole description area both toggle expansion; the listeners below swap
        // the arrow icon.
        descExpandImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descText.toggle();
            }
        });

        imgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descText.toggle();
            }
        });

        descText.setOnExpandListener(new ExpandableTextView.OnExpandListener() {

            @Override
            public void onExpand(ExpandableTextView view) {
                descExpandImg.setImageDrawable(getResources()
                        .getDrawable(R.drawable.icon_collapse));
            }
        });
        descText.setOnCollapseListener(new ExpandableTextView.OnCollapseListener() {

            @Override
            public void onCollapse(ExpandableTextView view) {
                descExpandImg.setImageDrawable(getResources()
                        .getDrawable(R.drawable.icon_expand));
            }
        });

        otherLayout = findViewById(R.id.other_layout);

        adImage = (SimpleDraweeView) findViewById(R.id.iv_ad_cartoon_detail);

        // Every tap logs a page-view event. The unique-visitor event is logged only for the first
        // tap of a calendar day, tracked by canShowAd and saveAdTime with slot 1 and kind 4. The
        // ad type picks the target: 1 a web page, 2 a comic detail, 3 a novel, 4 a vertical-comic
        // detail. Types 2 and 4 parse value as an integer, so a non-numeric value throws
        // NumberFormatException.
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (adInfo != null) {

                    HashMap<String, String> event = new HashMap<String, String>();
                    String eventId = "点击普通漫画详情页广告事件";
                    String key = eventId + "_" + adInfo.id + "/" + adInfo.title;

                    event.put(eventId, key);

                    MobclickAgent.onEvent(BookNewDetailsActivity.this, "event_ad_ordinarycartoon_detailsview_pv", event);

                    Long now = System.currentTimeMillis();
                    boolean canShow = canShowAd(1, now, 4);
                    if (canShow) {
                        BookNewDetailsActivity.this.appContext.getApiClient().saveAdTime(1, now, 4, 0, 0);
                        MobclickAgent.onEvent(BookNewDetailsActivity.this, "event_ad_ordinarycartoon_detailsview_uv", event);
                    }

                    int adType = adInfo.type;
                    if (adType == 1) {

                        Intent intent = new Intent(activityContext, AdvertiseWebActivity.class);
                        intent.putExtra("url", adInfo.value);
                        AppUtils.startActivity(activityContext, AdvertiseWebActivity.class, intent);
                    } else if (adType == 2) {
                        int adId = Integer.valueOf(adInfo.value).intValue();
                        CartoonHelper.openBookDetailEntry(BookNewDetailsActivity.this, adId, true, null);
                    } else if (adType == 3) {
                        CartoonHelper.openNovelDetail(activityContext, "" + adInfo.value, null);
                    } else if (adType == 4) {

                        Intent intent = new Intent(BookNewDetailsActivity.this, TiaomanNewDetailActivity.class);
                        intent.putExtra("bookid", Integer.valueOf(adInfo.value));
                        startActivity(intent);
                    }
                } else {
                    // With no ad loaded, the tap opens the fixed web address from resources.
                    Intent intent = new Intent(activityContext, AdvertiseWebActivity.class);
                    intent.putExtra("url",
                            getResources().getString(R.string.ad_address));
                    AppUtils.startActivity(activityContext, AdvertiseWebActivity.class, intent);
                }


            }
        });

        adLayout = (RelativeLayout) findViewById(R.id.rl_ad);


        sameGridView = (GridImageTxtView) findViewById(R.id.same_gridview);

        sameAdapter = new LtGridAdapter(relatedBooks, this, R.layout.ltgridviewitem);

        sameGridView.setAdapter(sameAdapter);
        // Same daily page-view and unique-visitor pattern as the ad, keyed by a 1-based slot with
        // kind 0. Tapping position 2 logs slot 3 and stores its time under slot 3. view_type 0
        // opens the normal detail page; any other value opens the vertical-comic detail.
        sameGridView.setOnItemClickListener(new GridImageTxtView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, long id) {

                HashMap<String, String> event = new HashMap<String, String>();
                int slot = position + 1;
                String eventId = "点击普通漫画详情页兴趣点";
                String key = "普通漫画详情页兴趣点" + slot;
                event.put(eventId, key);

                MobclickAgent.onEvent(BookNewDetailsActivity.this, "event_ordinarycartoon_detailsview_interest_pv", event);
                Long now = System.currentTimeMillis();
                boolean canShow = canShowAd(slot, now, 0);
                if (canShow) {
                    appContext.getApiClient().saveAdTime(slot, now, 0, 0, 0);
                    MobclickAgent.onEvent(BookNewDetailsActivity.this, "event_ordinarycartoon_detailsview_interest_uv", event);
                }

                CartoonBookDetailInfo item = relatedBooks.get(position);

                if (item.getView_type() == 0) {
                    CartoonHelper.openBookDetailEntry(BookNewDetailsActivity.this, item.getId(), true, null);
                } else {

                    CartoonHelper.startTiaomanDetail(BookNewDetailsActivity.this, item.getId(), true, null);
                }
            }
        });

        contributionCountTxt = (TextView) findViewById(R.id.tv_contribution_power_count);
        scrollView = (ScrollView) findViewById(R.id.sv_contribution_news);

        contributionTopLayout = (LinearLayout) findViewById(R.id.rv_contribution_top);
        contributionTopLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, ContributionRankActivity.class);
                intent.putExtra("id", bookId);
                startActivity(intent);

            }
        });

        contributionNewsLayout = (LinearLayout) findViewById(R.id.ll_contribution_news_content);
        contributionNewsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BookNewDetailsActivity.this, UserGiveActivity.class);
                intent.putExtra("bookid", bookId);
                intent.putExtra("booktype", 0);

                AppUtils.startActivity(BookNewDetailsActivity.this, UserGiveActivity.class, intent);
            }
        });

        contributionPanel = (RelativeLayout) findViewById(R.id.rl_contribution_content);

        rewardLayout = (LinearLayout) findViewById(R.id.ll_shang);

        // When the intent carried basic info, the header is drawn from it at once, before the
        // network or cache load below replaces it.
        if (bookExtra != null) {
            refreshBookInfo();

        }

        // All loaders start here. Only loadBookInfo and loadChapterList add to loadCount; the rest
        // fill their own sections whenever they return.
        loadBookInfo(bookId);
        loadComments(bookId, 0);
        loadAuthorComments(bookId, 0);
        loadChapters(bookId, 0);

        loadCoinRank();
        loadContributions();
        loadAd();

        loadRelatedBooks(bookId);

        // The dialog is created after the loads start. It is shown only if fewer than LOAD_STEPS
        // loads have counted; a cached book detail counts once synchronously, so at most one step
        // can be done by this point.
        loadingDialog = new LoadingDialog(this, true);
        if (loadCount < LOAD_STEPS) {
            loadingDialog.show();
        }

        // Rewards need a network connection. A logged-in user goes to the props screen; anyone
        // else goes to login. Both slide in from the bottom.
        rewardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!appContext.isNetworkConnected()) {
                    Toast.makeText(BookNewDetailsActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (appContext.isLoggedIn()) {
                    Intent intent = new Intent(BookNewDetailsActivity.this, PropsRewardActivity.class);
                    intent.putExtra("bookid", bookId);
                    intent.putExtra("author", bookInfo.getAuthor());
                    AppUtils.startActivity(BookNewDetailsActivity.this, PropsRewardActivity.class, intent);
                    overridePendingTransition(R.anim.mine_push_bottom_in,
                            R.anim.mine_push_bottom_out);
                } else {
                    startActivity(new Intent(BookNewDetailsActivity.this, LoginUI.class));
                    overridePendingTransition(R.anim.mine_push_bottom_in,
                            R.anim.mine_push_bottom_out);
                }
            }
        });
    }

    /**
     * Shows the ad saved for this slot first, when it has a non-empty thumb, then lets
     * AdShowForever fetch a fresh one. Its listener replaces both the image and adInfo, so a later
     * tap uses the new ad.
     */
    private void loadAd() {
        adImage.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(AppUtils.dpToPx(activityContext, DEFAULT_RADIUS)));

        AdInfo findAd = appContext.getApiClient().getAdInfo(LockType.CARTOON_DETAIL_AD);
        if (findAd != null) {
            adInfo = findAd;
            if (findAd.thumb != null && !"".equals(findAd.thumb)) {
                adImage.setImageURI(Uri.parse(findAd.thumb));
            }
        }

        adWidget = new AdShowForever(BookNewDetailsActivity.this, LockType.CARTOON_DETAIL_AD, bookId);
        adWidget.getAdInfo();
        adWidget.setAdShowForeverListener(new AdShowForever.AdShowForeverListener() {

            @Override
            public void refershAdImg(AdInfo ad) {
                Uri uri = Uri.parse(ad.thumb);
                adImage.setImageURI(uri);
                adInfo = ad;

            }
        });
    }

    /**
     * True when no time has been stored yet (stored value 0) or when the stored time falls on a
     * different day than now. A stored time yesterday at 23:59 and now today at 00:01 gives true;
     * two taps on the same day give false for the second. Any later non-zero value must therefore
     * be a real millisecond timestamp.
     */
    private boolean canShowAd(int slot, Long now, int wid) {

        Long last = appContext.getApiClient().getAdTime(slot, wid, 0, 0);

        if (last.longValue() == 0L) {
            return true;
        }
        if (!StringUtils.isSameDay(last.longValue(), now.longValue())) {
            return true;
        }

        return false;
    }

    /**
     * Fills the top-contributor strip with up to MAX_RANK_ITEMS circular avatars. A null response
     * changes nothing; an empty or missing rank list hides the whole contribution section.
     */
    private void loadCoinRank() {
        final int userId = AppUtils.getAppContext(activityContext).getUserId();

        JsonRequest request = new JsonRequest(activityContext,
                CoinRank.class, new JsonRequest.AdLoadCallback() {

            @Override
            public void onLoaded(Object object) {
                if (object != null) {
                    CoinRank coinRank = (CoinRank) object;

                    if (coinRank.rank != null && coinRank.rank.size() > 0) {
                        contributionNewsRoot.setVisibility(View.VISIBLE);
                        contributionPanel.setVisibility(View.VISIBLE);

                        // Removing old children first keeps repeated loads from stacking duplicate
                        // avatars.
                        contributionTopLayout.removeAllViews();

                        float screenWidth = ScreenUtils.getScreenWidth(activityContext);
                        int itemCount = Math.min(MAX_RANK_ITEMS, (coinRank.rank.size()));
                        //布局间隔像素
                        float padding = getResources().getDimension(R.dimen.space_5);
                        // 屏幕宽度减去6个布局的左右padding及两侧间隔，得到单个宽度
                        int width = (int) ((screenWidth - (getResources().getDimension(R.dimen.space_10) * 2 * 6) - padding * 2) / 6);
                        for (int i = 0; i < itemCount; i++) {
                            View itemView = View
                                    .inflate(activityContext, R.layout.item_contribution_strip_top, null);

                            SimpleDraweeView topImage = (SimpleDraweeView) itemView.findViewById(R.id.item_image);
                            GenericDraweeHierarchy defalutSummaryHierarchy = topImage
                                    .getHierarchy();
                            defalutSummaryHierarchy
                                    .setFailureImage(getResources().getDrawable(R.drawable.icon_mine_avatar));
                            RoundingParams mRoundingParams = RoundingParams.fromCornersRadius(0f);
                            mRoundingParams.setRoundAsCircle(true);
                            defalutSummaryHierarchy.setRoundingParams(mRoundingParams);

                            ViewGroup.LayoutParams lp = topImage.getLayoutParams();
                            lp.width = width;
                            lp.height = width;
                            topImage.setLayoutParams(lp);

                            contributionTopLayout.addView(itemView);
                            topImage.setImageURI(UriUtil.parseUriOrNull(coinRank.rank.get(i).head));

                        }

                    } else {
                        contributionNewsRoot.setVisibility(View.GONE);
                    }


                }


            }
        }
        );

        request.setUrl(ApiUrls2.COIN_RANK);
        request.put("book_id", bookId);
        request.put("userid", userId);

        request.put("start", 0);

        request.execute();
    }

    /**
     * Fills the contribution total and the news list, then starts the vertical auto-scroll. A null
     * response or an empty list leaves the section as it was and starts no scroll.
     */
    private void loadContributions() {

        final int userId = AppUtils.getAppContext(activityContext).getUserId();


        JsonRequest request = new JsonRequest(activityContext, CoinGiveInfo.class,
                new JsonRequest.AdLoadCallback() {
                    @Override
                    public void onLoaded(Object object) {
                        if (object != null) {
                            CoinGiveInfo info = (CoinGiveInfo) object;
                            contributionCountTxt.setText(CartoonHelper.formatCount(info.getContribute()));

                            List<CoinGive> coinRank = info.getData();
                            if (coinRank != null && coinRank.size() != 0) {
                                int itemCount = Math.min(coinRank.size(), MAX_GIVES);
                                contributionNewsLayout.removeAllViews();
                                for (int i = 0; i < itemCount; i++) {

                                    CoinGive item = coinRank.get(i);
                                    View itemView = createGiveView(item);

                                    contributionNewsLayout.addView(itemView);
                                }
                                // 末尾追加前两条，用于循环滚动
                                if (itemCount > 2) {
                                    for (int i = 0; i < 2; i++) {
                                        View itemView = createGiveView(coinRank.get(i));
                                        contributionNewsLayout.addView(itemView);
                                    }
                                }
                                startAutoScroll();
                            }

                        }
                    }
                }
        );

        request.setUrl(ApiUrls2.COIN_GIVE_LIST);
        request.put("bookid", bookId);
        request.put("userid", userId);
        request.put("book_type", 0);

        request.put("start", 0);
        request.put("home", 1);
        request.execute();
    }

    /**
     * Builds one news row from a contribution record. The count is shown as "X" followed by the
     * number. The avatar is set only when the head URL is non-null, so a null head keeps the
     * view's default image.
     */
    private View createGiveView(CoinGive item) {
        View itemView = View.inflate(activityContext, R.layout.item_contribution_strip_news, null);
        SimpleDraweeView headImg = (SimpleDraweeView) itemView.findViewById(R.id.head_img);
        TextView userName = (TextView) itemView.findViewById(R.id.tv_contribution_news_content);
        TextView createTime = (TextView) itemView.findViewById(R.id.tv_contribution_news_time);
        TextView goodsName = (TextView) itemView.findViewById(R.id.tv_goodsname);
        TextView goodsCount = (TextView) itemView.findViewById(R.id.tv_goodcount);

        userName.setText(item.getNickname());
        goodsName.setText(item.getGoods_name());
        goodsCount.setText("X" + item.getGoods_count());

        createTime.setText(CartoonHelper.formatTimestamp(item.getCreatetime()));
        if (item.getHead() != null) {
            headImg.setImageURI(Uri.parse(item.getHead()));
        }

        return itemView;
    }

    /**
     * Asks the server for the chapter's content, which also decides whether it is unlocked. The
     * request is signed over userid, cid, ui and ui_id before sign itself is added to the map. An
     * empty image list in the reply means the chapter is still locked: its price data is stored
     * and checkPayState chooses what to show. A non-empty list means it can be opened right away.
     */
    private void unlockChapter(final CartoonBookChapterInfo chapterInfo, final int chapterPosition) {

        // The queue is created lazily and shared with the recharge goods request.
        if (requestDispatcher == null) {
            requestDispatcher = new RequestQueue(this);
        }

        int userid = appContext.getUserId();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("userid", userid);
        map.put("cid", chapterInfo.getCid());
        map.put("ui", uiType);
        map.put("ui_id", 0);

        String sign = SignUtils.sign(map, "get_chapter_240");
        map.put("sign", sign);

        RequestBuilder requestBuilder = new RequestBuilder(this);
        requestBuilder.setParams(map);
        requestBuilder.setUrl(ApiUrls2.CHAPTER_CONTENT);

        if (loadingDialog != null) {
            loadingDialog.show();
        }
        RequestCallback responseHandle = new RequestCallback() {
            @Override
            protected HttpResponse parseResponse(String body,
                                                 HttpResponse response) throws Exception {
                // parseResponse runs before onSuccess, so the spinner is already gone when the
                // reply is handled. The raw body is wrapped as the data with code 0 so onSuccess
                // receives the unparsed JSON text.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                HttpResponse httpResponse = new HttpResponse();
                response.setBody(response.getBody());

                httpResponse.setData((Object) body);
                httpResponse.setCode(0);// 表示请求成功
                return httpResponse;
            }

            @Override
            public void onStart(com.netlib.http.core.RequestError info) {

            }

            @Override
            public void onSuccess(Object body, com.netlib.http.core.RequestError info) {
                final String data = body.toString();
                try {
                    JSONObject jsobj = new JSONObject(data);
                    String jsonData = jsobj.getString("data");
                    Gson gson = new Gson();
                    LockChapterBean lockChapterBean = gson.fromJson(jsonData, new TypeToken<LockChapterBean>() {
                    }.getType());
                    ArrayList<BookImageInfo> chapterImagesList = lockChapterBean.getData();
                    int is_reduce = lockChapterBean.getIs_reduce();
                    // is_reduce 1 shows the unlock toast here, before the image list is checked.
                    if (is_reduce == 1) {
                        Toast.makeText(BookNewDetailsActivity.this, "解锁成功", Toast.LENGTH_SHORT).show();
                    }
                    if (chapterImagesList == null || chapterImagesList.size() == 0) {
                        // These fields feed checkPayState, both dialogs and the retry in onResume
                        // and onActivityResult, so they must be set before checkPayState is
                        // called.
                        payDialogBean = lockChapterBean.getPop_data();
                        coinBalance = payDialogBean.getCoin();
                        chapterPrice = payDialogBean.getPrice();
                        discount = payDialogBean.getDiscount();
                        pendingChapter = chapterInfo;
                        checkPayState();
                    } else {
                        tryOpenChapter(bookId, chapterInfo.getCid(), chapterPosition);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpResponse response, com.netlib.http.core.RequestError info) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                Log.e("error", response.getCode() + response.getMessage());
            }

            @Override
            public void onError(HttpResponse response, com.netlib.http.core.RequestError info) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onFinish(boolean retry, com.netlib.http.core.RequestError info) {

            }

        };
        requestDispatcher.add(requestBuilder, responseHandle);
    }

    /**
     * With enough coins, is_auto 0 asks for confirmation and any other value buys at once.
     * Otherwise the recharge dialog opens. With 50 coins and a price of 60, recharge is shown;
     * with 60 and 60 the buy path is taken, since equality counts as enough.
     */
    private void checkPayState() {
        int payState;
        if (coinBalance >= chapterPrice) {
            payState = payDialogBean.getIs_auto();

            if (payState == 0) {
                showUnlockDialog();
            } else {
                payAutomatically(payDialogBean.getIs_auto());
            }
        } else {
            showRechargeDialog();
        }
    }

    /**
     * After a purchase the dialog reports the bought ids. Only if the first id matches the visible
     * chapter at selectedChapterPos is that chapter marked unlocked, the grid redrawn and the
     * chapter opened at chapterNumber. Both values are set only by grid taps, so a purchase
     * started from the read button compares against whatever they last held, 0 at first.
     */
    private void showUnlockDialog() {
        if (autoBuyDialog == null) {
            autoBuyDialog = new PayReadDialog(BookNewDetailsActivity.this, new PayReadDialog.BuyChapterListener() {
                @Override
                public void onBought(ArrayList<Integer> ids) {
                    int cid = ids.get(0).intValue();
                    int realCid = visibleChapters.get(selectedChapterPos).getCid();
                    if (cid == realCid) {
                        Toast.makeText(BookNewDetailsActivity.this, "解锁成功", Toast.LENGTH_SHORT).show();
                        visibleChapters.get(selectedChapterPos).setLock_type(LockType.UNLOCKED);
                        chapterAdapter.notifyDataSetChanged();
                        tryOpenChapter(bookId, cid, chapterNumber);
                    }
                }
            });
        }
        // The dialog is rebuilt from one pending chapter each time, so earlier selections never
        // carry over.
        pendingChapters.clear();
        pendingChapters.add(pendingChapter);
        autoBuyDialog.bindData(bookInfo.getTitle(),
                "" + coinBalance, discount, pendingChapter.getName(), pendingChapters, payDialogBean);
        autoBuyDialog.show();
    }

    /**
     * For a logged-in user the dialog appears only after the goods list arrives, inside
     * parseResponse; a guest sees it at once with no list. Choosing an amount opens the payment
     * screen with request code 100, which onActivityResult handles by re-checking the balance.
     */
    private void showRechargeDialog() {
        if (payDialog == null) {
            payDialog = new BuyChapterDialog(BookNewDetailsActivity.this, new BuyChapterDialog.OnCoinBuyListener() {
                @Override
                public void onBuy(String money, int price) {
                    payDialog.dismiss();
                    Intent intent = new Intent(BookNewDetailsActivity.this, PayPlatformActivity.class);
                    intent.putExtra("money", "" + money);
                    startActivityForResult(intent, 100);
                }

            });

        }
        pendingChapters.clear();
        pendingChapters.add(pendingChapter);
        payDialog.bindData(bookInfo.getTitle(), "" + coinBalance, pendingChapter.getName(), pendingChapters, payDialogBean, discount);
        if (appContext.isLoggedIn()) {
            HashMap<String, Object> map = new HashMap<String, Object>();

            map.put("userid", appContext.getUserId());
            map.put("ui", 0);
            map.put("ui_id", 0);
            if (requestDispatcher == null) {
                requestDispatcher = new RequestQueue(this);
            }
            RequestBuilder requestBuilder = new RequestBuilder(this);

            requestBuilder.setParams(map);
            requestBuilder.setUrl(ApiUrls2.CHANGE_GOODS);
            RequestCallback responseHandle = new RequestCallback() {

                @Override
                protected HttpResponse parseResponse(String body,
                                                     HttpResponse response) throws Exception {

                    Gson gson = new Gson();
                    BaseBean<ChangeGoodsBean> baseBean = gson.fromJson(body, new TypeToken<
                            BaseBean<ChangeGoodsBean>>() {
                    }.getType());
                    ChangeGoodsBean changeGoodsBean = (ChangeGoodsBean) baseBean.getData();

                    ArrayList<PayBean> payBeanList = changeGoodsBean.getData();

                    // The dialog is shown only when the reply contains a goods list, so a reply
                    // without one leaves the recharge dialog hidden.
                    if (payBeanList != null) {
                        payDialog.setPayList(payBeanList);
                        payDialog.show();
                    }

                    return null;

                }

                @Override
                public void onStart(com.netlib.http.core.RequestError info) {

                }

                @Override
                public void onSuccess(Object body, com.netlib.http.core.RequestError info) {

                }

                @Override
                public void onFailure(HttpResponse response, com.netlib.http.core.RequestError info) {

                }

                @Override
                public void onError(HttpResponse response, com.netlib.http.core.RequestError info) {

                }

                @Override
                public void onFinish(boolean retry, com.netlib.http.core.RequestError info) {

                }
            };
            requestDispatcher.add(requestBuilder, responseHandle);

        } else {
            payDialog.show();
        }
    }

    /**
     * Automatic purchase runs in two steps. First it sends the encrypted user info to get a pay
     * identity, which is decrypted with the same key. Then confirmBuyChapter buys pendingChapter
     * with it. Without a network connection it stops after a toast.
     */
    private void payAutomatically(final int payState) {
        if (!appContext.isNetworkConnected()) {
            Toast.makeText(BookNewDetailsActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
            return;
        }
        pendingChapters.clear();
        pendingChapters.add(pendingChapter);
        SecrtInfo secrtInfo = new SecrtInfo(appContext.getUserId());
        Gson gson = new Gson();

        String secrtInfoJson = gson.toJson(secrtInfo);

        final CryptoUtils crypto = new CryptoUtils();
        String en_secrt = crypto.encrypt(secrtInfoJson, "YOUR_CRYPT_KEY");
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("ident_type", 0);
        map.put("en_secrt", en_secrt);
        map.put("userid", appContext.getUserId());
        map.put("ui", 0);
        map.put("ui_id", 0);
        String sign = SignUtils.sign(map);
        map.put("sign", sign);


        HttpRequest2 request = new HttpRequest2(requestDispatcher, this,
                ApiUrls2.PAY_IDENT, 2, map, new TypeToken<BaseBean<Payinfo>>() {
        }.getType(), false, new HttpRequest2.HttpCallback() {

            @Override
            public void onSuccess(Object obj, String string, int what, int arg1, int arg2) {

                Payinfo payinfo = (Payinfo) obj;

                String pay_ident = crypto.decrypt(payinfo.getPay_ident(), "YOUR_CRYPT_KEY");
                confirmBuyChapter(pay_ident, payState);
            }

            @Override
            public void onError(HttpResponse response) {

            }

            @Override
            public void onStart(com.netlib.http.core.RequestError info) {

            }

        });
        request.setMode(1);
        request.execute();
    }

    /**
     * Buys every pending chapter using the pay identity, sending the cids as a JSON array, for
     * example "[1234]". On success it opens the first cid the server returns, at chapterNumber. An
     * error is only logged.
     */
    private void confirmBuyChapter(String pay_ident, int is_auto) {

        PayIdent payIdent = new PayIdent(pay_ident);
        Gson gson = new Gson();

        String payIdentJson = gson.toJson(payIdent);
        String en_secrt = new CryptoUtils().encrypt(payIdentJson, "YOUR_CRYPT_KEY");
        // The list is reused across purchases and cleared first, so only the current pending
        // chapters are sent.
        if (selectedCids == null) {
            selectedCids = new ArrayList<Integer>();
        } else {
            selectedCids.clear();
        }
        for (int i = 0; i < pendingChapters.size(); i++) {
            selectedCids.add(Integer.valueOf(pendingChapters.get(i).getCid()));
        }
        String cids = gson.toJson(selectedCids);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ident_type", 0);
        map.put("en_secrt", en_secrt);
        map.put("userid", appContext.getUserId());
        map.put("cid", cids);
        map.put("auto", is_auto);
        map.put("ui", 0);
        map.put("ui_id", 0);
        String sign = SignUtils.sign(map, "confirm_buy_chapter");
        map.put("sign", sign);

        HttpRequest2 request3 = new HttpRequest2(requestDispatcher, this,
                ApiUrls2.CONFIRM_BUY_CHAPTER, 2, map, new TypeToken<BaseBean<ConfirmBuyChapterBean>>() {
        }.getType(), false, new HttpRequest2.HttpCallback() {

            @Override
            public void onSuccess(Object obj, String string, int what, int arg1, int arg2) {
                ConfirmBuyChapterBean confirmBuyChapterBean = (ConfirmBuyChapterBean) obj;

                ArrayList<Integer> cids = confirmBuyChapterBean.getCid();
                tryOpenChapter(bookId, cids.get(0).intValue(), chapterNumber);
            }

            @Override
            public void onError(HttpResponse response) {
                android.util.Log.e("error", response.getCode() + response.getMessage());
            }

            @Override
            public void onStart(com.netlib.http.core.RequestError info) {

            }

        });
        request3.setMode(1);
        request3.execute();

    }


    /**
     * Holds the current scroll chain so stopAutoScroll can remove its pending post.
     */
    private Runnable scrollRunnable;

    /**
     * Clears the flag first, so a runnable that is already running stops re-posting itself even if
     * removeCallbacks misses it.
     */
    private void stopAutoScroll() {
        scrollRunning = false;
        if (scrollRunnable != null) {
            handler.removeCallbacks(scrollRunnable);
        }
    }

    private void startAutoScroll() {
        // This guard stops a second runnable chain from being posted. stopAutoScroll clears
        // the flag and removes the pending runnable, so the old chain stops at once.
        if (scrollRunning)
            return;

        scrollRunning = true;
        // The child count is read once when the chain starts, so rows added later are not scrolled
        // to until the next restart.
        final int childCount = contributionNewsLayout.getChildCount();
        if (childCount < 2) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // 如果停止，不再继续
                if (scrollView != null && scrollRunning) {
                    View view = contributionNewsLayout.getChildAt(scrollIndex);
                    scrollView.smoothScrollTo(0, view.getTop());
                    scrollIndex++;
                    if (scrollIndex > (childCount - 2)) {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                scrollView.scrollTo(0, 0);
                            }
                        }, 500);
                        scrollIndex = 1;
                    }

                    handler.postDelayed(this, DELAY_MS);
                }

            }
        };

        scrollRunnable = runnable;
        handler.postDelayed(runnable, DELAY_MS);
    }


    /**
     * The all-comments button stays visible in both cases and only the empty tip changes; the
     * author-comments button is hidden when there are no author comments.
     */
    protected void updateCommentVisibility() {
        if (commentList == null || commentList.size() == 0) {
            commentTipText.setVisibility(View.VISIBLE);
            allCommentBtn.setVisibility(View.VISIBLE);
        } else {
            commentTipText.setVisibility(View.GONE);
            allCommentBtn.setVisibility(View.VISIBLE);
        }

        if (authorCommentList == null || authorCommentList.size() == 0) {
            authorCommentTipText.setVisibility(View.VISIBLE);
            allAuthorCommentBtn.setVisibility(View.GONE);
        } else {
            authorCommentTipText.setVisibility(View.GONE);
            allAuthorCommentBtn.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Opens the full comment list with the book id and the whole shared detail object.
     */
    protected void openAllComments() {

        Intent intent = new Intent(activityContext, BookAllCommentActivity.class);
        intent.putExtra("bookid", bookId);
        intent.putExtra("bookinfo", bookInfo);
        AppUtils.startActivity(activityContext, BookAllCommentActivity.class, intent);
    }

    protected void openAuthorComments() {

        Intent intent = new Intent(activityContext,
                BookAuthorCommentListActivity.class);
        intent.putExtra("bookid", bookId);
        AppUtils.startActivity(activityContext,
                BookAuthorCommentListActivity.class, intent);
    }


    /**
     * Current collect state; setCollected keeps it in step with the button, and refreshBookInfo
     * re-caches the book while it is true.
     */
    private boolean collected;
    /**
     * Lets onResume skip reloading on the first resume, since initViews has just started the same
     * loads.
     */
    private boolean firstResume = true;

    /**
     * On a restricted context, reading requires canReadFree; otherwise it requires a non-visitor.
     * A downloaded chapter opens either way. The chapter must also exist in the loaded chapter
     * list, or nothing happens.
     */
    protected void tryOpenChapter(final int bookid, final int chapterId, final int chapterPosition) {

        AppContext context = AppUtils.getAppContext(this);
        boolean login = context.isRestricted() ? context.canReadFree() : !context
                .isVisitor();

        if (login || downloadTask.isDownloaded(chapterId)) {

            if (bookInfo.getChapterById(chapterId) != null) {
                openImagePager(bookid, chapterId, chapterPosition, bookInfo.getTitle(), bookInfo.getThumb());
            }
        }
    }

    private void openImagePager(int bookid, int chapterId, int chapterPosition, String title, String thumb) {
        ImagePagerActivity.launchWithLogin(bookid, chapterId, chapterPosition, this,
                title, thumb, null, false);
    }

    /**
     * Besides updating the text and icon, this releases collectBusy, which is why every collect
     * request path ends here.
     */
    protected void setCollected(boolean collected) {
        this.collected = collected;
        if (this.collected) {
            collectText.setText(getResources().getString(R.string.del_collect));
            collectImage.setImageResource(R.drawable.icon_btn_bg_favor_cancel);
        } else {
            collectText.setText(getResources().getString(R.string.add_collect));
            collectImage.setImageResource(R.drawable.icon_btn_bg_favor_add);
        }
        collectBusy = false;
    }

    private ShareDialog shareDialog;

    /**
     * Sharing needs a loaded chapter list; without one it shows the network-failure toast. The
     * shared link uses the last chapter's cid, which after the descending sort is the lowest
     * chapter index. The dialog is created once and then gets fresh content each time.
     */
    private void share() {
        if (bookInfo == null || bookInfo.getChapterList().size() == 0) {
            Toast.makeText(this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
            return;
        }
        ShareContent content = ShareContentFactory.create(bookInfo,
                "" + ((CartoonBookChapterInfo) bookInfo.getChapterList().get(bookInfo.getChapterList().size() - 1)).getCid(),
                this, null);
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this, new ShareAction(this));
            shareDialog.setShareListener(shareListener);
        }
        shareDialog.setContent(content);
        shareDialog.show();
    }

    /**
     * Only a logged-in user's share is reported. The report is signed over ui_id, ui, userid, bid
     * and platform, and any points it returns are shown.
     */
    private void recordShare(SHARE_MEDIA media) {
        final AppContext context = (AppContext) getApplicationContext();
        if (context.isLoggedIn()) {
            Map<String, Object> map = new HashMap<>();
            map.put("ui_id", 0);
            map.put("ui", uiType);
            map.put("userid", context.getUserId());
            map.put("bid", bookId);
            map.put("platform", media.toString());
            String sign = SignUtils.sign(map);
            ShareTask task = new ShareTask(this, context.getUserId(), bookId, sign, media.toString());
            task.setType(uiType);
            task.setCallback(new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(Object obj, Map<String, Object> params, Map<String, File> files) {
                    if (obj != null) {
                        GetScoreInfo info = (GetScoreInfo) obj;
                        AppUtils.showScore(info, BookNewDetailsActivity.this);
                    }
                }

                @Override
                public void onApiError(ApiError error, Map<String, Object> params, Map<String, File> files) {
                    System.out.println("getMsg.getErrorCode()====" + error.getErrorCode() + "------" + error.getErrorMsg());
                }

                @Override
                public void onRequestError(RequestError error, Map<String, Object> params, Map<String, File> files) {

                }

                @Override
                public void onFinish() {

                }
            });
            task.execute();
        }
    }

    /**
     * Only a successful share is recorded on the server; an error or cancel shows a toast.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);
            Toast.makeText(BookNewDetailsActivity.this, platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
            recordShare(platform);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(BookNewDetailsActivity.this, platform + " 分享失败", Toast.LENGTH_SHORT).show();
            if (t != null) {
                Log.d("throw", "throw:" + t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(BookNewDetailsActivity.this, platform + " 分享取消", Toast.LENGTH_SHORT).show();

        }
    };


    private List<CartoonBookChapterInfo> getChapters() {
        return visibleChapters;
    }

    /**
     * Sets select to 2 for each visible chapter that is downloaded and to 0 otherwise. Only
     * visibleChapters is touched, so chapters beyond the first eight keep their old marks.
     */
    public void markChapterSelection() {
        int size = getChapters().size();

        for (int i = 0; i < size; i++) {
            CartoonBookChapterInfo item = (CartoonBookChapterInfo) getChapters().get(i);
            int cid = item.getCid();
            if (downloadTask.isDownloaded(cid)) {
                item.setSelect(2);
            } else {
                item.setSelect(0);
            }
        }
    }

    public void refreshChapterAdapter() {

        if (chapterAdapter != null) {
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Created with the activity on the main thread, so both scroll runnables touch views on the UI
     * thread.
     */
    private Handler handler = new Handler();
    private int scrollIndex = 0;

    @Override
    public void onCancelSuccess(int httpStatus, int errorCode) {
        setCollected(false);
    }

    @Override
    public void onCancelFailure(int httpStatus, int errorCode) {
        setCollected(true);
    }

    @Override
    public void onSetSuccess(int httpStatus, int errorCode) {
        setCollected(true);
    }

    @Override
    public void onSetFailure(int httpStatus, int errorCode) {
        setCollected(false);
    }

    /**
     * Updates the badge and the more-comments button from bookInfo's comment total; a total of "0"
     * shows the button without a count.
     */
    private void refreshCommentCount() {
        int count = bookInfo.getComment();

        String countStr = formatCount(count);

        commentNumTxt.setText(countStr);

        if (!countStr.equals("0")) {
            allCommentBtn.setText("查看更多评论(" + countStr + ")");
        } else {
            allCommentBtn.setText("查看更多评论");
        }
    }

    /**
     * Counts above 9999 are shown in units of ten thousand, rounded half-up to one decimal. 12500
     * becomes 1.25 and then "1.3万"; 10000 becomes "1.0万"; 9999 stays "9999". The BigDecimal is
     * built from the float's string form so rounding works on the digits shown, not on the float's
     * binary value.
     */
    private String formatCount(int count) {
        String countStr;
        if (count > 9999) {
            float rightCount = count / 10000f;
            BigDecimal a = new BigDecimal(String.valueOf(rightCount));
            countStr = String.valueOf(a.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + "万";
        } else {
            countStr = String.valueOf(count);
        }
        return countStr;
    }

    /**
     * Redraws the whole header from bookInfo. While the book is collected, it first re-caches the
     * collect record with the latest details under collectUserId.
     */
    private void refreshBookInfo() {


        if (collected) {
            CollectBook collect = new CollectBook();
            collect.setBookInfo(bookInfo);
            collect.setUserId(collectUserId);
            CollectLoader.cacheCollect(collect);
        }

        titleText.setText(bookInfo.getTitle());

        if (!TextUtils.isEmpty(bookInfo.getThumb())) {
            Uri uri = Uri.parse(bookInfo.getThumb());
            coverView.setImageURI(uri);
        }

        authorText.setText(getResources().getString(R.string.author) + bookInfo.getAuthor());//作者

        // The reward entry appears only when get_coin is 1.
        if (bookInfo.getGet_coin() == 1) {

            rewardLayout.setVisibility(View.VISIBLE);
        } else {
            rewardLayout.setVisibility(View.GONE);
        }
        // The author name is underlined and clickable only when the author has a user id; with id
        // 0 the click listener does nothing.
        if (bookInfo.getAuthor_userid() != 0) {
            authorText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
            authorText.getPaint().setAntiAlias(true);//抗锯齿
        } else {
            authorText.getPaint().setFlags(0);
        }

        authorText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (bookInfo.getAuthor_userid() != 0) {
                    Intent intent = new Intent(BookNewDetailsActivity.this, PersonalHomeActivity.class);
                    intent.putExtra("targetid", bookInfo.getAuthor_userid());
                    AppUtils.startActivity(BookNewDetailsActivity.this, PersonalHomeActivity.class, intent);

                }

            }
        });


        descText.setText(bookInfo.getDecription());
        descText.setExpanded(false);

        popularityText.setText(getResources().getString(R.string.popularity)
                + AppUtils.formatCount(bookInfo.getHit()));
        clickNumTxt.setText(getResources().getString(R.string.click_num)
                + AppUtils.formatCount(bookInfo.getHit_num()));

        // State 1 shows the update-type text, 2 the stopped label, any other value the finished
        // label. Only states 2 and others set a text color, so state 1 keeps the layout's color.
        if (bookInfo.getState() == 1) {
            String type = bookInfo.getGx_TypeText();
            updateStateText.setText(type);
        } else if (bookInfo.getState() == 2) {
            updateStateText.setText("已停载");
            updateStateText.setTextColor(getResources().getColor(R.color.yitingzai));

        } else {
            updateStateText.setText("已完结");
            updateStateText.setTextColor(getResources().getColor(R.color.yiwanjie));
        }

        updateText.setText(bookInfo.getUpdateTimeStr(false) + "更新");

        View labelsLayout = findViewById(R.id.label_layout);
        // The second label row is hidden when empty; the first row has no such check.
        if (bookInfo.getBookLabelTwo().isEmpty()) {
            labelsLayout.setVisibility(View.GONE);
        } else {
            labelsLayout.setVisibility(View.VISIBLE);
        }
        labelAdapter.notifyDataSetChanged();
        labelTwoAdapter.notifyDataSetChanged();
        refreshCommentCount();

        TextView starText = (TextView) findViewById(R.id.star_txt);
        starText.setText(bookInfo.getScoreStr());

        // The flipper is reset to the comment layout alone, matching tab 1, which
        // onWindowFocusChanged selects first.
        contentFlipper.removeAllViews();
        contentFlipper.addView(commentLayout);
    }

    protected DownloadTask downloadTask;
    protected DownloadManager2 downloadManager;
    int chapterCursor;

    private Map<String, Integer> propsImageMap = new HashMap<String, Integer>();


    /**
     * Reads the book detail from the local cache first. When the cached JSON parses, it counts one
     * load step and redraws. A failed parse is printed and the header is still redrawn from
     * whatever was already in bookInfo, without counting. With no cache, the network loader fills
     * bookInfo, redraws on success and counts a step in onFinish whether or not it succeeded.
     */
    protected void loadBookInfo(int id) {

        if (id == -1) {
            AppUtils.showToast(this, R.string.CartoonBookId_Error);
            return;
        }

        String info = AppUtils.getAppContext(activityContext).getImageManager().getCache(id, 1);
        if (!TextUtils.isEmpty(info)) {
            try {
                bookInfo.parseFromJson(new JSONObject(info));
                loadCount++;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            refreshBookInfo();

        } else {
            AppContext context = AppUtils.getAppContext(this);
            int userId = context.getUserId();
            BookDetailRequest2 loader = new BookDetailRequest2(context, id, bookInfo, new BookDetailRequest2.BookDetailCallback() {
                @Override
                public void onSuccess(CartoonBookDetailInfo bookInfo) {
                    refreshBookInfo();
                }

                @Override
                public void onFinish() {
                    loadCount++;

                    hideLoadingIfDone();
                }
            }, true, userId);
            loader.start();
        }

    }

    /**
     * Loads one page of comments. When the reply starts at 0, the total from the server also
     * refreshes the count badge and button. Visibility is updated on every reply, even an empty
     * one.
     */
    protected void loadComments(int bookid, int page) {


        AppContext appContext = AppUtils.getAppContext(this);
        int userId = appContext.getUserId();

        CartoonCommentLoader loader = new CartoonCommentLoader(appContext,
                page, bookid, 0,
                new CartoonCommentLoader.CommentListCallback() {

                    @Override
                    public void onLoaded(int start, int count, int pageTotal,
                                         List<Comment> data, int hot, int commentTotal) {
                        // An empty page leaves the current previews in place. At most
                        // PREVIEW_COUNT are kept.
                        if (!data.isEmpty()) {
                            commentList.clear();
                            int max = Math.min(data.size(), PREVIEW_COUNT);
                            for (int i = 0; i < max; i++) {
                                commentList.add(data.get(i));
                            }
                            commentAdapter.notifyDataSetChanged();
                        }

                        if (start == 0) {

                            bookInfo.setComment(commentTotal);
                            refreshCommentCount();
                        }

                        updateCommentVisibility();
                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onError(RequestError error) {

                    }
                }, userId, 0, 1);

        loader.execute();
    }

    /**
     * 加载作者留言
     *
     * @param bookid 漫画id
     * @param page   起始位置
     */
    protected void loadAuthorComments(int bookid, int page) {
        AppContext appContext = AppUtils.getAppContext(this);
        LoadCommentsTask loader = new LoadCommentsTask(appContext, page, bookid,
                0, appContext.getUserId(), new LoadCommentsTask.Callback() {

            @Override
            public void onLoaded(int start, int count, int total,
                                 List<Comment> data, int state, int last_start) {

                // Same rule as the normal comments: a non-empty reply replaces the previews with
                // at most PREVIEW_COUNT entries, and an empty one keeps them.
                if (!data.isEmpty()) {
                    authorCommentList.clear();
                    int max = Math.min(data.size(), PREVIEW_COUNT);
                    for (int i = 0; i < max; i++) {
                        authorCommentList.add(data.get(i));
                    }

                    authorCommentAdapter.notifyDataSetChanged();
                }
                updateCommentVisibility();
            }

            @Override
            public void onFailed() {
            }
        });
        loader.setType(uiType);
        loader.execute();
    }

    protected void openMoreBooks(int extraId) {
        Intent intent = new Intent(this, MoreBookListActivity.class);
        intent.putExtra("more_type", 0);
        intent.putExtra("more_extra_id", extraId);
        AppUtils.startActivity(this, MoreBookListActivity.class, intent);
    }

    protected void loadRelatedBooks(int id) {

        AppContext appContext = AppUtils.getAppContext(this);
        RelatedBooksLoader loader = new RelatedBooksLoader(this, appContext.getUserId(), id,
                new RelatedBooksLoader.RelatedBooksCallback() {

                    @Override
                    public void onLoaded(List<CartoonBookDetailInfo> books, int total) {
                        appendRelatedBooks(books);
                    }

                });
        loader.load();
    }

    /**
     * Appends to the existing list without clearing it; a null or empty result changes nothing.
     */
    protected void appendRelatedBooks(List<CartoonBookDetailInfo> books) {
        if (books == null || books.isEmpty()) {
            return;
        }

        relatedBooks.addAll(books);
        if (sameAdapter != null) {
            sameAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Guards against a missing book id before loading the chapter list; the page argument is not
     * passed on.
     */
    protected void loadChapters(int id, int page) {
        if (id == -1) {
            AppUtils.showToast(this, R.string.CartoonBookId_Error);
            return;
        }

        loadChapterList();
    }


    /**
     * Loads the full chapter list. onFinish counts a load step whether the reply succeeded or not,
     * so the spinner can still close after a failure. The same five values are put in a separate
     * map only to compute the signature, so the request fields and the map must stay identical.
     */
    private void loadChapterList() {
        int userId = appContext.getUserId();
        JsonRequest request = new JsonRequest(this, CartoonChapterObj.class, new JsonRequest.AdLoadCallback() {
            @Override
            public void onLoaded(Object object) {
                CartoonChapterObj info = (CartoonChapterObj) object;
                if (info != null) {

                    ArrayList<CartoonBookChapterInfo> chapterList = info.getData();
                    int lock_type = info.getLock_type();

                    // An empty reply keeps the current list and the grid untouched.
                    if (chapterList == null || chapterList.size() == 0) {
                        return;
                    }
                    bookInfo.getChapterList().clear();
                    bookInfo.setChapterList(chapterList);
                    bookInfo.setLock_type(lock_type);

                    // chapterIndex is copied from page so the comparator can sort by it, and
                    // chapters already on disk are marked with select 2 before the grid first
                    // draws them.
                    for (int i = 0; i < chapterList.size(); i++) {
                        chapterList.get(i).setChapterIndex(chapterList.get(i).getPage());

                        if (downloadTask.isDownloaded(chapterList.get(i).getCid())) {
                            chapterList.get(i).setSelect(2);
                        }
                    }

                    // Sorts newest first. The read button and share rely on this order, since both
                    // take the last element as the earliest chapter.
                    Collections.sort(bookInfo.getChapterList(), new
                            ChapterIndexComparator());

                    initChapterBlock(bookInfo);
                }
            }
        });
        request.setCompleteCallback(new JsonRequest.CompleteCallback() {
            @Override
            public void onComplete(String url) {

            }
        });
        request.setOnFinishListener(new JsonRequest.OnFinishListener() {
            @Override
            public void onFinish() {
                loadCount++;
                hideLoadingIfDone();
            }
        });
        request.setUrl(ApiUrls2.CHAPTER_LIST);
        request.put("id", bookId);
        request.put("userid", userId);
        request.put("view_type", 0);
        request.put("ui", 0);
        request.put("ui_id", 0);
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", bookId);
        map.put("userid", userId);
        map.put("view_type", 0);
        map.put("ui", 0);
        map.put("ui_id", 0);
        String sign = SignUtils.sign(map, "get_chapter_list240");
        request.put("sign", sign);
        request.execute();
    }

    /**
     * Descending by chapterIndex. Index 12 sorts before index 3 because 3 − 12 is negative.
     */
    class ChapterIndexComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            CartoonBookChapterInfo bc1 = (CartoonBookChapterInfo) lhs;
            CartoonBookChapterInfo bc2 = (CartoonBookChapterInfo) rhs;
            return bc2.getChapterIndex() - bc1.getChapterIndex();
        }

    }



    /**
     * Shows at most the first eight chapters and the all-chapters button only when more exist. 20
     * chapters give 8 rows with the button; 5 give 5 rows without it. visibleChapters is added to,
     * not cleared, before filling.
     */
    private void initChapterBlock(CartoonBookDetailInfo bookInfo) {
        int size = bookInfo.getChapterList().size();
        if (size <= 8) {
            allChapterBtn.setVisibility(View.GONE);
        } else {
            allChapterBtn.setVisibility(View.VISIBLE);
            size = 8;
        }
        for (int i = 0; i < size; i++) {
            visibleChapters.add((CartoonBookChapterInfo) bookInfo.getChapterList().get(i));
        }
        chapterAdapter.setLockFilter(bookInfo.getLock_type());
        chapterAdapter.notifyDataSetChanged();

    }

    /**
     * Dismisses the spinner once LOAD_STEPS completions have counted, then resets the counter so a
     * later round starts from zero.
     */
    private void hideLoadingIfDone() {
        if (loadCount >= LOAD_STEPS) {
            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
            loadCount = 0;
        }
    }

    /**
     * Asks the server whether this user has collected the book and sets the button to match. It
     * also stores the user id that refreshBookInfo uses when caching the collect record. Errors
     * leave the current state as it is.
     */
    protected void loadContributionState(int id) {

        if (id == -1) {
            return;
        }
        AppContext appContext = AppUtils.getAppContext(this);

        collectUserId = appContext.getUserId();
        CollectLoader.isCollectedRemote(appContext, collectUserId, id, new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(Object obj, Map<String, Object> params, Map<String, File> files) {
                boolean result = (Boolean) obj;
                collected = result;
                setCollected(result);

            }

            @Override
            public void onApiError(ApiError error, Map<String, Object> params, Map<String, File> files) {

            }

            @Override
            public void onRequestError(RequestError error, Map<String, Object> params, Map<String, File> files) {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (bookId != -1) {
            updateContinueButton(appContext);
            loadContributionState(bookId);
        }

        markChapterSelection();

        if (!firstResume) {

            loadComments(bookId, 0);
            loadAuthorComments(bookId, 0);
            refreshChapterAdapter();

            startAutoScroll();

        } else {
            firstResume = false;
        }

        updateCommentVisibility();
        // Coming back logged in, from login or payment, with a purchase dialog still open means
        // the earlier unlock attempt is stale. The dialog is closed and the unlock is retried for
        // the same pending chapter and number.
        if (appContext.isLoggedIn()) {
            if (payDialog != null && payDialog.isShowing()) {
                payDialog.dismiss();
                unlockChapter(pendingChapter, chapterNumber);
            } else if (autoBuyDialog != null && autoBuyDialog.isShowing()) {
                autoBuyDialog.dismiss();
                unlockChapter(pendingChapter, chapterNumber);
            }

        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Stopping here halts the news scroll while the page is in the background.
        stopAutoScroll();
    }

    /**
     * Reads the saved read state for this user and book. A cid of -1 means nothing was read, and
     * both continue fields are reset to -1 so the read button falls back to the earliest chapter.
     */
    protected void updateContinueButton(AppContext appContext) {

        CartoonBookReadStateInfo record = appContext.getApiClient().getReadState(appContext.getUserId(), bookId);
        if (record.getCid() != -1) {
            readBtn.setText(getResources().getString(R.string.continue_read));
            continueChapterId = record.getCid();
            continuePageIndex = record.getCpos();
        } else {
            readBtn.setText(getResources().getString(R.string.begin_read));
            continueChapterId = -1;
            continuePageIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share SDK needs this forward to deliver results from the apps it launched.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // Request code 100 is the payment screen started by the recharge dialog. The new balance
        // comes back as a string and must be numeric for parseInt. checkPayState then runs again,
        // so the buy path follows when the balance is now enough.
        if (requestCode == 100) {
            if (data != null) {
                String money = data.getStringExtra("cur_coin");
                if (money != null) {
                    coinBalance = Integer.parseInt(money);
                    payDialogBean.setCoin(coinBalance);
                }
                Toast.makeText(this, "充值成功", Toast.LENGTH_SHORT).show();
                checkPayState();
            }
        }

    }


    /**
     * Slides the indicator from the center of the previously selected tab to the center of the new
     * one. Old tab at left 0 and width 200 with a 40 px indicator gives from 80; a new tab at left
     * 200 gives to 280. Before any tab has been selected (-1) it does nothing, so updateTabs must
     * run first.
     */
    private void moveTabIndicator(int type) {
        RelativeLayout tab = tabLayouts[type];

        if (selectedTab != -1) {
            RelativeLayout selectedLayout = tabLayouts[selectedTab];
            int left = selectedLayout.getLeft();
            int selectedWidth = selectedLayout.getWidth();
            int fromXDelta = left + (selectedWidth / 2) - tabIndicator.getWidth() / 2;

            int toXDelta = tab.getLeft() + tab.getWidth() / 2 - tabIndicator.getWidth() / 2;

            TranslateAnimation translateAnimation = new TranslateAnimation(fromXDelta, toXDelta, 0, 0);
            translateAnimation.setDuration(100);
            translateAnimation.setFillAfter(true);

            tabIndicator.startAnimation(translateAnimation);
            selectedTab = type;

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Tab widths are known only after layout, so the comment tab is selected on the first
        // window focus rather than in onCreate.
        if (hasFocus && selectedTab == -1) {

            updateTabs(1);
        }
    }

    /**
     * Moves the indicator from its own left edge to the center of the given tab and colors both
     * labels and the badge for that tab. It also sets selectedTab, which enables moveTabIndicator.
     */
    protected void updateTabs(int type) {
        RelativeLayout tab = tabLayouts[type];

        int left = tab.getLeft();
        int selectedWidth = tab.getWidth();
        int fromXDelta = (left + selectedWidth / 2) - tabIndicator.getWidth() / 2;
        int toXDelta = tabIndicator.getLeft();
        TranslateAnimation translateAnimation = new TranslateAnimation(toXDelta, fromXDelta, 0, 0);
        translateAnimation.setDuration(100);
        translateAnimation.setFillAfter(true);

        tabIndicator.startAnimation(translateAnimation);

        selectedTab = type;
        if (selectedTab == 0) {
            commentNumTxt.setBackgroundResource(R.drawable.comment_num_gray_bg);
            commentNumTxt.setTextColor(getResources().getColor(R.color.comment_txt_color));

            tabTextViews[0].setTextColor(getResources().getColor(R.color.text_recommend));
            tabTextViews[1].setTextColor(getResources().getColor(R.color.comment_title));

        } else {
            commentNumTxt.setBackgroundResource(R.drawable.comment_num_bg);
            commentNumTxt.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
            tabTextViews[0].setTextColor(getResources().getColor(R.color.comment_title));
            tabTextViews[1].setTextColor(getResources().getColor(R.color.text_recommend));

        }

    }

    /**
     * The flipper holds exactly one child, so switching removes it and adds the chosen layout.
     * Each branch runs only when the target layout is GONE, so tapping the current tab does
     * nothing beyond the indicator move. With anim false, only the indicator moves.
     */
    private void switchCommentTab(int selected, boolean anim) {

        moveTabIndicator(selected);
        if (anim) {

            if (selected == 0) {

                if (authorLayout.getVisibility() == View.GONE) {

                    contentFlipper.showPrevious();
                    contentFlipper.removeAllViews();
                    contentFlipper.addView(authorLayout);
                    commentLayout.setVisibility(View.GONE);

                    tabTextViews[0].setTextColor(getResources().getColor(R.color.text_recommend));
                    tabTextViews[1].setTextColor(getResources().getColor(R.color.comment_title));
                    commentNumTxt.setBackgroundResource(R.drawable.comment_num_gray_bg);
                    commentNumTxt.setTextColor(getResources().getColor(R.color.comment_txt_color));
                }

            } else {

                if (commentLayout.getVisibility() == View.GONE) {
                    contentFlipper.showNext();
                    contentFlipper.removeAllViews();
                    contentFlipper.addView(commentLayout);
                    authorLayout.setVisibility(View.GONE);

                    tabTextViews[0].setTextColor(getResources().getColor(R.color.comment_title));
                    tabTextViews[1].setTextColor(getResources().getColor(R.color.text_recommend));
                    commentNumTxt.setBackgroundResource(R.drawable.comment_num_bg);
                    commentNumTxt.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));

                }

            }
        }

    }

    protected CartoonBookDetailInfo bookInfo;
    protected SimpleDraweeView coverView;

    private List<CartoonBookDetailInfo> relatedBooks = new ArrayList<>();

    int coinBalance;
    int chapterPrice;

    private TextView commentTabTxt;
    protected TextView titleText;
    protected TextView authorText;
    private TextView commentNumTxt;

    private RelativeLayout authorTabLayout;
    private RelativeLayout commentTabLayout;
    private ImageView tabIndicator;

    private LinearLayout authorLayout;
    private LinearLayout commentLayout;

    protected ChapterListAdapter2 chapterAdapter;

    private TextView allAuthorCommentBtn;

    protected CommentAdapter7 commentAdapter;
    protected CommentAdapter7 authorCommentAdapter;

    private RelativeLayout adLayout;
    private AdShowForever adWidget;
    private SimpleDraweeView adImage;
    private AdInfo adInfo;
    private ImageView descExpandImg;

    /**
     * Index 0 is the author tab and index 1 the comment tab, filled in initViews.
     */
    private TextView[] tabTextViews = new TextView[2];
    private RelativeLayout[] tabLayouts = new RelativeLayout[2];
    private ViewFlipper contentFlipper;
    private TextView clickNumTxt;
    LinearLayout rewardLayout;

    protected LabelAdapter labelAdapter;
    protected LabelAdapter labelTwoAdapter;
    /**
     * True while a scroll chain is active or about to start; startAutoScroll sets it and
     * stopAutoScroll clears it.
     */
    public boolean scrollRunning;
    PushPermissionDialog recommendLoader;
    RequestQueue requestDispatcher;
    private TextView contributionCountTxt;
    private LinearLayout contributionTopLayout;
    private LinearLayout contributionNewsLayout;
    private RelativeLayout contributionPanel;
    private BookNewDetailsActivity selfRef;
    protected LoadingDialog loadingDialog = null;



    /**
     * Backing lists of the two comment adapters; they are never null and hold at most
     * PREVIEW_COUNT items.
     */
    private List<Comment> commentList = new ArrayList<>();
    private List<Comment> authorCommentList = new ArrayList<>();

    /**
     * One-based chapter number counted from the oldest, set by a grid tap and used when a purchase
     * later opens the chapter.
     */
    private int chapterNumber;
    int selectedChapterPos = 0;


    protected int bookId = -1;
    /**
     * The continue fields are either both set from a saved read state or both -1.
     */
    private int continueChapterId = -1;
    private int continuePageIndex = -1;

    public CartoonBookDetailInfo bookExtra;

    private boolean collectBusy;// 收藏同时仅限执行一次

    private int collectUserId;
    private LoginChecker loginChecker;



    /**
     * Always refilled with the single pending chapter before each dialog or purchase call.
     */
    ArrayList<CartoonBookChapterInfo> pendingChapters = new ArrayList<>();
    /**
     * Adapter list of the chapters shown on this page, at most eight after initChapterBlock.
     */
    protected List<CartoonBookChapterInfo> visibleChapters = new ArrayList<>();
    /**
     * Chapter waiting for purchase, set from the locked-chapter reply in unlockChapter and retried
     * from onResume.
     */
    CartoonBookChapterInfo pendingChapter;
    ArrayList<Integer> selectedCids;

    /**
     * Pop data from the last locked-chapter reply; onActivityResult writes the recharged balance
     * back into it.
     */
    PayDialogBean payDialogBean;

    /**
     * -1 until the first window focus calls updateTabs; moveTabIndicator depends on this value.
     */
    private int selectedTab = -1;

    @Override
    protected void refresh() {
        super.refresh();
    }

    /**
     * Opens the category search with the keyword, clicked flag, label flag and category id taken
     * from the search parameters.
     */
    private void openCategorySearch(FragmentActivity context, SearchResult.SearchParams params, boolean openBookpages) {
        Intent intent = new Intent(context, CategorySearchActivity.class);
        intent.putExtra("text", params.keyword);
        intent.putExtra("click", params.clicked);
        intent.putExtra("label", params.label);
        intent.putExtra("category", params.category);
        AppUtils.startActivity(context, CategorySearchActivity.class, intent, openBookpages);
    }

}
