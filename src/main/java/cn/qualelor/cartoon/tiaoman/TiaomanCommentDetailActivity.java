/*
 * Shows one root comment of a strip-style book with its replies in pages, and lets the user reply,
 * praise, delete, report, copy and share. onCreate reads the comment and chapter extras, builds
 * two list headers (a chapter card and the root comment), wires the listeners, then calls
 * loadCommentData. loadCommentData fetches the root comment into commentList; its success path
 * binds the header and calls loadMoreComments, which adds reply pages to replyList using
 * startIndex. Replies written in CommentBox come back through onActivityResult, are put at the top
 * of replyList and may start a chain of shares. Each change to reply or praise counts sets
 * dataChanged, and finishWithResult hands those counts back to the caller.
 */
package cn.qualelor.cartoon.tiaoman;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CommentAdapter5;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.BuyChapterDialog;
import cn.qualelor.cartoon.dialog.CommentManageDialog;
import cn.qualelor.cartoon.dialog.CopyPopup;
import cn.qualelor.cartoon.dialog.PayReadDialog;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.qcbean.BookCommentInfoObj;
import cn.qualelor.cartoon.qcbean.CartoonChapterObj;
import cn.qualelor.cartoon.request.CommentDeleteTask;
import cn.qualelor.cartoon.request.ReportCommentTask;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.MedalClickListener;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description：条漫评论详情页。
 */
public class TiaomanCommentDetailActivity extends BaseActivity {

    /**
     * Id of the root comment whose details and replies are shown. It comes from the "commentid"
     * extra, is -1 when that extra is absent, and is sent with the detail, reply-list and report
     * requests.
     */
    private int commentId = -1;
    private int bookId;
    private String bookName;
    private int chapterId;
    /**
     * Offset sent as "start" in the reply-list request. Each page moves it to the server's "end"
     * value, and a new reply from CommentBox resets it to 0.
     */
    private int startIndex = 0;
    /**
     * Last "end" value from a reply-list response, -1 until the first one arrives. A value of 0
     * means no further page, and then neither startIndex nor replyList changes.
     */
    private int endIndex = -1;
    /**
     * Comment the next CommentBox reply is addressed to: the root comment for header and reply-bar
     * taps, or the tapped reply for list-item taps.
     */
    private Comment replyTarget;
    private PromptDialog deleteDialog;
    private PromptSelectTextDialog reportDialog;
    private String[] reportReasons;
    private String chapterName;
    private int chapterCommentNum;
    private String thumb;
    /**
     * Prefix joined to relative thumbnail paths. It starts from the "cdn" extra and is overwritten
     * by the "cdn" field of the detail response and by the chapter-list result.
     */
    private String cdn = "";
    private int cartoonType;
    private int firstChapterId;
    private String firstChapterName;
    private ListView listView;
    /**
     * True while a header slide runs, so animateHeader ignores further requests until
     * onAnimationEnd clears it.
     */
    private Boolean isAnimating = false;
    private LoadingDialog loadingDialog;
    /**
     * Set whenever the reply count or praise state changes on this screen; finishWithResult
     * returns the updated counts only when this is true.
     */
    private boolean dataChanged = false;
    private CommentAdapter5 commentAdapter;
    /**
     * Replies shown below the headers. CommentAdapter5 is built on this same list, so each change
     * to it is followed by notifyDataSetChanged.
     */
    private List<Comment> replyList = new ArrayList<Comment>();
    /**
     * Holds the root comment at index 0 after a successful detail load. Most handlers read only
     * element 0, and several return early while the list is empty.
     */
    private List<Comment> commentList = new ArrayList<Comment>();
    /**
     * Scratch list for one reply page. It is cleared before each parse so the page can be checked
     * for duplicates before it is merged into replyList.
     */
    private List<Comment> tempList = new ArrayList<Comment>();
    /**
     * Share choices returned by CommentBox. shareComment's callbacks read them to pick the next
     * platform and to decide which success events to log.
     */
    private boolean qqShare;
    private boolean wxShare;
    private boolean wbShare;
    private int authorId;
    RequestQueue requestQueue;
    int pendingIndex;
    int sourceType;

    @Bind(R.id.back_layout)
    RelativeLayout back_layout;

    @Bind(R.id.header_layout)
    RelativeLayout header_layout;

    CartoonBookChapterInfo chapterInfo;

    PayDialogBean payDialogBean;

    double price;

    PayReadDialog payReadDialog;

    BuyChapterDialog buyChapterDialog;

    ArrayList<CartoonBookChapterInfo> chapterList = new ArrayList<CartoonBookChapterInfo>();

    @Bind(R.id.tip_img)
    ImageView tip_img;
    @Bind(R.id.tip_txt)
    TextView tip_txt;
    @Bind(R.id.tip_layout)
    RelativeLayout tip_layout;
    @Bind(R.id.title_txt)
    TextView title_txt;
    @Bind(R.id.comment_btn_txt)
    TextView comment_btn_txt;
    @Bind(R.id.refreshListView)
    PullToRefreshListView refreshListView;
    @Bind(R.id.send_comment_layout)
    RelativeLayout send_comment_layout;

    private LinearLayout medalLayout;
    private TextView circleTxt;
    private TextView loveTxt;
    private LinearLayout authorReportLayout;
    private CommentManageDialog commentManageDialog;
    private SimpleDraweeView chapterImg;
    private LinearLayout chapterLayout;
    private TextView chapterNameTxt;
    private TextView chapterCommentNumTxt;
    private TextView chapterSelector;

    private View commentLayout;
    private SimpleDraweeView headImg;
    private TextView nameTxt;
    private ImageView userLevel;
    private TextView stickyTxt;
    private TextView chiefTxt;
    private TextView timeTxt;
    private GifTextView commentTxt;
    private TextView commentNumTxt;
    private ImageView praiseImg;
    private TextView praiseNumTxt;
    private SimpleDraweeView authorImg;
    private View editLayout;
    private View deleteComment;
    private View reportComment;
    private RelativeLayout praiseLayout;
    private CopyPopup copyPopup;
    private AppContext appContext;

    /**
     * 被删除的评论id
     */
    public static final String DEL_ID = "del_id";

    /**
     * 回复评论数
     */
    public static final String REPLY_COUNT = "reply_count";
    /**
     * 评论点赞数
     */
    public static final String PRAISE_COUNT = "praise_count";

    /**
     * 评论是否点赞
     */
    public static final String IS_PRAISE = "is_praise";

    /**
     * 评论id
     */
    public static final String ID = "id";
    /**
     * Static, so every instance of this activity shares it. onScroll sets it true only when the
     * list holds more items than fit on screen, and animateHeader slides the header only then.
     */
    private static boolean listScrollable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: initHeaderView assigns listView, which initCommentListeners needs
        // for setAdapter. The loading dialog is shown before loadCommentData, which dismisses it
        // when the request finishes or when there is no network.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strip_comment_detail);
        ButterKnife.bind(this);
        appContext = AppUtils.getAppContext(this);
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        // GIF drawables for comment text load once per application context; mReady stops later
        // instances from loading them again.
        if (!appContext.mReady) {
            appContext.loadGifDrawables();
            appContext.mReady = true;
        }
        Intent intent = getIntent();
        // Missing extras fall back to -1 for the comment id and to 0 for book, chapter, count and
        // type; missing string extras stay null.
        commentId = intent.getIntExtra("commentid", -1);
        bookId = intent.getIntExtra("bookid", 0);
        bookName = getIntent().getStringExtra("bookname");
        chapterId = intent.getIntExtra("chapterid", 0);
        chapterName = getIntent().getStringExtra("chapter_name");
        chapterCommentNum = getIntent().getIntExtra("chapter_comment_num", 0);
        thumb = getIntent().getStringExtra("thumb");
        cdn = getIntent().getStringExtra("cdn");
        cartoonType = getIntent().getIntExtra("cartoontype", 0);

        back_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button goes through finishWithResult, the same as the back key, so
                // changed counts reach the caller.
                finishWithResult();
            }
        });
        this.title_txt.setText("评论详情");
        this.comment_btn_txt.setText("回复评论");


        // The delete confirmation is built once here; deleteComment only attaches a new listener
        // before it shows the dialog.
        deleteDialog = new PromptDialog(this, true);
        deleteDialog.setCancelText(R.string.no);
        deleteDialog.setConfirmText(R.string.yes);
        deleteDialog.setPromptText(R.string.del_comment_confirm);
        reportReasons = getResources().getStringArray(R.array.report_comment);

        initHeaderView();
        initCommentListeners();
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        loadCommentData();
    }


    /**
     * Wires the reply bar, creates the reply adapter with its delete and item-tap callbacks, and
     * sets up the retry image. It uses listView, so initHeaderView must run first.
     */
    private void initCommentListeners() {


        chapterSelector = (TextView) findViewById(R.id.chapter_selecter);
        if (chapterSelector.getVisibility() == View.VISIBLE) {
            chapterSelector.setVisibility(View.GONE);
        }
        this.send_comment_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Signed-out users are sent to login first, then users without a bound phone are
                // sent to binding. Only after both checks does the tap reply to the root comment,
                // and it does nothing before the detail has loaded.
                if (!appContext.isUserLogged()) {
                    AppUtils.startActivity(TiaomanCommentDetailActivity.this, LoginUI.class);
                } else if (TextUtils.isEmpty(appContext.getMobile())) {
                    AppUtils.showBindPhone(TiaomanCommentDetailActivity.this);
                } else {
                    if (commentList == null || commentList.size() == 0) {
                        return;
                    }
                    replyTarget = commentList.get(0);
                    openCommentBox();
                }
            }
        });

        commentAdapter = new CommentAdapter5(this, replyList, 0, new CommentAdapter5.CommentDeleteListener() {

            @Override
            public void onDeleted(int position, int delType) {
                // After a reply is deleted, the root count drops by one and is clamped at zero: 3
                // becomes 2, while 0 would become -1 and is reset to 0. The header text and
                // dataChanged are updated so the caller sees the new count.
                int count = commentList.get(0).getReplyCount();
                count--;
                if (count < 1) {
                    count = 0;
                }
                dataChanged = true;
                commentList.get(0).setReplyCount(count);
                commentNumTxt.setText("" + commentList.get(0).getReplyCount());
            }
        });

        commentAdapter.setHighlightTarget(true);
        commentAdapter.setDialogType(1);
        listView.setSelector(R.drawable.sel_background);
        // This runs after initHeaderView, so the under_line divider replaces the null divider set
        // there.
        listView.setDivider(getResources().getDrawable(R.drawable.under_line));
        listView.setAdapter(commentAdapter);
        commentAdapter.setItemClickListener(new CommentAdapter5.CommentClickListener() {

            @Override
            public void onItemClick(int position) {
                if (!appContext.isUserLogged()) {
                    AppUtils.startActivity(TiaomanCommentDetailActivity.this, LoginUI.class);
                } else if (TextUtils.isEmpty(appContext.getMobile())) {
                    AppUtils.showBindPhone(TiaomanCommentDetailActivity.this);
                } else {
                    // The tapped reply becomes the reply target, so CommentBox gets its id as
                    // currcommentid while commentid stays the root's id.
                    replyTarget = (Comment) (commentAdapter.getItem(position));
                    openCommentBox();
                }
            }
        });

        tip_img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Retry works only while the tip shows the load-failure text that loadCommentData
                // sets; in any other state a tap does nothing.
                if (tip_txt.getText().equals("请点击图片重新进行加载")) {
                    tip_layout.setVisibility(View.GONE);
                    if (loadingDialog != null) {
                        loadingDialog.show();
                    }
                    loadCommentData();
                }
            }
        });

    }

    /**
     * Builds the list's two fixed headers (chapter card first, then root comment), sets up paging
     * and header hiding, and attaches the header listeners. It must run before
     * initCommentListeners.
     */
    private void initHeaderView() {
        // The list's show/hide signal drives animateHeader, which slides the title bar in or out.
        refreshListView.setmShowHiddenBottomBarListerner(new PullToRefreshListView.OnShowHiddenBottomBarListerner() {

            @Override
            public void onShowHidden(Boolean isshow) {
                animateHeader(isshow);
            }
        });
        listView = refreshListView.getRefreshableView();
        listView.setVerticalScrollBarEnabled(false);
        View headerView = LayoutInflater.from(this).inflate(R.layout.chapter_des_header_item, null);
        // The chapter views are looked up in the activity's content view, while the separately
        // inflated headerView is added as the first list header further down.
        chapterImg = (SimpleDraweeView) findViewById(R.id.chapter_img);
        chapterLayout = (LinearLayout) findViewById(R.id.chapter_ll);
        chapterNameTxt = (TextView) findViewById(R.id.chapter_name);
        chapterCommentNumTxt = (TextView) findViewById(R.id.chapter_comment_num);
        chapterCommentNumTxt.setVisibility(View.GONE);
        GenericDraweeHierarchy chapterHierarchy = chapterImg.getHierarchy();
        chapterHierarchy.setPlaceholderImage(getResources().getDrawable(R.drawable.icon_cover_home01));
        chapterHierarchy.setFailureImage(getResources().getDrawable(R.drawable.icon_cover_home01));
        // A corner radius of 5 dp converted to pixels; at density 3.0 this is 15.
        chapterHierarchy.setRoundingParams(RoundingParams.fromCornersRadius(dp2px(this, 5)));

        if (!StringUtils.isEmpty(thumb)) {
            try {
                // The condition holds for any path that does not start with "http", so a relative
                // path such as "c.jpg" becomes cdn + "c.jpg". If parsing or loading throws, the
                // same string is tried once more, and a second failure is ignored.
                if (!thumb.contains("http") || !thumb.startsWith("http")) {
                    thumb = cdn + thumb;
                }
                Uri uri = Uri.parse(thumb);
                chapterImg.setImageURI(uri);
            } catch (Exception e) {
                try {
                    Uri uri = Uri.parse(thumb);
                    chapterImg.setImageURI(uri);
                } catch (Exception e1) {
                }
            }
        }

        chapterImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Chapter ids below 2 open firstChapterId and firstChapterName instead. Only
                // loadChapterInfo fills these, so they stay 0 and null until its request succeeds.
                if (chapterId < 2) {
                    TiaomanReadActivity.openChapter(bookId, firstChapterId, 0, true, TiaomanCommentDetailActivity.this,
                            bookName, thumb, firstChapterName, null, true, cartoonType, cdn);
                } else {
                    TiaomanReadActivity.openChapter(bookId, chapterId, 0, true, TiaomanCommentDetailActivity.this,
                            chapterName, thumb, chapterName, null, true, cartoonType, cdn);
                }
            }
        });

        chapterLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (chapterId < 2) {
                    TiaomanReadActivity.openChapter(bookId, firstChapterId, 0, true, TiaomanCommentDetailActivity.this,
                            bookName, thumb, firstChapterName, null, true, cartoonType, cdn);
                } else {
                    TiaomanReadActivity.openChapter(bookId, chapterId, 0, true, TiaomanCommentDetailActivity.this,
                            chapterName, thumb, chapterName, null, true, cartoonType, cdn);
                }
            }
        });

        if (chapterId < 2) {
            chapterNameTxt.setText(firstChapterName);
        } else {
            chapterNameTxt.setText(chapterName);
        }
        chapterCommentNumTxt.setText(chapterCommentNum + "条评论");
        // Added with isSelectable false, so the header cannot be selected or clicked as a list
        // item.
        listView.addHeaderView(headerView, null, false);

        // The second header shows the root comment. Its child views are kept in fields so
        // bindCommentData can fill them after the detail load.
        View headerCommentView = LayoutInflater.from(this).inflate(
                R.layout.strip_man_book_comment_item, null);
        ((LinearLayout) headerCommentView.findViewById(R.id.layout)).setBackgroundColor(getResources().getColor(R.color.white));
        commentLayout = headerCommentView.findViewById(R.id.comment_layout);
        headImg = (SimpleDraweeView) headerCommentView.findViewById(R.id.head_comment_img);
        nameTxt = (TextView) headerCommentView.findViewById(R.id.name_comment_txt);
        medalLayout = (LinearLayout) headerCommentView.findViewById(R.id.l_xunzhang);
        circleTxt = (TextView) headerCommentView.findViewById(R.id.t_circle);
        loveTxt = (TextView) headerCommentView.findViewById(R.id.t_love);
        authorReportLayout = (LinearLayout) headerCommentView.findViewById(R.id.ll_author_report);
        timeTxt = (TextView) headerCommentView.findViewById(R.id.time_comment_txt);
        commentTxt = (GifTextView) headerCommentView.findViewById(R.id.comment_txt);
        commentNumTxt = (TextView) headerCommentView.findViewById(R.id.comment_num_txt);
        editLayout = headerCommentView.findViewById(R.id.edit_layout);
        deleteComment = headerCommentView.findViewById(R.id.delete_comment);

        reportComment = headerCommentView.findViewById(R.id.report_comment);
        stickyTxt = (TextView) headerCommentView.findViewById(R.id.sticky_txt);
        chiefTxt = (TextView) headerCommentView.findViewById(R.id.chief_txt);
        userLevel = (ImageView) headerCommentView.findViewById(R.id.user_level);
        praiseImg = (ImageView) headerCommentView.findViewById(R.id.praise_pic);
        praiseNumTxt = (TextView) headerCommentView.findViewById(R.id.praise_num_txt);
        praiseLayout = (RelativeLayout) headerCommentView.findViewById(R.id.praise_layout);
        authorImg = (SimpleDraweeView) headerCommentView.findViewById(R.id.author_img);

        listView.addHeaderView(headerCommentView, null, false);
        listView.setDivider(null);

        // Pull-down refresh is off, and pull-up plus scroll-to-bottom loading are on, so the only
        // refresh action is loadMoreComments for the next reply page.
        refreshListView.setScrollLoadEnabled(true);
        refreshListView.setPullRefreshEnabled(false);
        refreshListView.setPullLoadEnabled(true);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMoreComments();
            }

        });


        refreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 列表内容超过一屏时才允许头布局弹出收回
                if (visibleItemCount < totalItemCount) {
                    // Example: 10 visible items out of 25 sets this to true; 8 visible out of 8
                    // sets it to false, and the header then stays put.
                    listScrollable = true;
                } else {
                    listScrollable = false;
                }
            }
        });

        commentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!appContext.isUserLogged()) {
                    AppUtils.startActivity(TiaomanCommentDetailActivity.this, LoginUI.class);
                } else if (TextUtils.isEmpty(appContext.getMobile())) {
                    AppUtils.showBindPhone(TiaomanCommentDetailActivity.this);
                } else {
                    if (commentList == null || commentList.size() == 0) {
                        return;
                    }
                    replyTarget = commentList.get(0);
                    openCommentBox();
                }
            }
        });


        headImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the poster's home page. Before the detail loads, no targetid extra is
                // added.
                Comment m = null;
                if (commentList != null && commentList.size() != 0) {
                    m = commentList.get(0);
                }
                Intent intent = new Intent(TiaomanCommentDetailActivity.this, PersonalNewHomeActivity.class);
                if (m != null) {
                    intent.putExtra("targetid", m.getUserId());
                }
                AppUtils.startActivityWithIntent(TiaomanCommentDetailActivity.this, PersonalNewHomeActivity.class, intent);
            }
        });

        // Delete and report here call the same methods that the author's manage dialog in
        // bindCommentData calls.
        deleteComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteComment();
            }
        });

        reportComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reportComment();
            }
        });

        praiseLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                praiseComment();
            }
        });

    }

    private void openCommentBox() {
        // Does nothing while replyTarget is null. Starts CommentBox with request code 11:
        // currcommentid is the target, commentid is always the root at commentList index 0, and
        // comment_tip joins the target's name and content with a colon. Replies come back with
        // result code 10 to onActivityResult.
        if (replyTarget != null) {
            Intent intent = new Intent(this, CommentBox.class);
            intent.putExtra("currcommentid", replyTarget.getCommentId());
            intent.putExtra("commentid", commentList.get(0).getCommentId());
            intent.putExtra("targetname", replyTarget.getUserName());

            intent.putExtra("comment_tip", replyTarget.getUserName() + ":" + replyTarget.getContent());
            intent.putExtra("from", false);
            intent.putExtra("isshow", false);
            startActivityForResult(intent, 11);
            overridePendingTransition(R.anim.mine_push_bottom_in, R.anim.mine_push_bottom_out);
        }
    }

    private int dp2px(Context context, int dp) {
        // Rounds to the nearest pixel by adding 0.5 before truncation: 5 dp at density 1.5 gives
        // 7.5 + 0.5 = 8.
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * Fills the root-comment header from commentList index 0 and chooses which actions the current
     * user sees. It returns without changes while the list is empty.
     */
    private void bindCommentData() {
        if (commentList == null || commentList.size() == 0) {
            return;
        }
        Comment m = commentList.get(0);

        // This checks the comment's own thumbnail but loads the thumb field, which the detail
        // onSuccess has already set from it. Here the cdn prefix is added only when cdn is
        // non-empty.
        if (!StringUtils.isEmpty(m.getChapterThumb())) {
            try {
                if (!TextUtils.isEmpty(cdn)) {
                    if (!thumb.contains("http") || !thumb.startsWith("http")) {
                        thumb = cdn + thumb;
                    }
                }
                Uri uri = Uri.parse(thumb);
                chapterImg.setImageURI(uri);
            } catch (Exception e) {
                try {
                    Uri uri = Uri.parse(thumb);
                    chapterImg.setImageURI(uri);
                } catch (Exception e1) {
                }
            }
        }
        // When there is no chapter name, the header reads "章节不限" and loadChapterInfo fetches the
        // book's first chapter, which the chapter card opens when chapterId is below 2.
        if (!StringUtils.isEmpty(m.getChapterName())) {
            chapterNameTxt.setText(m.getChapterName());
            chapterName = m.getChapterName();
        } else {
            loadChapterInfo();
            chapterNameTxt.setText("章节不限");
        }
        chapterCommentNumTxt.setText(chapterCommentNum + "条评论");
        praiseNumTxt.setText(m.getPraiseCount() + "");
        commentNumTxt.setText(m.getReplyCount() + "");

        // User type 2 gets the author_pen badge; other users get the certification image only when
        // its URL is non-null.
        if (m.getUserType() == 2) {
            authorImg.setImageResource(R.drawable.author_pen);
        } else {
            if (m.getCertificationUrl() != null) {
                authorImg.setImageURI(Uri.parse(m.getCertificationUrl()));
            }
        }
        if (m.getIsPraise() == 1) {
            praiseImg.setImageDrawable(getResources().getDrawable(R.mipmap.iv_circle_detail_item_praised));
        } else {
            praiseImg.setImageDrawable(getResources().getDrawable(R.mipmap.iv_circle_detail_item_praise));
        }
        if (!StringUtils.isEmpty(m.getHeadUrl())) {
            Uri uri = Uri.parse(m.getHeadUrl());
            headImg.setImageURI(uri);
        }

        // Any positive sticky value shows the pinned label; zero or a negative value hides it.
        if (m.getSticky() > 0) {
            stickyTxt.setVisibility(View.VISIBLE);
        } else {
            stickyTxt.setVisibility(View.GONE);
        }
        nameTxt.setText(StringUtils.formatText(m.getUserName()));

        //认证用户用户名变色处理
        if (!TextUtils.isEmpty(m.getCertificationUrl())) {
            nameTxt.setTextColor(getResources().getColor(R.color.certification_color));
        } else {
            nameTxt.setTextColor(getResources().getColor(R.color.update_txt_color));
        }

        // Names are measured after trimming. With a fan medal the limit is 6 characters, otherwise
        // 8: a 10-character name becomes its first 6 characters plus "..." with a medal, or its
        // first 8 plus "..." without one.
        String userName = nameTxt.getText().toString().trim();
        int length = 0;
        if (!TextUtils.isEmpty(userName)) {
            length = userName.length();
        }
        if (m.getFansInfo() != null && !TextUtils.isEmpty(m.getFansInfo().getFans_name())) {
            medalLayout.setVisibility(View.VISIBLE);
            circleTxt.setText(m.getFansInfo().getFans_name());
            loveTxt.setText(m.getFansInfo().getCur_title() + "");

            if (length > 6) {
                String name = userName.substring(0, 6);
                nameTxt.setText(name + "...");
            }

            medalLayout.setOnClickListener(new MedalClickListener(mThis,
                    m.getFansInfo().getMedal_url()));
        } else {
            medalLayout.setVisibility(View.GONE);
            if (length > 8) {
                String name = userName.substring(0, 8);
                nameTxt.setText(name + "...");
            }

        }

        String timeString = CartoonHelper.formatChapterTime(m.getTime());
        timeTxt.setText(timeString);

        //设置评论内容
        commentTxt.insertGif(StringUtils.formatText(m.getContent()));
        // Tapping the comment text replies to the root comment, with the same login and phone
        // checks as the reply bar.
        commentTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!appContext.isUserLogged()) {
                    AppUtils.startActivity(TiaomanCommentDetailActivity.this, LoginUI.class);
                } else if (TextUtils.isEmpty(appContext.getMobile())) {
                    AppUtils.showBindPhone(TiaomanCommentDetailActivity.this);
                } else {
                    if (commentList == null || commentList.size() == 0) {
                        return;
                    }
                    replyTarget = commentList.get(0);
                    openCommentBox();
                }
            }
        });

        // A long press shows a single CopyPopup, created on first use, whose copy action copies
        // this comment's content. Returning true stops the press from also counting as a click.
        commentTxt.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (copyPopup == null) {
                    copyPopup = new CopyPopup(mThis);
                }
                if (copyPopup != null) {
                    copyPopup.showAtAnchor(v, mThis);
                    copyPopup.setCopyListener(new CopyPopup.CopyListener() {
                        @Override
                        public void copyClick() {
                            AppUtils.copyText(mThis, m.getContent());
                        }
                    });
                }
                return true;
            }
        });

        userLevel.setImageResource(m.getLevelRes());
        if (!StringUtils.isEmpty(m.getMedalImage())) {
        }

        // There are three cases, and each needs a signed-in user id above 0. The book author gets
        // the manage entry and no direct buttons, the poster gets delete only, and everyone else
        // gets report only.
        if (appContext.getUserId() > 0
                && m.getAuthorId() == appContext.getUserId()) {
            commentAdapter.setOwnerId(m.getAuthorId());
            authorReportLayout.setVisibility(View.VISIBLE);
            deleteComment.setVisibility(View.GONE);
            reportComment.setVisibility(View.GONE);
            authorId = m.getAuthorId();

            authorReportLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // One manage dialog is created and reused. The comment and listener are set
                    // again on each tap so the dialog acts on the current root comment.
                    if (commentManageDialog == null) {
                        commentManageDialog = new CommentManageDialog(TiaomanCommentDetailActivity.this);
                    }
                    commentManageDialog.setComment(m);
                    commentManageDialog.setActionListener(new CommentManageDialog.CommentActionListener() {

                        @Override
                        public void onActionSelected(int action) {
                            // Action 0 reports the comment; any other action deletes it.
                            if (action == 0) {
                                reportComment();
                            } else {
                                deleteComment();
                            }
                        }
                    });
                    commentManageDialog.show();
                }
            });

        } else {
            authorReportLayout.setVisibility(View.GONE);

            if (appContext.getUserId() > 0
                    && m.getUserId() == appContext.getUserId()) {


                deleteComment.setVisibility(View.VISIBLE);
                reportComment.setVisibility(View.GONE);
            } else {
                deleteComment.setVisibility(View.GONE);
                reportComment.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    private void deleteComment() {

        // Checks the root comment's permission object and the login, then asks for confirmation.
        // On success it returns RESULT_OK with the deleted id under DEL_ID and closes at once, so
        // finishWithResult's count result is not sent.
        final Comment m = commentList.get(0);
        if (m.getPermission().check(mThis)) {
            final AppContext userContext = AppUtils.getAppContext(mThis);
            if (userContext.isUserLogged()) {
                deleteDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

                    @Override
                    public void dismiss(PromptDialog dialog) {
                    }

                    @Override
                    public void createDialog(PromptDialog dialog) {
                    }

                    @Override
                    public void confirm(PromptDialog dialog) {

                        // The task is given mode 0 before start. Its callback receives the deleted
                        // id and passes it on unchanged.
                        CommentDeleteTask deleteTask = new CommentDeleteTask(mThis,
                                userContext.getUserId(),
                                m.getCommentId(), new CommentDeleteTask.Callback() {

                            @Override
                            public void success(int selCommentId, int deletedId, boolean show) {
                                Intent intent = new Intent();
                                intent.putExtra(DEL_ID, deletedId);
                                setResult(RESULT_OK, intent);
                                finish();
                            }

                        });
                        deleteTask.setMode(0);
                        deleteTask.start();


                    }

                    @Override
                    public void cancel(PromptDialog dialog) {
                    }
                });
                deleteDialog.show();
            }
        }
    }

    private void reportComment() {

        // After the login check, the reason dialog is created once and reset to no selection (-1)
        // on later opens. Choosing a reason sends a report for commentId, with the chosen index in
        // reportReasons as the report type.
        if (AppUtils.checkLogin(mThis)) {
            if (reportDialog == null) {
                reportDialog = new PromptSelectTextDialog(mThis, -1, reportReasons,
                        new PromptSelectTextDialog.OnPromptSelectDialogListener() {

                            @Override
                            public void back() {
                            }


                            @Override
                            public void autoChangeSelected(int selected) {
                                int type = selected;
                                AppContext userContext = AppUtils.getAppContext(mThis);
                                ReportCommentTask reportTask = new ReportCommentTask(
                                        mThis, userContext.getUserId(),
                                        commentId, type);
                                reportTask.setMode(0);
                                reportTask.start2();
                            }
                        });
                reportDialog.setTitleTxt(R.string.report_title);
            } else {
                reportDialog.refreshChoose(-1);
            }

            reportDialog.show();
        }
    }

    private void loadCommentData() {

        // With no network, this hides the list, shows the retry tip and dismisses the loading
        // dialog without sending a request. Otherwise it requests the root comment by commentId
        // for the current user id.
        if (!appContext.isNetworkConnected()) {
            refreshListView.setVisibility(View.GONE);
            tip_layout.setVisibility(View.VISIBLE);
            tip_img.setImageResource(R.drawable.fail_img);
            tip_txt.setText("请点击图片重新进行加载");
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            AppUtils.showMessage(this, "网络连接失败，请检查网络设置", 2000);
        } else {
            int userid = AppUtils.getAppContext(this).getUserId();
            HttpRequest2 hr = new HttpRequest2(this, null,
                    new HttpRequest2.SuccessCallback() {


                        @Override
                        public void onSuccess(Object result) {
                            // Shows the list and rebuilds thumb from the root comment's thumbnail,
                            // adding the cdn prefix to relative paths. It then binds the header
                            // and loads the first reply page from startIndex.
                            refreshListView.setVisibility(View.VISIBLE);
                            tip_layout.setVisibility(View.GONE);
                            if (commentList.size() > 0 && !TextUtils.isEmpty(commentList.get(0).getChapterThumb())) {
                                thumb = commentList.get(0).getChapterThumb();
                                if (!thumb.contains("http") || !thumb.startsWith("http")) {
                                    thumb = cdn + commentList.get(0).getChapterThumb();
                                }
                            }

                            bindCommentData();
                            loadMoreComments();
                        }

                    });
            hr.setOnDataListener(new HttpRequest2.OnDataListener() {

                @Override
                public void onData(String info) {
                    try {
                        // Parses the raw response: it takes cdn when present, then clears
                        // commentList and refills it. The success callback relies on this list;
                        // JSON errors are only printed.
                        JSONObject object = new JSONObject(info);
                        if(object.has("cdn")){
                            cdn = object.getString("cdn");
                        }
                        commentList.clear();

                        Comment.parseList(commentList,object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    Log.d("================", info);
                }
            });

            hr.setErrorCallback(new HttpRequest2.ErrorCallback() {

                @Override
                public void onError(HttpResponse response) {
                    // A failed request shows the same retry tip as the offline branch; the finish
                    // listener closes the loading dialog.
                    tip_layout.setVisibility(View.VISIBLE);
                    refreshListView.setVisibility(View.GONE);
                    tip_img.setImageResource(R.drawable.fail_img);
                    tip_txt.setText("请点击图片重新进行加载");
                }
            });

            hr.setOnFinishListener(new HttpRequest2.OnFinishListener() {

                @Override
                public void onFinish() {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            });


            hr.setUrl(ApiUrls.COMMENT_DETAIL);
            hr.addParam("userid", userid);
            hr.addParam("commentid", commentId);


            hr.start();
        }
    }

    /**
     * Requests one reply page for commentId from startIndex with type 1. The success callback is
     * empty because the data listener does the work, and the finish listener always ends the
     * pull-up spinner.
     */
    private void loadMoreComments() {
        int userid = AppUtils.getAppContext(this).getUserId();
        HttpRequest2 hr = new HttpRequest2(this, null,
                new HttpRequest2.SuccessCallback() {


                    @Override
                    public void onSuccess(Object result) {
                    }

                });

        hr.setOnDataListener(new HttpRequest2.OnDataListener() {

            @Override
            public void onData(String info) {
                try {
                    JSONObject object = new JSONObject(info);
                    // Example: a response with end 20 moves startIndex to 20, so the next page
                    // asks for start=20. An end of 0 counts as no more replies, and nothing is
                    // added.
                    if(object.has("end")){
                        endIndex = object.getInt("end");
                    }
                    if (endIndex != 0) {
                        startIndex = endIndex;
                        tempList.clear();
                        Comment.parseList(tempList,object);
                        // 已加载过的回复不再重复添加
                        boolean hasObj = false;
                        // If even one reply id in the new page already appears in replyList, the
                        // whole page is dropped; otherwise it is appended. This stops repeats when
                        // startIndex has been reset to 0 and an early page is fetched again.
                        if (!tempList.isEmpty()) {
                            for (int i = 0; i < replyList.size(); i++) {
                                for (int j = 0; j < tempList.size(); j++) {
                                    if (tempList
                                            .get(j).getReplyId() == replyList
                                            .get(i).getReplyId()) {
                                        hasObj = true;
                                        break;
                                    }
                                }
                                if (hasObj) {
                                    break;
                                }
                            }
                        }
                        if (!hasObj) {
                            replyList.addAll(tempList);
                            commentAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        hr.setOnFinishListener(new HttpRequest2.OnFinishListener() {

            @Override
            public void onFinish() {
                refreshListView.onPullUpRefreshComplete();
            }
        });

        hr.setUrl(ApiUrls.COMMENT_REPLY_LIST);
        hr.addParam("userid", userid);
        hr.addParam("start", startIndex);
        hr.addParam("type", 1);
        hr.addParam("id", commentId);

        hr.start();
    }


    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles result code 10 from CommentBox whatever the request code. Sharing is posted with
        // a 1000 ms delay, while the new reply is merged at once below.
        if (resultCode == 10) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String content = data.getStringExtra("content");
                    qqShare = data.getBooleanExtra("qqshare", false);
                    wxShare = data.getBooleanExtra("wxshare", false);
                    wbShare = data.getBooleanExtra("wbshare", false);
                    // Only one platform starts here, checked in the order type 4, 2, 0;
                    // shareComment's callbacks chain on to the other chosen platforms.
                    if (qqShare) {
                        // 4-分享到QQ空间
                        shareComment(content, 4);
                    } else if (wxShare) {
                        shareComment(content, 2);
                    } else if (wbShare) {
                        shareComment(content, 0);
                    }
                    if (wxShare || qqShare || wbShare) {
                        //条漫书——评论——分享
                        MobclickAgent.onEvent(TiaomanCommentDetailActivity.this, "event_discuss_share_num");
                        EventTracker.onEvent(TiaomanCommentDetailActivity.this, "event_discuss_share_num", 0, null);
                    }

                }
            },1000);

            // Reset so the next page request starts again at 0; the duplicate check in
            // loadMoreComments then drops any page that overlaps replies already shown.
            startIndex = 0;
            //Bean类接收结果。
            BookCommentInfoObj obj = (BookCommentInfoObj) data.getSerializableExtra("bookCommentinfo");
            //评论数加1。
            if (obj != null && obj.getBookCommentInfos() != null) {
                // New replies go to the top. The count is read back from the header text and
                // raised by one, so "5" becomes 6 however many items were added, and the new value
                // is copied into the root comment.
                replyList.addAll(0, obj.getBookCommentInfos());
                commentAdapter.notifyDataSetChanged();
                int count = Integer.parseInt(commentNumTxt.getText().toString());
                count = count + 1;
                commentNumTxt.setText(count + "");
                if (commentList.size() > 0) {
                    commentList.get(0).setReplyCount(Integer.parseInt(commentNumTxt.getText().toString()));
                }

                dataChanged = true;
            }
        }
    }


    private void finishWithResult() {
        // Closes with no result while nothing has loaded. Otherwise it sends RESULT_OK only if
        // dataChanged, using literal keys equal to ID, REPLY_COUNT, PRAISE_COUNT and IS_PRAISE.
        if (commentList.size() == 0) {
            finish();
            return;
        }
        if (dataChanged) {
            Intent data = new Intent();
            data.putExtra("id", commentList.get(0).getCommentId());
            data.putExtra("reply_count", commentList.get(0).getReplyCount());
            //点赞
            data.putExtra("praise_count", commentList.get(0).getPraiseCount());
            data.putExtra("is_praise", commentList.get(0).getIsPraise());
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through finishWithResult so the result is set before the default key
        // handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void animateHeader(boolean show) {
        // Returns early if the header is already in the requested state, if a slide is running, or
        // if the list fits on one screen.
        if (show == (header_layout.getVisibility() == View.VISIBLE)) {
            return;
        }


        if (isAnimating) {
            //动画中
            return;
        }

        //列表可滚动时头布局才弹出收回
        if (listScrollable) {
            TranslateAnimation animation;
            if (show) {
                // Type 1 is Animation.RELATIVE_TO_SELF. Showing moves from -1 to 0 of the header's
                // own height, and hiding moves from 0 to -1. The header becomes visible when
                // showing starts and gone only when hiding ends, so it stays visible throughout
                // each slide.
                animation = new TranslateAnimation(1, 0, 1, 0, 1, -1, 1, 0);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        header_layout.setVisibility(View.VISIBLE);
                        isAnimating = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        isAnimating = false;
                    }
                });
            } else {
                animation = new TranslateAnimation(1, 0, 1, 0, 1, 0, 1, -1);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        isAnimating = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        header_layout.setVisibility(View.GONE);
                        isAnimating = false;
                    }
                });
            }
            animation.setDuration(500);
            // fillAfter keeps the header at its end position once the 500 ms slide is over.
            animation.setFillAfter(true);
            header_layout.startAnimation(animation);
        }
    }

    /**
     * 评论点赞
     */
    private void praiseComment() {
        if (!AppUtils.getAppContext(this).isUserLogged()) {
            AppUtils.startActivity(this, LoginUI.class);
        } else {
            Comment m = commentList.get(0);
            // Toggles the praise: type 1 praises an unpraised comment and type 0 removes an
            // existing praise. The icon and the isPraise flag change only on success, and the
            // count comes from data.support in the response.
            final int type = (m.getIsPraise() == 0 ? 1 : 0);
            int userId = AppUtils.getAppContext(this).getUserId();
            if (!AppUtils.getAppContext(this).isNetworkConnected()) {
                AppUtils.showToast(this, "网络连接失败，请检查设置", 2000);
            } else {
                HttpRequest2 hr = new HttpRequest2(this, null,
                        new HttpRequest2.SuccessCallback() {

                            @Override
                            public void onSuccess(Object o) {
                                if (type == 1) {
                                    commentList.get(0).setIsPraise(1);
                                    praiseImg.setImageDrawable(getResources()
                                            .getDrawable(
                                                    R.mipmap.iv_circle_detail_item_praised));

                                } else {
                                    commentList.get(0).setIsPraise(0);
                                    praiseImg.setImageDrawable(getResources()
                                            .getDrawable(
                                                    R.mipmap.iv_circle_detail_item_praise));
                                }

                                String result = (String) o;
                                try {
                                    JSONObject object = new JSONObject(result);
                                    if (object.has("data")) {
                                        JSONObject data = object.getJSONObject("data");
                                        if (data.has("support")) {
                                            int supportNum = data.getInt("support");
                                            praiseNumTxt.setText(supportNum + "");
                                            commentList.get(0).setPraiseCount(supportNum);
                                            // dataChanged is set only when the response carries a
                                            // support count, so a toggle without one is not
                                            // reported back to the caller.
                                            dataChanged = true;
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        });
                hr.setErrorCallback(new HttpRequest2.ErrorCallback() {

                    @Override
                    public void onError(HttpResponse response) {
                    }
                });
                hr.setUrl(ApiUrls.COMMENT_PRAISE);
                hr.addParam("userid", userId);
                hr.addParam("commentid", m.getCommentId());
                hr.addParam("type", type);
                // Sent as a POST, unlike the detail, reply-list and chapter-list requests in this
                // class.
                hr.setPostRequest(true);

                hr.start();
            }

        }
    }

    public void shareComment(final String content, final int type) {
        // Types 0, 2 and 4 each show their own progress tip. The content and type go to
        // ShareContentFactory together with the current thumb, book name and ids.
        if (type == 0) {            //分享到微博
            AppUtils.showLoadingTip(this, "正在分享到微博...");
        } else if (type == 2) {      //分享到微信
            AppUtils.showLoadingTip(this, "正在分享到微信...");
        } else if (type == 4) {     //分享到QQ空间
            AppUtils.showLoadingTip(this, "正在分享到QQ空间...");
        }
        ShareContent shareContent = ShareContentFactory.createShareContent(this,
                thumb, bookName, "" + chapterId, "" + bookId,
                content, type);

        ShareContentFactory.share(new ShareAction(this), type,
                new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {

                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        AppUtils.showResultTip(TiaomanCommentDetailActivity.this, "分享成功");

                        // The callbacks chain the chosen platforms. After QZONE comes
                        // WEIXIN_CIRCLE if it was chosen, otherwise SINA; after WEIXIN_CIRCLE
                        // comes SINA. The chain goes on after success, error or cancel alike, and
                        // ends at SINA.
                        if (share_media.name().equals("WEIXIN_CIRCLE")) {
                            //分享到微信成功
                            //继续分享到微博
                            if (wbShare) {
                                shareComment(content, 0);
                            }
                            //条漫书——评论——分享成功————类型 微信
                            MobclickAgent.onEvent(TiaomanCommentDetailActivity.this,
                                    "event_discuss_share_success_circleoffriends_num");
                            // The WEIXIN_CIRCLE event counts every success on this platform. The
                            // overall success event below is logged here only when neither QZONE
                            // nor SINA was also chosen.
                            EventTracker.onEvent(TiaomanCommentDetailActivity.this,
                                    "event_discuss_share_success_circleoffriends_num", 0, null);
                            //分享到QQ和微博没有勾选的时候才统计
                            if (!qqShare && !wbShare) {
                                //条漫书——评论——分享成功
                                MobclickAgent.onEvent(TiaomanCommentDetailActivity.this,
                                        "event_discuss_share_success_num");
                                EventTracker.onEvent(TiaomanCommentDetailActivity.this,
                                        "event_discuss_share_success_num", 0, null);
                            }
                        } else if (share_media.name().equals("QZONE")) {
                            //分享到QQ 成功
                            //继续分享到微信或者微博
                            if (wxShare) {
                                //微信
                                shareComment(content, 2);
                            } else if (wbShare) {
                                shareComment(content, 0);
                            }
                            //条漫书——评论——分享成功————类型 QQ
                            MobclickAgent.onEvent(TiaomanCommentDetailActivity.this,
                                    "event_discuss_share_success_qzone_num");
                            // The QZONE event counts every success on this platform; the overall
                            // event is logged here only when SINA was not chosen.
                            EventTracker.onEvent(TiaomanCommentDetailActivity.this,
                                    "event_discuss_share_success_qzone_num", 0, null);
                            //分享到微博没有勾选的时候才统计
                            if (!wbShare) {
                                //条漫书——评论——分享成功
                                MobclickAgent.onEvent(TiaomanCommentDetailActivity.this,
                                        "event_discuss_share_success_num");
                                EventTracker.onEvent(TiaomanCommentDetailActivity.this,
                                        "event_discuss_share_success_num", 0, null);
                            }
                        } else if (share_media.name().equals("SINA")) {
                            //分享到微博成功
                            //条漫书——评论——分享成功————类型 微博
                            MobclickAgent.onEvent(TiaomanCommentDetailActivity.this,
                                    "event_discuss_share_success_weibo_num");
                            // SINA is always the end of the chain, so its success always logs both
                            // its own event and the overall one.
                            EventTracker.onEvent(TiaomanCommentDetailActivity.this,
                                    "event_discuss_share_success_weibo_num", 0, null);
                            //条漫书——评论——分享成功
                            MobclickAgent.onEvent(TiaomanCommentDetailActivity.this,
                                    "event_discuss_share_success_num");
                            EventTracker.onEvent(TiaomanCommentDetailActivity.this,
                                    "event_discuss_share_success_num", 0, null);
                        }
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        AppUtils.showResultTip(TiaomanCommentDetailActivity.this, "分享失败");
                        // Failures log no events, but the chain still moves on to the next chosen
                        // platform, the same as on success.
                        if (share_media.name().equals("WEIXIN_CIRCLE")) {
                            //分享到微信失败
                            //继续分享到微博
                            if (wbShare) {
                                shareComment(content, 0);
                            }
                        } else if (share_media.name().equals("QZONE")) {
                            //分享到QQ 失败
                            //继续分享到微信或者微博
                            if (wxShare) {
                                //微信
                                shareComment(content, 2);
                            } else if (wbShare) {
                                shareComment(content, 0);
                            }
                        } else if (share_media.name().equals("SINA")) {
                            //分享到微博失败
                        }
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        AppUtils.showResultTip(TiaomanCommentDetailActivity.this, "取消分享");
                        // Cancelling also moves on to the next chosen platform, so one cancelled
                        // share does not stop the others.
                        if (share_media.name().equals("WEIXIN_CIRCLE")) {
                            //取消分享到微信
                            //继续分享到微博
                            if (wbShare) {
                                shareComment(content, 0);
                            }
                        } else if (share_media.name().equals("QZONE")) {
                            //取消分享到QQ
                            //继续分享到微信或者微博
                            if (wxShare) {
                                //微信
                                shareComment(content, 2);
                            } else if (wbShare) {
                                shareComment(content, 0);
                            }

                        } else if (share_media.name().equals("SINA")) {
                            //取消分享到微博 不处理
                        }
                    }
                }, shareContent);
    }

    /**
     * Dismisses the dialog if it is showing and ignores any exception from that, then cancels it.
     * A null dialog is skipped.
     */
    private void dismissDialog(Dialog mDialog) {

        if (mDialog != null) {
            try {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            } catch (Exception e) {

            }
            mDialog.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the two purchase dialogs and stops every GifTextView: the header's and each one
        // the adapter tracked. The adapter's list is then cleared and set to null.
        super.onDestroy();

        dismissDialog(buyChapterDialog);
        dismissDialog(payReadDialog);
        if (commentTxt != null) {
            commentTxt.destroy();
        }

        if (commentAdapter != null && commentAdapter.gifTexts != null) {
            for (GifTextView gipText : commentAdapter.gifTexts) {
                if (gipText != null) {
                    gipText.destroy();
                }
            }
            commentAdapter.gifTexts.clear();
            commentAdapter.gifTexts = null;
        }

    }


    /**
     * Fetches the book's chapter list and keeps the first chapter's id and name, plus the cdn, for
     * the chapter card.
     */
    protected void loadChapterInfo() {

        int userId = appContext.getUserId();
        HttpRequest2 hr = new HttpRequest2(this, CartoonChapterObj.class,
                new HttpRequest2.SuccessCallback() {

                    @Override
                    public void onSuccess(Object o) {
                        CartoonChapterObj result = (CartoonChapterObj) o;
                        if (result != null) {
                            cdn = result.getCdn();
                            ArrayList<CartoonBookChapterInfo> chapterInfos = result.getData();

                            // Reads index 0 of the returned data as the first chapter.
                            firstChapterId = chapterInfos.get(0).getCid();
                            firstChapterName = chapterInfos.get(0).getName();
                        }
                    }

                });
        hr.setOnDataListener(new HttpRequest2.OnDataListener() {

            @Override
            public void onData(String listJson) {
            }
        });
        hr.setOnFinishListener(new HttpRequest2.OnFinishListener() {

            @Override
            public void onFinish() {

            }
        });
        hr.setUrl(ApiUrls.CHAPTER_LIST);
        hr.addParam("id", bookId);
        hr.addParam("userid", userId);
        hr.addParam("view_type", 1);
        hr.addParam("ui", mPageName);
        hr.addParam("ui_id", 0);

        // The sign is computed from a map holding the same five parameters as the request, so the
        // two must change together. QuickAsy.getSign receives the map and a fixed key string.
        HashMap<String, Object> signMap = new HashMap<String, Object>();
        signMap.put("id", bookId);
        signMap.put("userid", userId);
        signMap.put("view_type", 1);
        signMap.put("ui", mPageName);
        signMap.put("ui_id", 0);
        String sign = QuickAsy.getSign(signMap, "get_chapter_list240");

        hr.addParam("sign", sign);
        hr.start();

    }


}
