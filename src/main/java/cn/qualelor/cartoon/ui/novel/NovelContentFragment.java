/*
 * Shows a novel's detail page and wires its actions to other screens. On the first onCreateView it
 * inflates the layout once and reads the book id and an optional serialized detail from the host
 * activity's intent. It then binds views and builds the list adapters, and starts independent
 * loads: detail info and chapter catalogue (each from cache first, else the network), contribution
 * rank, gift feed, illustrations, recommendations, author-recommended comments and reader
 * comments. The detail and catalogue loads each add one to pendingLoads, and hideLoading dismisses
 * the spinner once that count reaches LOAD_TARGET_COUNT. The loaded chapters, novelDetail,
 * readHistory, currentChapter and collected fields are then read by the reading, collecting and
 * navigation handlers. onResume reloads comments, favorite state and reading history, and onPause
 * stops the gift-feed auto-scroll.
 */
package cn.qualelor.cartoon.ui.novel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import cn.qualelor.cartoon.common.Logger;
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
import cn.qualelor.cartoon.ui.base.BaseFragment;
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
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.widget.ExpandableNewTextView;
import cn.qualelor.cartoon.widget.FollowListView;
import cn.qualelor.cartoon.widget.GridImageTxtView;
import cn.qualelor.cartoon.widget.HugeListView;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.ScrollGridView;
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
import com.netlib.http.core.RequestError;
import com.umeng.socialize.ShareAction;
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
 * 小说的详情界面，类似于漫画的
 */
public class NovelContentFragment extends BaseFragment implements View.OnClickListener {

    TextView titleText;

    SimpleDraweeView coverImage;

    // 标题，名字，状态，作者，浏览数，内容，
    CheckedTextView favorCheck;
    TextView nameText;
    TextView statusText;
    TextView authorText;
    TextView viewsText;
    ExpandableNewTextView contentText;
    TextView countText;

    // 更新日期
    TextView dateText;

    /**
     * Shows the getGxTypeText value of the loaded detail; bindNovelInfo writes the same value into
     * statusText when status_bz is 1.
     */
    TextView gxText;

    // 插画图片
    RecyclerView picRecycler;
    /**
     * Backing list handed to picAdapter, so showPics clears and refills it in place rather than
     * replacing it; the whole list is also passed to the big-image screen on item click.
     */
    private List<BookImageBean> bookImages;
    /**
     * Needs the image host from showPics as well as the list before it can build image addresses.
     */
    private NovelPicAdapter picAdapter;

    // 标签
    FollowListView labelsView;
    /**
     * Holds label followed by labeltwo from the detail response; the same instance is shared with
     * labelAdapter and read by the label click handler by position.
     */
    private ArrayList<NovelDetailInfo.NovelDetailLabel> labels;
    private NovelLabelAdapter labelAdapter;

    /**
     * These three views show at most the first three merged label names; see setLabelTexts.
     */
    private TextView label1Text;
    private TextView label2Text;
    private TextView label3Text;

    // 更多作品
    TextView authorTxt;
    /**
     * Grid for the author's other books, fed from otherNovels through otherAdapter.
     */
    GridImageTxtView otherGridView;

    // 更多猜你喜欢
    ImageView sameGoImage;

    // 猜你喜欢
    ScrollGridView sameGridView;

    // 评论
    TextView commentTxt;
    /**
     * Becomes visible or hidden through updateEmptyState and gets its text from
     * updateCommentCount.
     */
    TextView allCommentBtn;//全部评论

    // 只是代表原始 详情数据
    private NovelDetailInfo initialDetail;

    // 新的详情
    private NovelDetailInfo novelDetail;

    /**
     * Intent extra key read in initData to obtain the book id from the host activity.
     */
    public static final String EXTRA_BOOK_ID = "bookid";

    /**
     * Request code used when starting the download and chapter screens for a result.
     */
    public static final int REQUEST_CODE_RESULT = 209;

    /**
     * Number of counted loads needed before the spinner closes: one from the detail load and one
     * from the catalogue load, whichever path (cache or network) each takes.
     */
    private static final int LOAD_TARGET_COUNT = 2;//等待加载数据条数

    /**
     * Numeric string from the intent; it goes through Integer.parseInt in many handlers, so a null
     * or non-numeric value makes those calls throw NumberFormatException.
     */
    private String bookId;
    /**
     * Set at the end of onCreateView; the load methods read the user id again from the app context
     * into their own locals instead of using this field.
     */
    private int userId;

    // 防连点
    private PublishCooldown cooldown;

    // 等待加载的数量,当大于这个数时才隐藏 dialog
    private int pendingLoads;

    // 缓存
    private CacheManager cacheManager;

    // 目录下载那边的数据
    private ArrayList<ChapterInfo> chapters;
    /**
     * The "cdn" value of the catalogue JSON; parseCatalogue also copies it into the static
     * ApiEndpoints.cdnRootUrl, so other screens see the latest value.
     */
    private String cdnHost;
    /**
     * Reloaded on every onResume for this book and user; when non-null, startRead resumes from its
     * cid and mindex instead of the first chapter.
     */
    private BookHistoryBean readHistory;
    /**
     * Chapter passed to the reader by startRead; set to the first chapter when there is no
     * history, or to the chapter matching the history cid.
     */
    private ChapterInfo currentChapter;

    // 目录数据
    private int selectedIndex = -1;

    /**
     * Written only through setCollected; forwarded to the chapter and reader screens and used by
     * toggleCollect to choose between the add and delete requests.
     */
    private boolean collected = false;
    /**
     * Stops a second toggleCollect while a favorite request is pending; setCollected clears it
     * (only when favorCheck exists), and so does the no-network branch.
     */
    private boolean favorBusy;

    /**
     * Backing list for otherAdapter; showOtherNovels refills it in place and the grid click
     * handler reads it by position.
     */
    private List<NovelDetailInfo> otherNovels;
    private NovelGridAdapter otherAdapter;

    /**
     * Backing list for sameAdapter, refilled in place by showSameNovels and read by the grid click
     * handler.
     */
    private List<NovelDetailInfo> sameNovels;
    private NovelGridAdapter sameAdapter;

    /**
     * Holds up to three entries from authorCommentUrl; it backs commentAdapter in authorAreaList
     * and controls the author tip in updateEmptyState.
     */
    private List<Comment> comments = new ArrayList<>();
    /**
     * Holds up to three entries from commentUrl; it backs authorCommentAdapter in comments_list
     * and controls commentTip in updateEmptyState.
     */
    private List<Comment> authorComments = new ArrayList<>();
    private TextView[] tabTextViews = new TextView[2];
    private View[] tabViews = new View[2];
    /**
     * Created in initData and used only for the catalogue request; onDestroy cancels, stops and
     * clears it.
     */
    RequestQueue requestQueue;
    /**
     * Saved in onAttach; the callbacks use it for resource lookups such as colors, strings and
     * dimensions.
     */
    private Activity activity;
    /**
     * Inflated only once, so when onCreateView runs again on the same instance the cached view is
     * returned and no loads start again.
     */
    private View rootView;
    /**
     * Index of the gift-feed child that the next auto-scroll tick scrolls to; it carries over
     * between pause and resume.
     */
    private int newsIndex = 0;
    /**
     * Lets the first onResume skip the refresh, because onCreateView has just started the same
     * loads.
     */
    private boolean firstResume = true;

    LinearLayout labelLayout;
    LinearLayout otherLayout;
    // 底部推荐更多
    LinearLayout sameLayout;

    // 作者推荐&评论
    TextView allAuthorCommentBtn;
    HugeListView authorAreaList;
    LinearLayout authorLayout;
    LinearLayout commentLayout;
    ViewFlipper viewFlipper;
    TextView commentTip;
    TextView authorCommentTip;
    private AppContext appContext;
    protected CommentAdapter7 commentAdapter;
    protected CommentListAdapter3 authorCommentAdapter;
    /**
     * Created and shown in onCreateView; closed by hideLoading or by the no-network branch of
     * loadNovelInfoRemote.
     */
    protected LoadingDialog loadingDialog = null;
    private CheckedTextView rewardButton;
    /**
     * Caps the number of avatars in the contribution strip; the width formula in
     * loadContributionRank also divides by six.
     */
    private static final int MAX_RANK_ITEMS = 6;
    /**
     * Delay before the first gift-feed scroll and between later scroll steps.
     */
    private static final int AUTO_SCROLL_DELAY_MS = 2000;
    /**
     * Created on the fragment's construction thread; every auto-scroll runnable is posted here,
     * and pauseRefresh removes them all at once.
     */
    private Handler handler = new Handler();
    ImageView otherGoImage;
    TextView gotoReadText;
    ImageView illustrationGoImage;
    /**
     * Caps the number of gift entries built by loadCoinGive, and is also the count that showPics
     * must exceed before the illustration arrow appears.
     */
    private static final int MAX_NEWS_ITEMS = 10;
    ImageView transTabImage;
    RelativeLayout authorLayoutRel;
    RelativeLayout commentLayoutRel;
    RelativeLayout headLayout;
    FrameLayout startReadLayout;
    LinearLayout newestChapterLayout;
    TextView allChapterText;
    TextView picAuthorText;
    /**
     * Fills the status text from the intent's detail before the network detail arrives; a null or
     * empty status becomes empty text, and bindNovelInfo overwrites it later.
     */
    private void fillDetail() {
        if(initialDetail!=null){
            statusText.setText(TextUtils.isEmpty(initialDetail.getStatusText()) ? "" : initialDetail.getStatusText());
        }
    }

    /**
     * Builds the page only when rootView is still null; any later call returns the view built
     * before.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Logger.log("NovelContentFragment  onCreateView");
        if(rootView == null){
            CollectManager2.clearFlags();
            rootView = inflater
                    .inflate(R.layout.novel_content_fragment, null/* attachToRoot */);
            // Maps gift names to local drawables; this must happen before loadCoinGive's callback
            // calls createCoinGiveView, and a name not listed leaves its row without an image.
            propImages.put("虫娘的角角", R.drawable.props_angle);
            propImages.put("催更卡", R.drawable.props_card);
            propImages.put("应援棒", R.drawable.props_baton);
            propImages.put("咸鱼", R.drawable.props_fish);
            propImages.put("明显不许的手办", R.drawable.props_dont);
            propImages.put("情书", R.drawable.props_letter);

            // The order matters: initData sets bookId, appContext, cacheManager and requestQueue,
            // which the loads need; bindViews must come before initLists, which uses views such as
            // fansButton and contributionContentLayout; and the adapters must exist before any
            // load callback refills their lists.
            initData();
            bindViews();
            initLists();
            fillDetail();
            loadNovelInfo();
            loadCatalogueCache();
            loadContributionRank();
            loadCoinGive();
            loadPics();
            loadRecommend();
            // 作者推荐
            loadAuthorComments(bookId, 0);
            // 评论
            loadComments(bookId, 0);
            // 加载数据，显示转圈
            if (pendingLoads < LOAD_TARGET_COUNT) {
                loadingDialog = new LoadingDialog(getActivity(), true);
                loadingDialog.show();
            }
            // Read after the loads are started; the loads read the user id themselves.
            userId= appContext.getUserId();
        }
        return rootView;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.log("NovelContentFragment  onAttach");
        // Kept for resource lookups in asynchronous callbacks, which run after the fragment is
        // attached.
        this.activity = activity;
    }
    /**
     * Does nothing until both counted loads have finished. Example: a cached catalogue brings the
     * count to 1, the detail load then brings it to 2, so the dialog closes and the counter goes
     * back to 0 for any later counting.
     */
    private void hideLoading() {
        if (pendingLoads >= LOAD_TARGET_COUNT) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // 下载全部完成
            pendingLoads=0;
        }
    }

    /**
     * Every field set here depends on a non-null app context; if it is null, bookId, cacheManager
     * and requestQueue stay null.
     */
    private void initData() {
        appContext = AppUtils.getAppContext(getActivity());
        if(appContext!=null){
            // mReady makes loadGifDrawables run once per app context, however many detail pages
            // are opened.
            if (!appContext.mReady) {
                appContext.loadGifDrawables();
                appContext.mReady = true;
            }
            cacheManager = appContext.getImageManager();
            // The id comes from the host activity's intent, not from fragment arguments, so the
            // fragment depends on the activity that launched it.
            bookId = getActivity().getIntent().getStringExtra(EXTRA_BOOK_ID);
            requestQueue = new RequestQueue(getActivity());
            cooldown= new PublishCooldown();

            // 拿到详情初始数据
            initialDetail = (NovelDetailInfo) getActivity().getIntent().getSerializableExtra("info");
        }

    }



    /**
     * Looks up every view by id and attaches the click handlers. Most handlers are inline
     * listeners; rl_contribution_top and tv_all_chapter go through this fragment's onClick switch
     * instead.
     */
    private void bindViews() {
        titleText=(TextView) rootView.findViewById(R.id.title_txt);
        favorCheck=(CheckedTextView) rootView.findViewById(R.id.ctv_novel_detail_favor);
        favorCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the favorite toggle sends an add or delete request depending on the
                // current collected state.
                toggleCollect();
            }
        });

        nameText=(TextView) rootView.findViewById(R.id.tv_novel_detail_info_name);
        statusText=(TextView) rootView.findViewById(R.id.tv_novel_detail_info_status);
        authorText=(TextView) rootView.findViewById(R.id.tv_novel_detail_info_author);
        viewsText=(TextView) rootView.findViewById(R.id.tv_novel_detail_info_views);
        contentText=(ExpandableNewTextView) rootView.findViewById(R.id.tv_novel_detail_info_content);
        countText=(TextView) rootView.findViewById(R.id.tv_novel_detail_info_count);
        dateText=(TextView) rootView.findViewById(R.id.tv_novel_detail_info_date);
        gxText=(TextView) rootView.findViewById(R.id.tv_novel_gx);
        picRecycler=(RecyclerView) rootView.findViewById(R.id.recycle_pic);
        labelsView=(FollowListView) rootView.findViewById(R.id.labels_view);
        label1Text=(TextView) rootView.findViewById(R.id.tv_label_1);
        label2Text=(TextView) rootView.findViewById(R.id.tv_label_2);
        label3Text=(TextView) rootView.findViewById(R.id.tv_label_3);
        authorTxt=(TextView) rootView.findViewById(R.id.author_txt);
        commentTxt=(TextView) rootView.findViewById(R.id.comment_txt);
        allCommentBtn=(TextView) rootView.findViewById(R.id.all_comment_btn);
        otherGridView=(GridImageTxtView) rootView.findViewById(R.id.other_gridview);
        sameGoImage=(ImageView) rootView.findViewById(R.id.iv_novel_detail_same_go);
        sameGridView=(ScrollGridView) rootView.findViewById(R.id.same_gridview);
        // Illustration section; showPics makes it visible only when the response has images.
        picLayout=(LinearLayout) rootView.findViewById(R.id.ll_novel_detail_pic);
        labelLayout=(LinearLayout) rootView.findViewById(R.id.ll_square_label);
        otherLayout=(LinearLayout) rootView.findViewById(R.id.ll_square_other);
        sameLayout=(LinearLayout) rootView.findViewById(R.id.ll_square_same);
        allAuthorCommentBtn=(TextView) rootView.findViewById(R.id.all_author_comment_btn);
        authorAreaList=(HugeListView) rootView.findViewById(R.id.author_area_list);
        authorLayout=(LinearLayout) rootView.findViewById(R.id.novel_author_linlay);
        commentLayout=(LinearLayout) rootView.findViewById(R.id.novel_comment_linlay);
        viewFlipper=(ViewFlipper) rootView.findViewById(R.id.viewFlipper);
        commentTip=(TextView) rootView.findViewById(R.id.commene_tip);
        authorCommentTip=(TextView) rootView.findViewById(R.id.author_commene_tip);
        otherGoImage=(ImageView) rootView.findViewById(R.id.iv_novel_detail_other_go);
        otherGoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow beside the author's other works opens the full list for this book id.
                openMoreNovels();
            }
        });
        gotoReadText=(TextView) rootView.findViewById(R.id.tv_gotoread);
        illustrationGoImage=(ImageView) rootView.findViewById(R.id.iv_novel_detail_illustration_go);

        illustrationGoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The illustration arrow opens the chapter screen with position 2, waiting for a
                // result.
                openChapterActivity();
            }
        });
        transTabImage=(ImageView) rootView.findViewById(R.id.imgTransTab);
        authorLayoutRel=(RelativeLayout) rootView.findViewById(R.id.author_layout);
        commentLayoutRel=(RelativeLayout) rootView.findViewById(R.id.comment_layout);
        headLayout=(RelativeLayout) rootView.findViewById(R.id.rl_novel_detail_head);
        startReadLayout=(FrameLayout) rootView.findViewById(R.id.fl_novel_detail_start_read);
        startReadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting to read depends on the catalogue already being in chapters; startRead
                // does nothing while it is null.
                startRead();
            }
        });
        newestChapterLayout=(LinearLayout) rootView.findViewById(R.id.ll_novel_detail_chapter_newest);
        allChapterText=(TextView) rootView.findViewById(R.id.tv_all_chapter);
        picAuthorText=(TextView) rootView.findViewById(R.id.tv_novel_detail_info_pic_author);
        contributionCountText=(TextView) rootView.findViewById(R.id.tv_contribution_power_count);
        contributionScroll=(ScrollView) rootView.findViewById(R.id.sv_contribution_news);
        contributionNewsLayout=(LinearLayout) rootView.findViewById(R.id.rl_contribution_news);
        contributionTopLayout=(LinearLayout) rootView.findViewById(R.id.rv_contribution_top);
        contributionContentLayout=(LinearLayout) rootView.findViewById(R.id.ll_contribution_news_content);
        contributionContentRel=(RelativeLayout) rootView.findViewById(R.id.rl_contribution_content);
        fansButton=(ImageButton) rootView.findViewById(R.id.ibtn_fans);
        commentNumText=(TextView) rootView.findViewById(R.id.comment_num_txt);

        // Routed through onClick(View), which opens the contribution rank.
        rootView.findViewById(R.id.rl_contribution_top).setOnClickListener(this);
        allChapterText.setOnClickListener(this);
        rootView.findViewById(R.id.ll_novel_detail_chapter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the chapter list only once novelDetail has loaded, because the title and
                // thumbnail come from it.
                openChapterList();
            }
        });
    }



    /**
     * Creates each list together with its adapter and handlers. The load callbacks later clear and
     * refill these same list instances, so none of them may be reassigned, or the adapters would
     * keep showing the old list.
     */
    private void initLists() {
        // 插画
        LinearLayoutManager layoutManager=new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        picRecycler.setLayoutManager(layoutManager);
        bookImages=new ArrayList<BookImageBean>();
        picAdapter=new NovelPicAdapter(bookImages,getActivity());
        // Opens the big-image viewer on the tapped item; picHost is set by showPics before any
        // item exists, so the host is known by the time a tap is possible.
        picAdapter.setOnItemClickListener(new NovelPicAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(getActivity(), QcBigImageActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("list", (Serializable)bookImages);
                // Book name and illustrator are added only if the detail has loaded; otherwise the
                // viewer gets position, list and host alone.
                intent.putExtra("host", picHost);
                if(novelDetail!=null){
                    intent.putExtra("bookname", novelDetail.getTitle());
                    intent.putExtra("authorName", novelDetail.getInset_author_name());
                }
                startActivity(intent);
            }
        });
        picRecycler.setAdapter(picAdapter);
        // labels
        labels=new ArrayList<NovelDetailInfo.NovelDetailLabel>();
        labelAdapter=new NovelLabelAdapter(getActivity(), 0,labels);
        labelsView.setAdapter(labelAdapter);
        labelsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cooldown drops repeated taps; openCategorySearch forwards only keyword,
                // clicked, label and category from these parameters.
                if (cooldown.tryProceed(getActivity())) {
                    NovelDetailInfo.NovelDetailLabel label=labels.get(position);
                    NovelSearchResultActivity.SearchParams params=new NovelSearchResultActivity.SearchParams();
                    params.category=label.getLabel_id();
                    params.keyword=label.getLabelname();
                    params.type= SearchBar.MODE_TAG;
                    params.from=1;
                    params.label=1;
                    openCategorySearch(getActivity(), params, false);
                }
            }
        });
        // 更多
        otherNovels=new ArrayList<NovelDetailInfo>();
        otherAdapter=new NovelGridAdapter(otherNovels, getActivity(), R.layout.edgridviewitem, false);
        otherGridView.setAdapter(otherAdapter);
        otherGridView.setOnItemClickListener(new GridImageTxtView.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position, long id) {
                NovelDetailInfo novel = otherNovels.get(position);
                // Uses the book id as a string together with the tapped detail object;
                // openNovelDetail closes the current detail activity first.
                openNovelDetail(novel.getBookid() + "", novel);
            }
        });
        // 猜你喜欢
        sameNovels=new ArrayList<NovelDetailInfo>();
        sameAdapter=new NovelGridAdapter(sameNovels, getActivity(), R.layout.edgridviewitem, false, 1);
        sameGridView.setAdapter(sameAdapter);
        sameGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NovelDetailInfo novel = sameNovels.get(position);
                openNovelDetail(novel.getBookid() + "", novel);
            }
        });
        // 排行榜
        fansButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ContributionRankActivity.class);
                // Sends the id as an int and type 1, the same extras as openContributionRank.
                intent.putExtra("id", Integer.parseInt(bookId));
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        });
        // 作者推荐都有
        allAuthorCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAuthorComments();
            }
        });
        // 推荐更多评论 公用adapter
        commentAdapter = new CommentAdapter7(getActivity(), comments, 1, new CommentAdapter7.DeleteListener() {

            @Override
            public void onDeleted(int bookid, int position) {
                // 刷新作者推荐
                loadAuthorComments(bookId, 0);

            }
        });
        authorAreaList.setAdapter(commentAdapter);
        commentAdapter.setItemClickListener(new CommentAdapter7.ItemClickListener() {
            @Override
            public void onItemClick(int i) {
                if (cooldown.tryProceed(getActivity())) {
                    if (!appContext.isNetworkConnected()) {
                        appContext.checkNetworkAndTip();
                    } else {
                        Comment item = comments.get(i);
                        Intent intent = new Intent(getActivity(), BookCommentDetailsActivity.class);
                        // For a reply the screen opens on the root comment with the reply as
                        // target; for a top-level comment only its own id is sent.
                        if (item.getParentId() > 0) {//回复
                            intent.putExtra("id", item.getRootId());//评论id
                            intent.putExtra("targetid", item.getId());//评论id
                        } else {
                            intent.putExtra("id", item.getId());//评论id
                        }

                        intent.putExtra("pagetype", 1);
                        intent.putExtra("bookid", item.getBookId());
                        // Started for a result with the detail screen's own request code.
                        startActivityForResult(intent, BookCommentDetailsActivity.REQUEST_CODE_DETAIL);
                    }

                }
            }
        });
        // 全部评论
        allCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAllComments();
            }
        });
        HugeListView commentList = (HugeListView) rootView.findViewById(R.id.comments_list);
        // Deleting an entry here reloads the reader comment list, which is what this adapter
        // shows.
        authorCommentAdapter = new CommentListAdapter3(getActivity(), authorComments, 1, new CommentListAdapter3.OnCommentDeletedListener() {
            @Override
            public void onCommentDeleted(int bookid, int position) {
                loadComments(bookId, 0);
            }
        });
        authorCommentAdapter.setItemClickListener(new CommentListAdapter3.OnCommentItemClickListener() {
            @Override
            public void onCommentItemClick(int i) {
                // Unlike the author list, this handler opens the detail without checking the
                // network first, and passes only the comment's own id.
                if (cooldown.tryProceed(getActivity())) {
                    Comment item = authorComments.get(i);
                    Intent intent = new Intent(getActivity(), BookCommentDetailsActivity.class);
                    intent.putExtra("id", item.getId());//评论id

                    intent.putExtra("bookid", item.getBookId());
                    intent.putExtra("pagetype", 1);
                    startActivityForResult(intent, BookCommentDetailsActivity.REQUEST_CODE_DETAIL);
                }

            }
        });
        commentList.setAdapter(authorCommentAdapter);
        // Taps on this list are handled through the adapter's item listener set above; this
        // list-level listener is empty.
        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // 打赏，赠送
        rewardButton=(CheckedTextView) rootView.findViewById(R.id.da_shang_layout);
        rewardButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Checks the network first, then login; a user who is not logged in is sent to the
                // login screen instead.
                if (!appContext.isNetworkConnected()) {
                    Toast.makeText(getActivity(), "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                } else {
                    if (appContext.isUserLogged()) {
                        Intent intent = new Intent(getActivity(), NewPropsRewardActivity.class);
                        intent.putExtra("bookid", Integer.parseInt(bookId));
                        intent.putExtra("booktype", 1);
                        // Both author lookups write the same key, so the loaded detail's author
                        // replaces the one from the intent when both exist.
                        if(initialDetail!=null&&initialDetail.getAuthor()!=null){
                            intent.putExtra("author", initialDetail.getAuthor());
                        }
                        if(novelDetail!=null&&novelDetail.getAuthor()!=null){
                            intent.putExtra("author", novelDetail.getAuthor());
                        }

                        AppUtils.launchActivity(getActivity(), NewPropsRewardActivity.class, intent);
                        // Swaps the default transition for the bottom slide animations right after
                        // launching.
                        getActivity().overridePendingTransition(R.anim.mine_push_bottom_in, R.anim.mine_push_bottom_out);
                    } else {
                        AppUtils.launchActivity(getActivity(), LoginUI.class);
                    }
                }
            }
        });
        contributionContentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开排名
                Intent intent = new Intent(getActivity(), UserGiveActivity.class);
                // The gift feed opens the giver list for this book, with 1 as the book type.
                intent.putExtra("bookid", Integer.parseInt(bookId));
                intent.putExtra("booktype", 1);
                AppUtils.launchActivity(getActivity(), UserGiveActivity.class, intent);

            }
        });
        // 默认显示评论的
        authorLayout.setVisibility(View.GONE);
        viewFlipper.removeAllViews();
        viewFlipper.addView(commentLayout);

    }

    /**
     * Requires the loaded detail; it prefers the large thumbnail and falls back to the big one
     * when the large one is empty.
     */
    private void openImageEditor() {
        if(novelDetail!=null){
            Intent intent=new Intent(getActivity(),EditorCompleteImagesActivity.class);
            ArrayList<String> paths=new ArrayList<String>();
            paths.add(TextUtils.isEmpty(novelDetail.getThumb_large()) ? novelDetail.getThumb_big() : novelDetail.getThumb_large());
            intent.putStringArrayListExtra("paths", paths);
            startActivity(intent);
        }

    }

    /**
     * 排行榜
     */
    private void openContributionRank() {
        Intent intent = new Intent(getActivity(), ContributionRankActivity.class);
        intent.putExtra("id", Integer.parseInt(bookId));
        intent.putExtra("type", 1);
        startActivity(intent);
    }

    TextView contributionCountText;
    ScrollView contributionScroll;
    LinearLayout contributionNewsLayout;
    LinearLayout contributionTopLayout;
    LinearLayout contributionContentLayout;
    RelativeLayout contributionContentRel;
    ImageButton fansButton;
    TextView commentNumText;

    /**
     * Fetches the contributor rank for this book and fills the avatar strip. An empty or null rank
     * hides the news section and returns before any avatar is built.
     */
    private void loadContributionRank() {
        AppContext mContext = AppUtils.getAppContext(getActivity());
        int userId = mContext.getUserId();
        HttpRequest2 httpRequest = new HttpRequest2(getActivity(), CoinRank.class, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result != null) {
                    CoinRank rankDataInfo = (CoinRank) result;
                    if (rankDataInfo.rank != null && rankDataInfo.rank.size() > 0) {
                        contributionNewsLayout.setVisibility(View.VISIBLE);
                        contributionContentRel.setVisibility(View.VISIBLE);
                    } else {
                        contributionNewsLayout.setVisibility(View.GONE);
                        return;
                    }
                    contributionTopLayout.removeAllViews();

                    // Holds the value from getScreenWidth, so the avatar size is worked out from
                    // the screen width.
                    float density = ScreenUtils.getScreenWidth(getActivity());

                    int total = Math.min(MAX_RANK_ITEMS, rankDataInfo.rank.size());
                    float space = activity.getResources().getDimension(R.dimen.space_5);
                    // For example, with a 1080 px screen, space_10 at 20 px and space_5 at 10 px:
                    // (1080 - 20*2*6 - 10*2) / 6 = 820 / 6, which is cut down to 136 px square.
                    int width = (int) ((density - activity.getResources().getDimension(R.dimen.space_10) * 2 * 6 - space * 2) / 6);//10是左右间距，6是个数,5是中间间隔
                    for (int i = 0; i < total; i++) {
                        View childlayout = View.inflate(getActivity(), R.layout.item_contribution_strip_top, null);
                        SimpleDraweeView image = (SimpleDraweeView) childlayout.findViewById(R.id.item_image);
                        GenericDraweeHierarchy ddraweeHierarchy = image.getHierarchy();
                        ddraweeHierarchy.setFailureImage(activity.getResources().getDrawable(R.drawable.icon_mine_avatar));
                        // A zero corner radius combined with round-as-circle gives circular
                        // avatars; a failed load shows the default avatar image.
                        RoundingParams ddraweeRoundingParams = RoundingParams.fromCornersRadius(0);
                        ddraweeRoundingParams.setRoundAsCircle(true);
                        ddraweeHierarchy.setRoundingParams(ddraweeRoundingParams);
                        ViewGroup.LayoutParams lp = image.getLayoutParams();
                        lp.width = width;
                        lp.height = width;
                        image.setLayoutParams(lp);

                        contributionTopLayout.addView(childlayout);

                        // The avatar is added to the strip before its URI is set; parseUriOrNull
                        // yields null for an unparsable head string.
                        image.setImageURI(UriUtil.parseUriOrNull(rankDataInfo.rank.get(i).head));
                    }
                }
            }
        });
        httpRequest.setUrl(ApiEndpoints.bookCoinRankUrl);
        httpRequest.addParam("book_id",bookId);
        httpRequest.addParam("userid", userId);
        httpRequest.addParam("start", 0);
        httpRequest.execute();
    }
    /**
     * Filled in onCreateView and read by createCoinGiveView to pick a local icon by gift name.
     */
    private Map<String, Integer> propImages = new HashMap<String, Integer>();
    /**
     * Fetches the gift feed for this book with 1 as the book type, shows the total contribution,
     * and builds up to ten rows for the scrolling ticker. An empty or null list returns after only
     * the total has been set.
     */
    private void loadCoinGive() {
        AppContext mContext = AppUtils.getAppContext(getActivity());
        int userId = mContext.getUserId();
        HttpRequest2 httpRequest = new HttpRequest2(getActivity(), CoinGiveInfo.class, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result != null) {
                    CoinGiveInfo info = (CoinGiveInfo) result;
                    contributionCountText.setText(CartoonHelper.formatCount(info.getContribute()));
                    List<CoinGive> list = info.getData();
                    if(list==null||list.size()==0){
                        return;
                    }
                    int length= Math.min(list.size(), MAX_NEWS_ITEMS);
                    contributionContentLayout.removeAllViews();
                    for (int i = 0; i < length; i++) {
                        CoinGive item = list.get(i);
                        View childlayout=createCoinGiveView(item);
                        contributionContentLayout.addView(childlayout);

                    }
                    // The first two rows are added again at the end so the ticker can jump back to
                    // the top without a visible change. Example: 5 entries give 7 children (0 to
                    // 4, then copies of 0 and 1).
                    if(length>2){
                        // 在末尾再追加第0和第1条
                        for(int i=0;i<2;i++){
                            CoinGive item = list.get(i);
                            View childlayout = createCoinGiveView(item);
                            contributionContentLayout.addView(childlayout);
                        }


                    }
                    // Called after each successful load; the loop it starts runs until
                    // pauseRefresh clears the handler.
                    startAutoScroll();
                }
            }
        });
        httpRequest.setUrl(ApiUrls.coinGiveInfoUrl);
        httpRequest.addParam("bookid", bookId);
        httpRequest.addParam("userid", userId);
        //1是小说
        httpRequest.addParam("book_type", 1);
        httpRequest.addParam("start", 0);
        httpRequest.addParam("home", 1);
        httpRequest.execute();
    }

    /**
     * Inflates a new row for each call, so the duplicate rows at the end of the ticker are
     * separate views showing the same data.
     */
    private View createCoinGiveView(CoinGive item) {
        View  childlayout=View.inflate(getActivity(), R.layout.item_contribution_strip_news, null);
        SimpleDraweeView image=(SimpleDraweeView) childlayout.findViewById(R.id.head_img);
        TextView newsText=(TextView) childlayout.findViewById(R.id.tv_contribution_news_content);
        TextView timeText=(TextView) childlayout.findViewById(R.id.tv_contribution_news_time);
        TextView nameText=(TextView) childlayout.findViewById(R.id.tv_goodsname);
        TextView countText=(TextView) childlayout.findViewById(R.id.tv_goodcount);
        // 设置内容
        newsText.setText(item.getNickname());
        nameText.setText(item.getGoods_name());
        countText.setText("X"+item.getGoods_count());
        timeText.setText(CartoonHelper.formatTimestamp(item.getCreatetime()));
        if (propImages.keySet().contains(item.getGoods_name())) {
            image.setImageURI(Uri.parse("res:///"+String.valueOf(propImages.get(item.getGoods_name()))));
        }
        return childlayout;
    }
    /**
     * Clears every pending runnable on the handler, including the delayed jump to the top, and
     * stops a running task from posting itself again.
     */
    private void pauseRefresh() {
        autoScrollEnabled = false;
        handler.removeCallbacksAndMessages(null);
    }
    /**
     * When false, the scroll task returns without posting itself again, which ends the loop.
     */
    boolean autoScrollEnabled = true;
    /**
     * The child count is captured once, when the loop starts. Example with 7 children: the ticks
     * scroll to children 0 through 5; after child 5 the index becomes 6, which is greater than 5,
     * so a jump to the top is scheduled 500 ms later and the index goes back to 1. Child 5 repeats
     * child 0, so the jump is not visible.
     */
    private void startAutoScroll() {
        final int count = contributionContentLayout.getChildCount();
        if (count < 2) {
            return;
        }
        final Runnable task = new Runnable() {

            @Override
            public void run() {
                // Stops the loop for good if the scroll view reference is gone.
                if (contributionScroll == null) {
                    return;
                }
                if(autoScrollEnabled){
                    View view = contributionContentLayout.getChildAt(newsIndex);
                    int top = view.getTop();
                    contributionScroll.smoothScrollTo(0, top);
                    newsIndex++;
                    if (newsIndex > count - 2) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                contributionScroll.scrollTo(0, 0);
                            }
                        }, 500);
                        newsIndex = 1;
                    }
                    // Posts itself again only while auto-scroll is enabled.
                    handler.postDelayed(this, AUTO_SCROLL_DELAY_MS);
                }
            }
        };
        handler.postDelayed(task, AUTO_SCROLL_DELAY_MS);
    }

    /**
     * Asks ActivityStack to finish NovelNewDetailActivity before opening the chosen book's detail
     * screen.
     */
    private void openNovelDetail( String bookId,  NovelDetailInfo info) {
        ActivityStack.getInstance().finishActivity(NovelNewDetailActivity.class);
        CartoonHelper.openNovelDetail(getActivity(), bookId, info);
    }

    private void closeDetail() {
        ActivityStack.getInstance().finishActivity(NovelNewDetailActivity.class);
    }

    /******************************************************************
     * 目录操作
     ******************************************************************/
    private void openChapterList() {
        // Requires the loaded detail, which supplies the title and thumbnail; the current
        // collected state is passed along.
        if(novelDetail!=null){
            Intent intent = new Intent(getActivity(), ChapterActivity.class);
            intent.putExtra("id", bookId);
            intent.putExtra("name", novelDetail.getTitle());
            intent.putExtra("thumb", novelDetail.getThumb());
            intent.putExtra("collected", collected);
            startActivity(intent);
        }
    }

    /**
     * Not logged in leads to the login screen; otherwise the download screen opens for a result,
     * with title and thumbnail added only when the detail has loaded.
     */
    private void openDownload() {
        if (!appContext.isUserLogged()) {
            AppUtils.launchActivity(getActivity(), LoginUI.class);
        } else {
            Intent intent = new Intent(getActivity(), QcDownloadActivity.class);
            intent.putExtra("id", bookId);// 书籍id
            if(novelDetail!=null){
                intent.putExtra("name", novelDetail.getTitle());
                intent.putExtra("thumb", novelDetail.getThumb());
            }
            startActivityForResult(intent, REQUEST_CODE_RESULT);
        }
    }

    /**
     * 续读：有续读记录时从记录的章节开始，否则从当前章节开始
     */
    private void startRead()
    {
        // Does nothing until the catalogue is loaded. With history, the reader opens on the
        // chapter whose cid matches the record; without history it needs novelDetail and opens on
        // currentChapter.
        if (chapters != null)
        {
            Intent intent = new Intent(getActivity(), ReadActivity.class);
            if(currentChapter==null){
                // The first chapter is the default when no other chapter was chosen; with history
                // it stays the default if no chapter matches the recorded cid.
                currentChapter = chapters.get(0);
            }

            if (readHistory != null)
            {
                int recordSeq = readHistory.getCid();
                for (int i = 0; i < chapters.size(); i++)
                {
                    if (chapters.get(i).getCid() == recordSeq)
                    {
                        currentChapter=chapters.get(i);
                        break;
                    }
                }
                int lastPage = readHistory.getMindex();
                if(novelDetail!=null){
                    intent.putExtra("bookName", StringUtils.isEmpty(novelDetail.getTitle())?"":novelDetail.getTitle());
                    intent.putExtra("bookThumb", StringUtils.isEmpty(novelDetail.getThumb())?"":novelDetail.getThumb());
                }

                intent.putExtra("cid", recordSeq);
                // The page index is sent as a string, while cid is sent as an int.
                intent.putExtra("mindex", "" + lastPage);
            }
            else
            {
                // Without history the reader needs the book's title and thumbnail, so nothing
                // opens until the detail has loaded.
                if(novelDetail==null){
                    return;
                }
                if(novelDetail!=null){
                    intent.putExtra("bookid", novelDetail.getBookid());
                    intent.putExtra("bookName", StringUtils.isEmpty(novelDetail.getTitle())?"":novelDetail.getTitle());
                    intent.putExtra("bookThumb", StringUtils.isEmpty(novelDetail.getThumb())?"":novelDetail.getThumb());
                }
            }
            intent.putExtra("chapterinfo", currentChapter);
            // The static catalogue the reader uses is emptied, then replaced with a shallow copy
            // of this book's chapters.
            if(LockType.chapters!=null){
                LockType.chapters.clear();
            }
            LockType.chapters=(ArrayList<ChapterInfo>) chapters.clone();
            intent.putExtra("collected", collected);
            // Put last, so this int from bookId replaces any bookid put in the no-history branch.
            intent.putExtra("bookid", Integer.parseInt(bookId));
            startActivity(intent);
        }
    }

    /**
     * Adds or removes the favorite on the server depending on collected; favorBusy blocks repeat
     * taps until setCollected or the no-network branch releases it. When checkNetworkAndTip
     * returns true, no request is sent.
     */
    private void toggleCollect() {
        if (!appContext.isUserLogged()) {
            AppUtils.launchActivity(getActivity(), LoginUI.class);
        } else {
            // 这里需要等待收藏结果
            if (!favorBusy) {
                favorBusy = true;
                CollectManager2.firstLoad = true;
                if (appContext.checkNetworkAndTip()) {
                    favorBusy = false;
                } else {
                    final int uid = appContext.getUserId();
                    if(!collected){
                        HttpRequest2 httpRequest = new HttpRequest2(getActivity(), NovelAddCollect.class, new HttpRequest2.SuccessCallback() {
                            @Override
                            public void onSuccess(Object baseBean) {
                                if(baseBean!=null){
                                    // On success it marks the book collected, saves the favorite
                                    // in the local table and, when a temporary copy of the book
                                    // exists, moves that directory under the account's book
                                    // directory.
                                    setCollected(true);
                                    // 本地保存收藏信息
                                    if(novelDetail!=null){
                                        appContext.getApiClient().addCollect(Integer.parseInt(bookId), uid, novelDetail.getTitle(),
                                                novelDetail.getThumb());
                                        // 将临时目录赋值到账号
                                        if(FileUtils.exists(AppConstants.TEMP_BOOK_DIR, bookId)){
                                            boolean moveDir=FileUtils.moveDir(AppConstants.TEMP_BOOK_DIR + bookId, AppConstants.BOOK_DIR+bookId);
                                            System.out.println("移目录------"+moveDir);
                                        }
                                    }else{
                                        System.out.println("minfo------ null----本地未保存此书收藏--------");
                                    }

                                }
                            }
                        });
                        httpRequest.setErrorCallback(new HttpRequest2.ErrorCallback() {
                            @Override
                            public void onError(HttpResponse httpResponse) {
                                // On error the current state is set again, which leaves the icon
                                // as it was but releases favorBusy.
                                setCollected(collected);
                            }
                        });
                        httpRequest.setPost(true);
                        httpRequest.addParam("bid", bookId);
                        httpRequest.addParam("userid", uid);
                        httpRequest.setUrl(ApiEndpoints.addCollectUrl);
                        httpRequest.execute();
                    }else{
                        HttpRequest2 httpRequest = new HttpRequest2(getActivity(), NovelDeleteCollect.class, new HttpRequest2.SuccessCallback() {
                            @Override
                            public void onSuccess(Object baseBean) {
                                if(baseBean!=null){
                                    // On success it clears the state, removes the local favorite
                                    // row and deletes the book's local directory if one exists.
                                    setCollected(false);
                                    appContext.getApiClient().removeCollect(Integer.parseInt(bookId), uid);
                                    // 移除掉本地收藏
                                    File file=new File(AppConstants.BOOK_DIR+bookId);
                                    if(file.exists()){
                                        FileUtils.deleteDir(file);
                                        System.out.println("删除书----成功");
                                    }
                                }
                            }
                        });
                        httpRequest.setErrorCallback(new HttpRequest2.ErrorCallback() {
                            @Override
                            public void onError(HttpResponse httpResponse) {
                                setCollected(collected);
                            }
                        });
                        // The delete request sends the id as a JSON array string; for example book
                        // id 123 is sent as ["123"].
                        JSONArray array=new JSONArray();
                        array.put(bookId);
                        String bid=array.toString();
                        httpRequest.setPost(true);
                        httpRequest.addParam("bid", bid);
                        httpRequest.addParam("userid", uid);
                        httpRequest.setUrl(ApiEndpoints.delCollectUrl);
                        httpRequest.execute();
                    }



                }
            }
        }
    }


    /*************************************************
     * 目录
     *************************************************/

    private void loadCatalogueCache() {
        // Uses cache slot 4 for this book. A hit is parsed right away and counted as a finished
        // load even if parsing throws; a miss goes to the network. The cache path does not call
        // hideLoading, so the dialog waits for the detail load.
        String cache = cacheManager.getCache(Integer.parseInt(bookId), 4);
        if (!TextUtils.isEmpty(cache)) {
            pendingLoads++;
            try {
                parseCatalogue(cache);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            loadCatalogueRemote();
        }

    }

    private void loadCatalogueRemote() {
        // LinkedHashMap keeps the parameters in insertion order.
        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();// 响应顺序
        params.put("id", bookId);
        // Anonymous users are sent as user id 0.
        int userid = appContext.isUserLogged() ? appContext.getUserId() : 0;
        params.put("userid", userid);
        params.put("ui", "CatalogueFragment");
        params.put("ui_id", 0);

        RequestBuilder builder = new RequestBuilder(getActivity());
        builder.setPost(false);
        builder.setUrl(ApiEndpoints.chapterListUrl);

        builder.setParams(params);

        RequestCallback callback = new RequestCallback() {

            @Override
            public void onStart(RequestError requestError) {

            }

            @Override
            public void onSuccess(Object result, RequestError requestError) {

            }

            @Override
            public void onError(HttpResponse responseBody, RequestError requestError) {

            }

            @Override
            public void onFailure(HttpResponse responseBody, RequestError requestError) {

            }

            @Override
            public void onFinish(boolean showLoading, RequestError requestError) {
                // 关闭loading
                pendingLoads++;
                hideLoading();
            }

            @Override
            protected HttpResponse parseResponse(String response, HttpResponse responseBody)
                    throws Exception {
                JSONObject object = new JSONObject(response);
                String data = object.getString("data");
                // The raw "data" string is stored under slot 4 before parsing, with 120L passed as
                // the cache lifetime argument, so the next page open takes the cache path.
                cacheManager.putCache(Integer.parseInt(bookId), 4, data, 120L);
                // Parsing happens inside parseResponse and null is returned, so onSuccess carries
                // no result.
                parseCatalogue(data);
                return null;
            }
        };
        requestQueue.add(builder, callback);
        requestQueue.start();
    }

    /**
     * Gson fills chapters from the data field of the same JSON; getString("cdn") throws
     * JSONException when "cdn" is missing, and the chapters are then neither saved nor shown.
     */
    private void parseCatalogue(String data) throws JSONException {
        chapters = ((BaseBean<ArrayList<ChapterInfo>>) new Gson().fromJson(data, new TypeToken<BaseBean<ArrayList<ChapterInfo>>>() {
        }.getType())).getData();
        cdnHost = new JSONObject(data).getString("cdn");
        ApiEndpoints.cdnRootUrl=cdnHost;
        // 存储到 数据表-- book 目录下
        saveChapters();
        // 如果是小说，显示最新的几条
        showNewestChapters();
    }

    /**
     * Replaces this book's chapter rows off the main thread: it deletes them all, then inserts
     * each chapter; it reads the chapters field when the task runs.
     */
    private void saveChapters() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                appContext.getApiClient().deleteChapters(Integer.valueOf(bookId));
                for (int i = 0; i < chapters.size(); i++) {
                    ChapterInfo chapterInfo = chapters.get(i);
                    appContext.getApiClient().saveChapter(chapterInfo);
                }

                System.out.println("------目录保存成功---");// 缓存下来
                return null;
            }

        }.execute();
    }
    /**
     * Lists the newest chapters in reverse order, taken from the end of the catalogue. Example:
     * with 10 chapters, indices 9, 8 and 7 are shown. An empty or null catalogue hides the
     * section.
     */
    private void showNewestChapters() {
        if(chapters!=null&&chapters.size()>0){
            newestChapterLayout.setVisibility(View.VISIBLE);
            newestChapterLayout.removeAllViews();
            int bound=chapters.size();
            // 只显示最新的3章
            int length = Math.min(chapters.size(), 3);
            for(int i=0;i<length;i++){
                final ChapterInfo chapter=chapters.get(bound-1-i);
                final TextView textview=(TextView) View.inflate(getActivity(), R.layout.tv_chapter, null);
                textview.setText(chapter.getName());
                // A chapter that already has a read record for this user is greyed out.
                if(appContext.getApiClient().getReadRecord(appContext.getUserId(), chapter.getBookid(), chapter.getCid())!=null){
                    textview.setTextColor(activity.getResources().getColor(R.color.gray_light));
                }
                textview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ReadActivity.class);
                        intent.putExtra("chapterinfo", chapter);
                        intent.putExtra("bookid", Integer.parseInt(bookId));
                        if(novelDetail!=null){
                            intent.putExtra("bookName", novelDetail.getTitle());
                            intent.putExtra("bookThumb", novelDetail.getThumb());
                        }

                        if(LockType.chapters!=null){
                            LockType.chapters.clear();
                        }

                        // The reader gets its own shallow copy of the catalogue through the static
                        // LockType.chapters, as in startRead.
                        LockType.chapters=(ArrayList<ChapterInfo>) chapters.clone();
                        intent.putExtra("collected", collected);
                        startActivity(intent);
                        // The tapped chapter is greyed right away, without waiting for the read
                        // record to be saved.
                        textview.setTextColor(activity.getResources().getColor(R.color.gray_light));
                    }
                });
                newestChapterLayout.addView(textview);
            }
            // The chapter total is written but countText stays hidden.
            countText.setVisibility(View.GONE);
            countText.setText("共"+chapters.size()+"章");
        }else{
            newestChapterLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Opens the chapter screen at position 2 for a result; title and thumbnail are added only when
     * the detail has loaded.
     */
    private void openChapterActivity() {
        Intent intent=new Intent(getActivity(),ChapterActivity.class);
        intent.putExtra("id", bookId);
        if(novelDetail!=null){
            intent.putExtra("name", novelDetail.getTitle());
            intent.putExtra("thumb", novelDetail.getThumb());
        }
        intent.putExtra("position", 2);
        startActivityForResult(intent,REQUEST_CODE_RESULT);
    }

    /*************************************************
     * 分享
     *************************************************/
    private ShareDialog shareDialog;

    /**
     * Rebuilds the share content from the current detail each time, but creates the dialog and its
     * listener only once.
     */
    private void showShare() {
        ShareContent umengContent = ShareContentFactory.create(novelDetail, getActivity());

        if (shareDialog == null) {
            shareDialog = new ShareDialog(getActivity(), new ShareAction(getActivity()));
            shareDialog.setOnShareListener(new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {

                }

                @Override
                public void onResult(SHARE_MEDIA share_media) {
                    AppUtils.showToast(getActivity(), "分享成功");
                    // Each successful share reports the platform name to the server.
                    reportShare(share_media.toString());
                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                    AppUtils.showToast(getActivity(), "分享失败");

                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {
                    AppUtils.showToast(getActivity(), "取消分享");
                }
            });
        }
        shareDialog.setUmengContent(umengContent);

        shareDialog.show();
    }

    /**
     * Reports a share only for logged-in users, and silently. When the response has
     * data.get_score, it shows the points tip and updates the stored level.
     */
    private void reportShare(String platform) {
        AppContext ac = AppUtils.getAppContext(getActivity());
        if (ac.isUserLogged()) {
            int uid = AppUtils.getAppContext(getActivity()).getUserId();
            HttpRequest2 shareRequest = new HttpRequest2(getActivity(), null, new HttpRequest2.SuccessCallback() {

                @Override
                public void onSuccess(Object result) {
                    String responseBody = (String) result;
                    JSONObject object;
                    try {
                        object = new JSONObject(responseBody);
                        if (object.has("data")) {
                            JSONObject data_obj = object.getJSONObject("data");
                            if (data_obj.has("get_score")) {
                                JSONObject score_obj = data_obj
                                        .getJSONObject("get_score");
                                GetScoreInfo score_info = new GetScoreInfo();
                                score_info.parseJson(score_obj);
                                AppUtils.showScoreTip(score_info, 0, getActivity());
                                appContext.updateVipLevel(score_info.getExp_lv_id());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // 分享成功发放积分
                }
            });
            shareRequest.setUrl(ApiEndpoints.shareSuccessUrl);

            shareRequest.setPost(true);
            shareRequest.addParam("userid", uid);
            shareRequest.addParam("bid", bookId);
            shareRequest.addParam("platform", platform);
            shareRequest.setSilent(true);
            shareRequest.execute();
        }
    }

    /******************************************************************
     * 加载详情信息
     ******************************************************************/
    private void loadNovelInfo() {
        // Reads cache slot 3 on a background thread and handles the result on the main thread. A
        // hit binds cached detail and takes the favorite state from the local table; a miss goes
        // to the network.
        new AsyncTask<Void, NovelInfo, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return loadInBackground();
            }

            protected String loadInBackground() {
                return cacheManager.getCache(Integer.parseInt(bookId), 3);
            }

            @Override
            protected void onPostExecute(String result) {
                handleNovelInfo(result);
            }



            protected void handleNovelInfo(String content) {
                if (!TextUtils.isEmpty(content)) {
                    // 隐藏loading
                    pendingLoads++;
                    hideLoading();
                    NovelInfo info = new Gson().fromJson(content, NovelInfo.class);
                    if (info != null) {
                        bindNovelInfo(info, false);
                    }
                    // 判断收藏状态
                    refreshCollectState();
                } else {
                    loadNovelInfoRemote();
                }
            }
        }.execute();
    }

    /**
     * When checkNetworkAndTip returns true it only closes the dialog and does not add to
     * pendingLoads. Otherwise it fetches the detail, caches the raw response in slot 3 through
     * onData, binds with remote set to true, and counts the load in the finish callback.
     */
    private void loadNovelInfoRemote() {
        AppContext mContext = AppUtils.getAppContext(getActivity());
        if (mContext != null) {
            int userId = mContext.getUserId();
            if (mContext.checkNetworkAndTip()) {
                // 显示网络状态
                if(loadingDialog!=null&&loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
            } else {
                HttpRequest2 httpRequest = new HttpRequest2(getActivity(), NovelInfo.class, new HttpRequest2.SuccessCallback() {
                    @Override
                    public void onSuccess(Object baseBean) {
                        if (baseBean != null) {
                            bindNovelInfo((NovelInfo) baseBean, true);
                        }
                    }
                });
                httpRequest.setOnDataListener(new HttpRequest2.OnDataListener() {
                    @Override
                    public void onData(String data) {
                        cacheManager.putCache(Integer.parseInt(bookId), 3, data, 120L);
                    }
                });
                httpRequest.setOnFinishListener(new HttpRequest2.OnFinishListener() {

                    @Override
                    public void onFinish() {
                        // 隐藏loading
                        pendingLoads++;
                        hideLoading();
                    }
                });
                httpRequest.setUrl(ApiEndpoints.bookInfoUrl);
                httpRequest.addParam("id", bookId);
                httpRequest.addParam("userid", userId);
                httpRequest.execute();
            }
        }

    }

    /*******************************************************************
     * 加载插画
     *******************************************************************/
    private void loadPics() {
        // Loads the first page of illustrations; an empty response leaves the section as it was.
        int userId = AppUtils.getAppContext(getActivity()).getUserId();
        HttpRequest2 httpRequest = new HttpRequest2(getActivity(), NovelDetailPic.class, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object baseBean) {
                if (baseBean != null) {
                    showPics((NovelDetailPic) baseBean);
                }
            }
        });
        httpRequest.setUrl(ApiEndpoints.bookPicUrl);
        httpRequest.addParam("id", bookId);
        httpRequest.addParam("userid", userId);
        httpRequest.addParam("start", 0);
        httpRequest.execute();
    }
    /**
     * Image host from the last illustration response, handed to the big-image viewer.
     */
    private String picHost;
    LinearLayout picLayout;
    /**
     * Sends start 0 in the parameters and replaces comments with at most the first three results,
     * then refreshes the tips. The error callbacks are empty, so a failed request leaves the
     * previous entries on screen.
     */
    public void loadAuthorComments(String id, int start) {

        Map<String, Object> params = new HashMap<>();
        params.put("ui", "NovelDetailActivity");
        params.put("ui_id", "NovelDetailActivity");
        params.put("bid", id);
        int userId = appContext.isUserLogged() ? appContext.getUserId() : 0;
        params.put("userid", userId);
        params.put("start", 0);
        new HttpRequest(HttpManager.getInstance(getActivity()).getClient(), getActivity(), ApiEndpoints.authorCommentUrl, params, null, false, new HttpRequest.ResponseListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onResponse(Object data, int status,
                                   int resultCount, int more, int total) {

                ArrayList<Comment> list = (ArrayList<Comment>) data;
                // The list is cleared before refilling, so an empty response empties the section.
                comments.clear();
                if (!list.isEmpty()) {
                    int length = Math.min(list.size(), 3);
                    for (int i = 0; i < length; i++) {
                        comments.add(list.get(i));
                    }
                }
                commentAdapter.notifyDataSetChanged();
                updateEmptyState();
            }

            @Override
            public void onError(HttpResponse httpResponse) {
            }

            @Override
            public void onRequestError(RequestError requestError) {
            }
        });
    }

    /**
     * Requests reader comments with type 0 and commentid 0, keeps the first three in
     * authorComments, and updates the comment count only when status is 0.
     */
    public void loadComments(String id, final int start) {
        Map<String, Object> params = new HashMap<>();
        params.put("ui", "NovelDetailActivity");
        params.put("ui_id", "NovelDetailActivity");
        params.put("bid", id);
        int userId = appContext.isUserLogged() ? appContext.getUserId() : 0;
        params.put("userid", userId);
        params.put("start", 0);
        params.put("type", 0);
        params.put("commentid", 0);
        new HttpRequest(HttpManager.getInstance(getActivity()).getClient(), getActivity(), ApiEndpoints.commentUrl, params, null, false, new HttpRequest.ResponseListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onResponse(Object data, int status,
                                   int resultCount, int more, int total) {


                ArrayList<Comment> list = (ArrayList<Comment>) data;
                authorComments.clear();
                if (!list.isEmpty()) {
                    int length = Math.min(list.size(), 3);
                    for (int i = 0; i < length; i++) {
                        authorComments.add(list.get(i));
                    }
                }
                authorCommentAdapter.notifyDataSetChanged();
                if (status == 0) {
                    updateCommentCount(total);
                }

                updateEmptyState();
            }

            @Override
            public void onError(HttpResponse httpResponse) {
            }

            @Override
            public void onRequestError(RequestError requestError) {
            }

        });
    }
    /**
     * Shows the formatted total in the count view; both branches set the same button text.
     */
    private void updateCommentCount(int total) {
        String formatCount = formatCount(total);
        if (commentNumText != null) {
            commentNumText.setText(formatCount);
        }
        if (!formatCount.equals("0")) {
            if (allCommentBtn != null) {
                allCommentBtn.setText("查看更多评论");
            }
        } else {
            if (allCommentBtn != null) {
                allCommentBtn.setText("查看更多评论");
            }
        }
    }

    /**
     * Totals above 9999 are shown in units of ten thousand with one decimal, rounded half up.
     * Examples: 12345 becomes "1.2万", 15000 becomes "1.5万", 100000 becomes "10.0万", and 9999 stays
     * "9999".
     */
    private String formatCount(int total) {
        String text;
        if (total > 9999) {
            BigDecimal bd = new BigDecimal(String.valueOf(total / 10000f)).setScale(1, BigDecimal.ROUND_HALF_UP);
            text = String.valueOf(bd.floatValue()) + "万";
        } else {
            text = String.valueOf(total);
        }
        return text;

    }
    /**
     * An empty bookId is sent as 0, so this path avoids parseInt on an empty string.
     */
    protected void openAuthorComments() {
        Intent intent = new Intent(getActivity(), BookAuthorCommentListActivity.class);
        intent.putExtra("bookid", !StringUtils.isEmpty(bookId) ? Integer.parseInt(bookId) : 0);
        intent.putExtra("type", 1);
        AppUtils.launchActivity(getActivity(), BookAuthorCommentListActivity.class, intent);
    }
    /**
     * The all-comments screen gets a small detail copy holding only the id, thumbnail and title
     * from the intent's detail, and only when that detail exists.
     */
    protected void openAllComments() {
        Intent intent = new Intent(getActivity(), BookAllCommentActivity.class);
        intent.putExtra("bookid", StringUtils.toText(bookId));
        intent.putExtra("type", 1);
        // 添加一个 名字和指标
        if (initialDetail != null) {
            NovelDetailInfo minfo = new NovelDetailInfo();
            minfo.setBookid(initialDetail.getBookid());
            minfo.setThumb(initialDetail.getThumb());
            minfo.setTitile(initialDetail.getTitle());
            intent.putExtra("novelbookinfo", minfo);
        }
        startActivity(intent);
    }

    /**
     * The reader comment list drives commentTip, and the all-comments button stays visible either
     * way. The author-recommended list drives authorCommentTip and hides its button when the list
     * is empty.
     */
    protected void updateEmptyState() {
        if (authorComments != null && authorComments.size() != 0) {
            commentTip.setVisibility(View.GONE);
            allCommentBtn.setVisibility(View.VISIBLE);
        } else {
            commentTip.setVisibility(View.VISIBLE);
            allCommentBtn.setVisibility(View.VISIBLE);
        }
        if (comments != null && comments.size() != 0) {
            authorCommentTip.setVisibility(View.GONE);
            allAuthorCommentBtn.setVisibility(View.VISIBLE);
        } else {
            authorCommentTip.setVisibility(View.VISIBLE);
            allAuthorCommentBtn.setVisibility(View.GONE);
        }

    }
    /**
     * An empty or null response leaves the section hidden or as it was. The arrow appears only
     * when there are more than ten images.
     */
    private void showPics(NovelDetailPic bean) {
        if (bean.data != null && bean.data.size() != 0) {
            bookImages.clear();
            bookImages.addAll(bean.data);
            picHost = bean.src_host;
            picAdapter.setHost(bean.src_host);
            picLayout.setVisibility(View.VISIBLE);
            picAdapter.notifyDataSetChanged();
            if (bookImages.size() > MAX_NEWS_ITEMS) {
                illustrationGoImage.setVisibility(View.VISIBLE);
            } else {
                illustrationGoImage.setVisibility(View.GONE);
            }
        }
    }

    /********************************************************
     * 绑定数据
     ********************************************************/

    private void bindNovelInfo(NovelInfo info, boolean remote) {
        // Stores the detail for the other handlers. Only a network result sets the favorite state
        // from the server, and when the book is collected it is also saved to the local table.
        if (info != null && info.data != null) {
            novelDetail=info.data;
            if(remote){
                setCollected(info.getCollect());
                // 如果收藏就保存本地
                if(info.getCollect()){
                    // 添加收藏到收藏表
                    appContext.getApiClient().addCollect(info.data.getBookid(), appContext.getUserId(), info.data.getTitle(),
                            info.data.getThumb());

                }
            }

            // First set from the status text, then replaced further down according to status_bz.
            statusText.setText(info.data.getStatusText());
            setTitle(info.data.getTitle());
            String authorTitle = "";
            // The author line is built only while attached; if it stays empty, the author view
            // keeps its previous text.
            if (getActivity() != null) {
                authorTitle = activity.getResources().getString(R.string.pic_novel_author_title) + " " + info
                        .data.getAuthor();

            }
            // The reward button is shown only when get_coin is 1.
            if(novelDetail.getGet_coin()==1){
                rewardButton.setVisibility(View.VISIBLE);
            }else{
                rewardButton.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(authorTitle)) {
                authorText.setText(authorTitle);
            }
            authorText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An author user id of 0 means the tap does nothing.
                    if (novelDetail.getAuthor_userid() != 0) {
                        Intent intent = new Intent(getActivity(), PersonalNewHomeActivity.class);
                        intent.putExtra("targetid", novelDetail.getAuthor_userid());
                        AppUtils.launchActivity(getActivity(), PersonalNewHomeActivity.class, intent);
                    }
                }
            });
            // 浏览数：
            viewsText.setText(AppUtils.formatCount(info.data.getViews()));
            // 描述
            contentText.setExpandableText(info.data.getDescription());
            // updatetime is taken as seconds and multiplied by 1000L, so the milliseconds are
            // computed in long.
            String date=new SimpleDateFormat("yyyy-MM-dd").format(new Date(info.data.getUpdatetime() * 1000L))+" 更新";
            dateText.setText(date);
            gxText.setText(info.data.getGxTypeText());
            // 标签
            List<NovelDetailInfo.NovelDetailLabel> label=info.data.getLabel();
            List<NovelDetailInfo.NovelDetailLabel> labeltwo=info.data.getLabeltwo();
            // When both label lists are empty or null, the earlier labels stay as they are.
            if((label!=null&&label.size()>0)||(labeltwo!=null&&labeltwo.size()>0)){
                mergeLabels(label, labeltwo);
            }
            // 需要处理状态
            if(novelDetail.getStatus_bz()==1){
                String gxTypeText = novelDetail.getGxTypeText();
                statusText.setText(gxTypeText);
            }else if(novelDetail.getStatus_bz()==2){
                // 已经停更
                statusText.setText("已停载");
                statusText.setTextColor(activity.getResources().getColor(R.color.yitingzai));
            }else{
                statusText.setText("已完结");
                statusText.setTextColor(activity.getResources().getColor(R.color.yiwanjie));
            }
            // The illustrator line is set only when a name is present.
            if(!TextUtils.isEmpty(novelDetail.getInset_author_name())){
                String picAuthor=activity.getResources().getString(R.string.pic_author_title)+" "+novelDetail.getInset_author_name();
                if (!TextUtils.isEmpty(picAuthor)) {
                    picAuthorText.setText(picAuthor);
                }
            }
        }
    }
    /**
     * Writes to nameText; titleText is not touched here.
     */
    private void setTitle(String title) {
        nameText.setText(title);
    }

    /**
     * Puts label before labeltwo, shows the first three names in the fixed text views, and hides
     * the label list section.
     */
    private void mergeLabels(List<NovelDetailInfo.NovelDetailLabel> label,
                             List<NovelDetailInfo.NovelDetailLabel> labeltwo) {
        labels.clear();
        if (label != null) {
            labels.addAll(label);
        }
        if (labeltwo != null) {
            labels.addAll(labeltwo);
        }
        setLabelTexts(labels);
        labelLayout.setVisibility(View.GONE);

        labelAdapter.notifyDataSetChanged();
    }

    /*************************************************
     * 更多作品
     *************************************************/

    private void loadOtherNovels() {
        // Requests the author's other books, sending bookId both as the book and as the one to
        // leave out, starting at 0.
        int userId = AppUtils.getAppContext(getActivity()).getUserId();
        HttpRequest2 httpRequest = new HttpRequest2(getActivity(), NovelOtherInfo.class, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object baseBean) {
                if (baseBean != null) {
                    showOtherNovels((NovelOtherInfo) baseBean);
                }
            }
        });
        httpRequest.setUrl(ApiEndpoints.authorBooksUrl);
        httpRequest.addParam("bid", bookId);
        httpRequest.addParam("except", bookId);
        httpRequest.addParam("type", 0);
        httpRequest.addParam("start", 0);
        httpRequest.addParam("userid", userId);
        httpRequest.execute();
    }
    /**
     * Opens the full list of more works for this book id.
     */
    private void openMoreNovels() {
        Intent intent=new Intent(getActivity(),NovelMoreListActivity.class);
        intent.putExtra("bookid", bookId);
        startActivity(intent);
    }
    /**
     * An empty response leaves the section hidden; the arrow appears only when more is 1.
     */
    private void showOtherNovels(NovelOtherInfo baseBean) {
        if (baseBean.data != null && baseBean.data.size() != 0) {
            otherNovels.clear();
            otherNovels.addAll(baseBean.data);
            otherAdapter.notifyDataSetChanged();
            otherLayout.setVisibility(View.VISIBLE);
            if (baseBean.more == 1) {
                otherGoImage.setVisibility(View.VISIBLE);
            } else {
                otherGoImage.setVisibility(View.GONE);
            }
        }
    }

    /*************************************************
     * 猜你喜欢
     *************************************************/

    private void loadRecommend() {
        // Requests similar books for this book id; results go to showSameNovels.
        int userId = AppUtils.getAppContext(getActivity()).getUserId();
        HttpRequest2 httpRequest=new HttpRequest2(getActivity(), NovelOtherInfo.class, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object baseBean) {
                if(baseBean!=null){
                    showSameNovels((NovelOtherInfo) baseBean);
                }
            }
        });
        httpRequest.setUrl(ApiEndpoints.sameBooksUrl);
        httpRequest.addParam("bid", bookId);
        httpRequest.addParam("userid", userId);
        httpRequest.execute();
    }

    /**
     * Same pattern as showOtherNovels: an empty response changes nothing, and the arrow follows
     * more == 1.
     */
    private void showSameNovels(NovelOtherInfo info) {

        if (info.data != null && info.data.size() != 0) {
            sameNovels.clear();
            sameNovels.addAll(info.data);
            sameAdapter.notifyDataSetChanged();
            sameLayout.setVisibility(View.VISIBLE);
            if (info.more == 1) {
                sameGoImage.setVisibility(View.VISIBLE);
            } else {
                sameGoImage.setVisibility(View.GONE);
            }
        }
    }

    /***************************************************************
     * 辅助
     ***************************************************************/

    @Override
    public void onResume() {
        // Every resume after the first reloads both comment lists, re-reads the favorite state and
        // restarts the ticker stopped in onPause. Each resume, including the first, re-reads the
        // reading history to set the button text.
        super.onResume();
        if (!firstResume) {
            // 刷新评论组件
            loadComments(bookId, 0);
            loadAuthorComments(bookId, 0);
            refreshCollectState();
            autoScrollEnabled = true;
            startAutoScroll();
        }else{
            firstResume=false;
        }
        // Reading history is looked up for this book and the current user; a record switches the
        // button to continue reading.
        readHistory = appContext.getApiClient().getHistory(Integer.parseInt(bookId),
                appContext.getUserId());
        if (readHistory != null)
        {
            gotoReadText.setText(R.string.novel_continue_read);
        }
        else
        {
            // With no history, the first chapter becomes the start point if the catalogue is
            // already loaded.
            if(chapters!=null&&!chapters.isEmpty()){
                currentChapter = chapters.get(0);
            }
            gotoReadText.setText(R.string.novel_begin_read);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Stops the ticker so no scroll runnables run while the fragment is paused.
        pauseRefresh();
    }

    /**
     * A non-null record in the local favorite table for this book and user means collected.
     */
    private void refreshCollectState() {
        // 刷新图标
        setCollected(appContext.getApiClient().isCollected(Integer.parseInt(bookId), appContext.getUserId()) != null);
    }

    /*************************************************
     * 收藏
     *************************************************/

    protected void setCollected(boolean collected) {
        // The field changes even when favorCheck is null, but the icon, label and busy flag are
        // updated only when the view exists.
        this.collected = collected;

        if (favorCheck != null) {
            favorCheck.setChecked(collected);
            if (collected) {
                favorCheck.setText(activity.getResources().getString(R.string.del_collect));
            } else {
                favorCheck.setText(activity.getResources().getString(R.string.add_collect));
            }
            favorBusy = false;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels and stops only the catalogue request queue; the share dialog reference is
        // dropped.
        super.onDestroy();
        if (shareDialog != null) {
            shareDialog = null;
        }
        if (requestQueue != null) {
            requestQueue.cancelAll();// 取消请求
            requestQueue.stop();
            requestQueue = null;
        }
        ButterKnife.unbind(getActivity());
    }
    /*************************************************
     * 标签点击
     *************************************************/
    private void openCategorySearch(Activity activity,NovelSearchResultActivity.SearchParams params, boolean noAnim) {
        // Launches the category search with the label's name, id and flags, passing the animation
        // choice through.
        Intent intent = new Intent(activity, NovelCategorySearchActivity.class);
        intent.putExtra("text", params.keyword);
        intent.putExtra("click", params.clicked);
        intent.putExtra("label",params.label);
        intent.putExtra("category", params.category);
        AppUtils.launchActivity(activity, NovelCategorySearchActivity.class,intent,noAnim);
    }
    /**
     * Fills at most three label views; more than three labels show only the first three, and fewer
     * leave the remaining views with their earlier text.
     */
    private void setLabelTexts(ArrayList<NovelDetailInfo.NovelDetailLabel> labels) {
        switch (labels.size()) {
            case 0:
                break;
            case 1:
                label1Text.setText(labels.get(0).getLabelname());
                break;
            case 2:
                label1Text.setText(labels.get(0).getLabelname());
                label2Text.setText(labels.get(1).getLabelname());
                break;
            case 3:
                label1Text.setText(labels.get(0).getLabelname());
                label2Text.setText(labels.get(1).getLabelname());
                label3Text.setText(labels.get(2).getLabelname());
                break;
            default:
                label1Text.setText(labels.get(0).getLabelname());
                label2Text.setText(labels.get(1).getLabelname());
                label3Text.setText(labels.get(2).getLabelname());
                break;
        }
    }

    /**
     * Handles clicks by view id; bindViews registers this fragment as the listener for
     * rl_contribution_top and tv_all_chapter.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                closeDetail();
                break;
            case R.id.iv_novel_detail_show:
                // 漫画这块是分享  小说打开编辑器
                openImageEditor();
                break;
            case R.id.rl_contribution_top:
                openContributionRank();
                break;
            case R.id.tv_all_chapter:
                openChapterList();
                break;
            default:
                break;
        }
    }
}
