/*
 * Shows one comment in full with its replies under a chapter row, and lets the user reply, praise,
 * delete or report it, or open the chapter through a paid-unlock flow. onCreate reads the extras
 * and builds two list headers and their listeners. loadCommentDetail then fetches the head comment
 * into topComments, binds it, and starts paging replies through loadMoreComments into the comments
 * list the adapter shows. Tapping the chapter image runs fetchChapter; a locked answer stores the
 * pop data and currentChapter, and showPaymentOption picks the unlock dialog, an automatic
 * two-request purchase or the recharge dialog. Reply and praise changes set dataChanged, and
 * finishWithResult hands the head comment's counts back.
 */
package cn.qualelor.cartoon.tiaoman;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CommentAdapter2;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.ChangeGoodsBean;
import cn.qualelor.cartoon.bean.ConfirmBuyChapterBean;
import cn.qualelor.cartoon.bean.LockChapterBean;
import cn.qualelor.cartoon.bean.PayBean;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.dialog.BuyChapterDialog;
import cn.qualelor.cartoon.dialog.PayReadDialog;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.request.CommentDeleteTask;
import cn.qualelor.cartoon.request.ReportCommentTask;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.BookCommentInfoObj;
import cn.qualelor.cartoon.qcbean.PayIdent;
import cn.qualelor.cartoon.qcbean.Payinfo;
import cn.qualelor.cartoon.qcbean.SecrtInfo;
import cn.qualelor.cartoon.ui.BaseActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.pay.PayPlatformActivity;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util.CryptoUtils;
import cn.qualelor.cartoon.util.SignUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.umeng.socialize.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:条漫详情评论二级界面
 *
 */
public class StripCommentDetailActivity extends BaseActivity {

    /**
     * Id of the head comment, read from the "commentid" extra and left at -1 when that extra is
     * missing. It is sent as commentid in the detail request, as id in the reply list request, and
     * with every report.
     */
    private int commentId = -1;

    /** 列表展示的评论段的开始 */
    private int commentStart = 0;
    /** 列表展示的评论段的结束 */
    private int commentEnd = -1;

    /**
     * Prefix joined to relative thumbnail paths. It starts from the "cdn" extra and is replaced by
     * the "cdn" field of the comment detail response when that field is present.
     */
    private String cdnUrl = "";

    private AppContext appContext;

    private ListView commentListView;
    /** 操作的评论 */
    private Comment selectedComment;

    private View commentLayout;

    private SimpleDraweeView headAvatar;
    private TextView nameTxt;
    private TextView timeTxt;
    private GifTextView contentTxt;
    private TextView replyNumTxt;

    private View editLayout;
    private View deleteLayout;
    private View reportLayout;

    private TextView stickyTxt;
    private TextView chiefTxt;
    private ImageView userLevelImg;

    private ImageView praiseImg;
    private TextView praiseNumTxt;
    /**
     * True while a header slide runs, so animateHeader ignores calls until onAnimationEnd clears
     * it.
     */
    private Boolean isHeaderAnimating = false;
    private RelativeLayout praiseLayout;

    /**
     * Set when the head comment's reply count or praise count changes on this screen;
     * finishWithResult returns a result only when it is true.
     */
    private boolean dataChanged = false;

    public static final String EXTRA_ID = "id";
    public static final String EXTRA_REPLY_COUNT = "reply_count";
    public static final String EXTRA_DEL_ID = "del_id";
    public static final String EXTRA_PRAISE_COUNT = "praise_count";
    public static final String EXTRA_IS_PRAISE = "is_praise";

    /**
     * Static, so one value is shared by every instance of this activity. It is true only while the
     * list holds more items than are visible, and animateHeader refuses to move the header
     * otherwise.
     */
    private static boolean canToggleHeader = false;

    /**
     * 删除评论对话框
     */
    private PromptDialog confirmDialog;
    /**
     * 举报对话框
     */
    private PromptSelectTextDialog reportDialog;
    /**
     * 举报原因
     */
    private String[] reportReasons;

    /**
     * 加载评论进度动画
     */
    private LoadingDialog loadingDialog;

    /**
     * Replies shown below the head comment. This same list object is handed to commentAdapter, so
     * each change to it here is followed by notifyDataSetChanged.
     */
    private List<Comment> comments = new ArrayList<Comment>();
    /** 头部的评论 */
    private List<Comment> topComments = new ArrayList<Comment>();
    /**
     * Scratch buffer for one page of the reply list response; it is cleared and refilled on each
     * response before being appended to comments.
     */
    private List<Comment> newComments = new ArrayList<Comment>();

    /**
     * Book and chapter data from the starting intent. chapterDisplayName may later be replaced by
     * the name in the detail response, and all of them feed the chapter record built when the
     * chapter image is tapped.
     */
    private String bookName;
    private int bookId;
    private int chapterId;
    private String chapterName;
    private String chapterDisplayName;
    private int chapterCommentNum;
    private String chapterThumb;

    private SimpleDraweeView chapterImg;
    private TextView chapterNameTxt;
    private TextView chapterCommentNumTxt;

    /**
     * Built in setupCommentListeners over the comments list and in detail mode; its delete
     * callback keeps the header's reply count in step.
     */
    private CommentAdapter2 commentAdapter;


    @Bind(R.id.back_layout)
    RelativeLayout back_layout;
    @Bind(R.id.title_txt)
    TextView title_txt;
    @Bind(R.id.refreshListView)
    PullToRefreshListView refreshListView;

    @Bind(R.id.comment_btn_txt)
    TextView comment_btn_txt;
    @Bind(R.id.send_comment_layout)
    RelativeLayout send_comment_layout;
    @Bind(R.id.header_layout)
    RelativeLayout header_layout;


    @Bind(R.id.tip_layout)
    RelativeLayout tip_layout;
    @Bind(R.id.tip_txt)
    TextView tip_txt;
    @Bind(R.id.tip_img)
    ImageView tip_img;


    /**
     * Created lazily by fetchChapter or showPayDialog and then reused. autoBuyChapter and
     * confirmBuyChapter pass it along without creating it, and they are reached through
     * showPaymentOption after fetchChapter has run.
     */
    RequestQueue networkClient;
    /**
     * Balance and chapter price copied from the pop data of a locked chapter. showPaymentOption
     * compares them, and a recharge result replaces coin.
     */
    int coin;
    int price;
    CartoonBookChapterInfo currentChapter;
    /**
     * Pop data, discount and currentChapter are all set together when fetchChapter finds a locked
     * chapter; the dialogs and purchase requests read them from there.
     */
    PayDialogBean payPopData;
    double discount;
    PayReadDialog unlockDialog;
    BuyChapterDialog payDialog;
    /**
     * Reused holder for the single chapter being bought. Every purchase path clears it and adds
     * currentChapter before handing it on.
     */
    ArrayList<CartoonBookChapterInfo> chapterList = new ArrayList<>();
    /**
     * Filled in confirmBuyChapter with the cid of each entry in chapterList; it is kept between
     * calls and cleared before each refill.
     */
    ArrayList<Integer> commentIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strip_comment_detail);
        // Must run right after setContentView so the @Bind fields are set before any code below
        // uses them.
        ButterKnife.bind(this);
        appContext = AppUtils.getAppContext(this);
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        Intent intent = getIntent();
        // Missing extras fall back to -1 for the comment id and 0 for the book id, chapter id and
        // comment count; the string extras may be null.
        commentId = intent.getIntExtra("commentid", -1);
        bookId = intent.getIntExtra("bookid", 0);
        bookName = getIntent().getStringExtra("bookname");
        chapterId = intent.getIntExtra("chapterid", 0);
        chapterName = getIntent().getStringExtra("chapter_name");
        chapterDisplayName = getIntent().getStringExtra("name");
        chapterCommentNum = getIntent().getIntExtra("chapter_comment_num", 0);
        chapterThumb = getIntent().getStringExtra("thumb");
        cdnUrl = getIntent().getStringExtra("cdn");

        back_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        title_txt.setText("评论详情");
        comment_btn_txt.setText("回复评论");

        confirmDialog = new PromptDialog(this, true);
        confirmDialog.setCancelText(R.string.no);
        confirmDialog.setConfirmText(R.string.yes);
        confirmDialog.setPromptText(R.string.del_comment_confirm);
        reportReasons = getResources().getStringArray(R.array.report_comment);

        // Must run before setupCommentListeners, because it assigns commentListView, which
        // setupCommentListeners then configures.
        initHeaderViews();

        setupCommentListeners();

        // The dialog is closed by the finish listener of the detail request, or by the offline
        // branch of loadCommentDetail.
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        loadCommentDetail();
    }

    /**
     * 设置评论输入框点击事件
     */
    private void setupCommentListeners() {
        // Replying from the bottom bar always answers the head comment. Logged-out users are sent
        // to login, and the tap does nothing until the detail response has filled topComments.
        send_comment_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!appContext.isUserLogged()) {
                    AppUtils.showActivity(StripCommentDetailActivity.this, LoginUI.class);
                    return;
                }
                if (topComments == null || topComments.size() == 0) {
                    return;
                }

                selectedComment = topComments.get(0);
                openCommentBox();
            }
        });
        // When the adapter reports a deleted reply, the head comment's reply count drops by one
        // but never below zero: 5 becomes 4, 1 becomes 0, and 0 gives -1, which is clamped back to
        // 0. dataChanged is set so the caller learns of it.
        commentAdapter = new CommentAdapter2(this, comments,0, new CommentAdapter2.OnDeleteListener() {

            @Override
            public void onDelete(int index, int subIndex) {
                int replyNum = topComments.get(0).getReplyCount() - 1;
                if (replyNum < 1) {
                    replyNum = 0;
                }
                dataChanged = true;
                topComments.get(0).setReplyCount(replyNum);
                replyNumTxt.setText("" + topComments.get(0).getReplyCount());
            }
        });
        commentAdapter.setDetailMode(true);
        commentListView.setSelector(R.drawable.sel_background);
        // initHeaderViews cleared the divider earlier; this divider is set afterwards, so it is
        // the one the list ends up with.
        commentListView.setDivider(getResources().getDrawable(R.drawable.under_line));
        commentListView.setAdapter(commentAdapter);

        commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!appContext.isUserLogged()) {
                    AppUtils.showActivity(StripCommentDetailActivity.this, LoginUI.class);
                    return;
                }
                // the list has two header views before the replies
                selectedComment = (Comment) commentAdapter.getItem(position - 2);
                openCommentBox();
            }
        });

        tip_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry works only in the failed state. The text check matches the message
                // loadCommentDetail sets when offline or on failure, so taps while the tip shows
                // anything else do nothing.
                if (tip_txt.getText().equals("请点击图片重新进行加载")) {
                    tip_layout.setVisibility(View.GONE);
                    if (loadingDialog != null) {
                        loadingDialog.show();
                    }
                    loadCommentDetail();
                }
            }
        });
    }

    /**
     * 初始化头部视图
     */
    private void initHeaderViews() {
        // The pull-to-refresh view reports whether its bars should show, and that answer drives
        // the top header slide, filtered by animateHeader's guards.
        refreshListView.setmShowHiddenBottomBarListerner(new PullToRefreshListView.OnShowHiddenBottomBarListerner() {
            @Override
            public void onShowHidden(Boolean isShow) {
                animateHeader(isShow);
            }
        });
        commentListView = refreshListView.getRefreshableView();
        commentListView.setVerticalScrollBarEnabled(false);

        // init chapter
        View chapterHeader = LayoutInflater.from(this).inflate(R.layout.chapter_des_header_item, null);
        chapterImg = (SimpleDraweeView)findViewById(R.id.chapter_img);
        chapterNameTxt = (TextView) findViewById(R.id.chapter_name);
        chapterCommentNumTxt = (TextView) findViewById(R.id.chapter_comment_num);
        chapterCommentNumTxt.setVisibility(View.GONE);


        GenericDraweeHierarchy hierarchy = chapterImg.getHierarchy();
        hierarchy.setPlaceholderImage(getResources().getDrawable(R.drawable.icon_cover_home01));
        hierarchy.setFailureImage(getResources().getDrawable(R.drawable.icon_cover_home01));
        // A 5 dp corner radius in pixels, e.g. 10 px at density 2.0.
        RoundingParams params = RoundingParams.fromCornersRadius(dpToPx(this, 5));
        hierarchy.setRoundingParams(params);

        // Only a non-empty thumb path is loaded; otherwise the placeholder set above stays.
        if (!StringUtils.isEmpty(chapterThumb)) {
            Uri uri = Uri.parse(cdnUrl + chapterThumb);
            chapterImg.setImageURI(uri);
        }
        chapterImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a minimal chapter record from the extras, using the name bindHeadComment
                // may have refreshed, then asks the server whether the chapter can be read or is
                // locked.
                CartoonBookChapterInfo cartoonBookChapterInfo = new CartoonBookChapterInfo();
                cartoonBookChapterInfo.setBid(bookId);
                cartoonBookChapterInfo.setCid(chapterId);
                cartoonBookChapterInfo.setThumb(chapterThumb);
                cartoonBookChapterInfo.setName(chapterDisplayName);
                fetchChapter(cartoonBookChapterInfo);
            }
        });
        chapterNameTxt.setText(chapterName);
        chapterCommentNumTxt.setText(chapterCommentNum + "条评论");
        // Passing false as isSelectable keeps this header out of item clicks; the same holds for
        // the head comment header below.
        commentListView.addHeaderView(chapterHeader, null, false);

        // init comment layout
        View headerView = LayoutInflater.from(this).inflate(R.layout.strip_man_book_comment_item, null);
        LinearLayout headerLayout = (LinearLayout)headerView.findViewById(R.id.layout);
        headerLayout.setBackgroundColor(getResources().getColor(R.color.white));


        commentLayout = headerView.findViewById(R.id.comment_layout);
        headAvatar = (SimpleDraweeView) headerView.findViewById(R.id.head_comment_img);
        nameTxt = (TextView) headerView.findViewById(R.id.name_comment_txt);
        timeTxt = (TextView) headerView.findViewById(R.id.time_comment_txt);
        contentTxt = (GifTextView) headerView.findViewById(R.id.comment_txt);
        replyNumTxt = (TextView) headerView.findViewById(R.id.comment_num_txt);

        editLayout = headerView.findViewById(R.id.edit_layout);
        deleteLayout = headerView.findViewById(R.id.delete_comment);
        reportLayout = headerView.findViewById(R.id.report_comment);

        stickyTxt = (TextView) headerView.findViewById(R.id.sticky_txt);

        chiefTxt = (TextView) headerView.findViewById(R.id.chief_txt);

        userLevelImg = (ImageView) headerView.findViewById(R.id.user_level);

        praiseImg = (ImageView) headerView.findViewById(R.id.praise_pic);
        praiseNumTxt = (TextView) headerView.findViewById(R.id.praise_num_txt);
        praiseLayout = (RelativeLayout) headerView.findViewById(R.id.praise_layout);


        commentListView.addHeaderView(headerView, null, false);

        commentListView.setDivider(null);
        // Only pulling up is active, and it loads the next page of replies; the pull-down callback
        // is left empty.
        refreshListView.setScrollLoadEnabled(true);
        refreshListView.setPullRefreshEnabled(false);
        refreshListView.setPullLoadEnabled(true);
        refreshListView.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
                loadMoreComments();
            }
        });
        // Recomputed on every scroll callback: 10 visible items out of 25 in total sets the flag,
        // and 12 out of 12 clears it.
        refreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (visibleItemCount < totalItemCount) {//只有当存在滚动的时候进行隐藏布局的步骤
                    canToggleHeader = true;
                } else {
                    canToggleHeader = false;
                }
            }
        });
        // Tapping the head comment itself also opens the reply box for it, with the same login and
        // loaded-data checks as the bottom bar.
        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!appContext.isUserLogged()) {
                    AppUtils.showActivity(StripCommentDetailActivity.this, LoginUI.class);
                    return;
                }
                if (topComments == null || topComments.size() == 0) {
                    return;
                }
                selectedComment = topComments.get(0);
                openCommentBox();
            }
        });

        // Opens the profile of the head comment's author, passing the author's user id as
        // targetid.
        headAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Comment comment = topComments.get(0);
                Intent intent = new Intent(StripCommentDetailActivity.this, PersonalNewHomeActivity.class);
                intent.putExtra("targetid", comment.getUserId());
                AppUtils.showActivityWithIntent(StripCommentDetailActivity.this, PersonalNewHomeActivity.class, intent);
            }
        });

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                deleteComment();
            }
        });

        reportLayout.setOnClickListener(new View.OnClickListener() {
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

    /**
     * currcommentid is the comment being answered. commentid is always the head comment. Request
     * code 11 pairs with the result code 10 (a sent reply) checked in onActivityResult.
     */
    private void openCommentBox() {
        if (selectedComment != null) {
            Intent intent = new Intent(this, CommentBox.class);
            intent.putExtra("currcommentid", selectedComment.getCommentId());
            intent.putExtra("commentid", topComments.get(0).getCommentId());
            intent.putExtra("targetname", selectedComment.getUserName());
            // The tip joins the author and the text with a colon, e.g. author "user" and text "hi"
            // give "user:hi".
            intent.putExtra("comment_tip", selectedComment.getUserName() + ":" + selectedComment.getContent());
            intent.putExtra("from", false);
            startActivityForResult(intent, 11);
            overridePendingTransition(R.anim.mine_push_bottom_in, R.anim.mine_push_bottom_out);
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 5 dp at density 1.5 gives 7.5 +
     * 0.5 = 8 px, and at density 2.0 gives 10.5, truncated to 10 px.
     */
    private int dpToPx(final Context context, final int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 绑定头部评论
     */
    private void bindHeadComment() {
        // Called from the detail request's load callback. Without a parsed head comment, the
        // header views keep whatever they held.
        if (topComments == null || topComments.size() == 0) {
            return;
        }
        Comment comment = topComments.get(0);

        if (!StringUtils.isEmpty(comment.getChapterThumb())) {
            Uri uri = Uri.parse(cdnUrl + comment.getChapterThumb());
            chapterImg.setImageURI(uri);
        }
        // A server chapter name also replaces chapterDisplayName, so a later tap on the chapter
        // image passes this name on. With no name, the row shows a fixed fallback label and
        // chapterDisplayName keeps its extra value.
        if(!StringUtils.isEmpty(comment.getChapterName())) {
            chapterNameTxt.setText(comment.getChapterName());
            chapterDisplayName = comment.getChapterName();
        }else {
            chapterNameTxt.setText("章节不限");
        }
        chapterCommentNumTxt.setText(chapterCommentNum + "条评论");
        praiseNumTxt.setText("" + comment.getPraiseCount());
        replyNumTxt.setText("" + comment.getReplyCount());
        if (comment.getIsPraise() == 1) {
            praiseImg.setImageDrawable(getResources().getDrawable(R.drawable.press_praise));
        } else {
            praiseImg.setImageDrawable(getResources().getDrawable(R.drawable.normal_praise));
        }
        if (!StringUtils.isEmpty(comment.getAvatarUrl())) {
            Uri uri = Uri.parse(comment.getAvatarUrl());
            headAvatar.setImageURI(uri);
        }
        nameTxt.setText(comment.getUserName());
        String time = CartoonHelper.formatTimestamp(comment.getTime());
        timeTxt.setText(time);
        contentTxt.setGifText("" + comment.getContent());
        userLevelImg.setImageResource(comment.getLevelIcon());
        if (!StringUtils.isEmpty(comment.getChiefTitle())) {
            chiefTxt.setVisibility(View.VISIBLE);
            chiefTxt.setText(comment.getChiefTitle());
        } else {
            chiefTxt.setVisibility(View.GONE);
        }
        // The comment's author sees the delete control and everyone else sees the report control,
        // never both.
        if (comment.getUserId() == AppUtils.getAppContext(this).getUserId()) {
            deleteLayout.setVisibility(View.VISIBLE);
            reportLayout.setVisibility(View.GONE);
        } else {
            deleteLayout.setVisibility(View.GONE);
            reportLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the user returns logged in while the buy or unlock dialog is still open, the dialog
        // is closed and the chapter is fetched again, so the balance and price come fresh from the
        // server.
        if (appContext.isUserLogged()) {
            if (payDialog != null && payDialog.isShowing()) {
                payDialog.dismiss();
                fetchChapter(currentChapter);
            } else if (unlockDialog != null && unlockDialog.isShowing()) {
                unlockDialog.dismiss();
                fetchChapter(currentChapter);
            }
        }
    }

    /**
     * Asks the chapter endpoint, with a signature built over the method name, for the images of
     * one chapter. A non-empty image list means it can be read, and the reader opens. An empty
     * list means it is locked, so the pop data supplies balance, price and discount, and
     * showPaymentOption decides what to offer.
     */
    private void fetchChapter(CartoonBookChapterInfo cartoonBookChapterInfo) {
        if (networkClient == null) {
            networkClient = new RequestQueue(this);
        }
        int userId = appContext.getUserId();
        HashMap<String, Object> params = new HashMap<>();
        params.put("userid", userId);
        params.put("cid", cartoonBookChapterInfo.getCid());
        params.put("ui", uiType);
        params.put("ui_id", 0);
        String sign = SignUtils
                .signWithMethod(params, "get_chapter_240");
        params.put("sign", sign);
        RequestBuilder builder = new RequestBuilder(this);
        builder.setParams(params);
        builder.setUrl(ApiUrls2.GET_CHAPTER);
        RequestCallback handler = new RequestCallback() {
            @Override
            public void onSuccess(Object responseObject, RequestError requestInfo) {
                String response;
                try {
                    // The data field of the reply holds the chapter object, which Gson maps onto
                    // LockChapterBean. A JSON error is only logged, so the tap then has no visible
                    // effect.
                    response = new JSONObject(responseObject.toString()).getString("data");
                    LockChapterBean lockChapterBean = new Gson().fromJson(response, new TypeToken<LockChapterBean>() {
                    }.getType());
                    ArrayList<BookImageInfo> bookImageInfoArrayList = lockChapterBean.getData();
                    // An is_reduce of 1 shows a success toast before the reader opens.
                    if (lockChapterBean.getIs_reduce() == 1) {
                        Toast.makeText(StripCommentDetailActivity.this, "解锁成功", Toast.LENGTH_SHORT).show();
                    }
                    if (bookImageInfoArrayList == null || bookImageInfoArrayList.size() == 0) {
                        payPopData = lockChapterBean.getPop_data();
                        coin = payPopData.getCoin();
                        price = payPopData.getPrice();
                        discount = payPopData.getDiscount();
                        // Stored here because every later step of the buy flow, including
                        // onResume's refetch, reads currentChapter.
                        currentChapter = cartoonBookChapterInfo;
                        showPaymentOption();
                    } else {
                        ChapterReadActivity.checkAndStart(bookId, cartoonBookChapterInfo.getCid(), 0, true, StripCommentDetailActivity.this, cartoonBookChapterInfo.getName(), cdnUrl+cartoonBookChapterInfo.getThumb(), null,true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpResponse header, RequestError info) {
                Log.e("error", header.getCode() + header.getMessage());
            }

            @Override
            public void onStart(RequestError info) {
            }

            @Override
            public void onError(HttpResponse arg0, RequestError arg1) {

            }

            @Override
            public void onFinish(boolean arg0, RequestError arg1) {

            }

            @Override
            protected HttpResponse parseResponse(String body, HttpResponse resp)
                    throws Exception {
                // The raw body is stored as the data of a new response with code 0, and onSuccess
                // parses the text of the object it receives as JSON.
                HttpResponse response = new HttpResponse();
                resp.setData(resp.getData());
                response.setData(body);
                response.setCode(0);
                return response;
            }
        };
        // 开始请求异步处理
        networkClient.add(builder, handler);
    }

    //展示支付方式
    private void showPaymentOption() {
        // The balance decides the branch: coin 50 against price 30 leads to the unlock dialog when
        // is_auto is 0 and to an automatic purchase otherwise, while coin 20 against price 30
        // leads to the recharge dialog.
        if (coin >= price) {
            if (payPopData.getIs_auto() == 0) {
                showUnlockDialog();
            } else {
                autoBuyChapter(payPopData.getIs_auto());
            }
        } else {
            showPayDialog();
        }
    }

    //展示解锁对话框
    private void showUnlockDialog() {
        // The dialog is built once and rebound with fresh data on every call. Its listener opens
        // the reader only when the first bought id equals currentChapter's cid.
        if (unlockDialog == null) {
            unlockDialog = new PayReadDialog(this, new PayReadDialog.BuyChapterListener() {
                @Override
                public void onBought(ArrayList<Integer> chapterIdList) {
                    if (chapterIdList.get(0) == currentChapter.getCid()) {
                        Toast.makeText(StripCommentDetailActivity.this, "解锁成功", Toast.LENGTH_SHORT).show();
                        ChapterReadActivity.checkAndStart(bookId, currentChapter.getCid(), 0, true, StripCommentDetailActivity.this, currentChapter.getName(), cdnUrl+currentChapter.getThumb(), null,true);
                    }
                }
            });
        }
        chapterList.clear();
        chapterList.add(currentChapter);
        unlockDialog.bindData(bookName, coin + "", discount, currentChapter.getName(), chapterList, payPopData);
        unlockDialog.show();
    }


    private void showPayDialog() {
        // When logged in, the dialog is not shown until the goods request returns: its
        // parseResponse fills the goods list and shows the dialog, and a null list leaves it
        // hidden. Logged-out users see it at once and are sent to login when they pick an amount.
        if (payDialog == null) {
            payDialog = new BuyChapterDialog(this, new BuyChapterDialog.OnCoinBuyListener() {
                @Override
                public void onBuy(String money, int position) {
                    if (appContext.isUserLogged()) {
                        payDialog.dismiss();
                        Intent intent = new Intent(StripCommentDetailActivity.this, PayPlatformActivity.class);
                        intent.putExtra("money", "" + money);
                        // Request code 100 is matched in onActivityResult, which reads the new
                        // balance and runs showPaymentOption again.
                        startActivityForResult(intent, 100);
                    } else {
                        StripCommentDetailActivity.this.startActivity(new Intent(StripCommentDetailActivity.this, LoginUI.class));
                    }
                }
            });
        }
        chapterList.clear();
        chapterList.add(currentChapter);
        payDialog.setData(bookName, coin + "", currentChapter.getName(), chapterList, payPopData, discount);
        if (appContext.isUserLogged()) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("userid", appContext.getUserId());
            params.put("ui", 0);
            params.put("ui_id", 0);
            if (networkClient == null) {
                networkClient = new RequestQueue(this);
            }
            RequestBuilder builder = new RequestBuilder(this);
            builder.setParams(params);
            builder.setUrl(ApiUrls2.CHANGE_GOODS);
            RequestCallback handler = new RequestCallback() {

                @Override
                public void onStart(RequestError info) {

                }

                @Override
                public void onFailure(HttpResponse header, RequestError info) {

                }

                @Override
                public void onSuccess(Object response, RequestError info) {

                }

                @Override
                public void onError(HttpResponse arg0, RequestError arg1) {

                }

                @Override
                public void onFinish(boolean arg0, RequestError arg1) {

                }

                @Override
                protected HttpResponse parseResponse(String arg0, HttpResponse arg1) throws Exception {
                    BaseBean<ChangeGoodsBean> changeGoodsBeanBaseBean = new Gson().fromJson(arg0, new TypeToken<BaseBean<ChangeGoodsBean>>() {
                    }.getType());
                    ArrayList<PayBean> data = changeGoodsBeanBaseBean.getData().getData();
                    if (data != null) {
                        payDialog.setGoodsList(data);
                        payDialog.show();
                    }
                    return null;
                }
            };
            networkClient.add(builder, handler);
        } else {
            payDialog.show();
        }
    }

    /**
     * Description:自动购买当前章节
     */
    private void autoBuyChapter(final int autoType) {
        // First of two requests for an automatic purchase. The user id is serialized to JSON,
        // encrypted and signed. The PAY_IDENT reply carries an encrypted pay ident, which is
        // decrypted with the same key and handed to confirmBuyChapter together with the auto flag.
        if (!appContext.isNetworkConnected()) {
            Toast.makeText(this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
            return;
        }
        chapterList.clear();
        chapterList.add(currentChapter);
        SecrtInfo secrtInfo = new SecrtInfo(appContext.getUserId());
        Gson gson = new Gson();
        String info = gson.toJson(secrtInfo);
        final CryptoUtils crypto = new CryptoUtils();
        String enSecrt = crypto.encrypt(info, "CHANGE_ME_KEY_16");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ident_type", 0);
        params.put("en_secrt",  enSecrt);
        params.put("userid", appContext.getUserId());
        params.put("ui", 0);
        params.put("ui_id", 0);
        String sign = SignUtils.sign(params);
        params.put("sign", sign);

        HttpRequest2 httpRequest2 = new HttpRequest2(networkClient, this, ApiUrls2.PAY_IDENT, 2, params, new TypeToken<BaseBean<Payinfo>>() {
        }.getType(), false, new HttpRequest2.HttpCallback() {
            @Override
            public void onStart(RequestError requestInfo) {

            }

            @Override
            public void onError(HttpResponse response) {

            }

            @Override
            public void onSuccess(Object object, String rawData, int requestCode, int hasNextPage, int nextPageNumber) {
                Payinfo payinfo = (Payinfo) object;
                String pay_ident = crypto.decrypt(payinfo.getPay_ident(), "CHANGE_ME_KEY_16");
                confirmBuyChapter(pay_ident, autoType);
            }

        });
        httpRequest2.setMethod(1);
        httpRequest2.start();

    }

    /**
     * Description:确认购买章节并阅读
     */
    private void confirmBuyChapter(String pay_ident, int autoLock) {
        // Second request. The pay ident is wrapped and encrypted again, and cid is the JSON array
        // of each chapter id in chapterList, e.g. a single chapter 305 gives "[305]". The request
        // is signed over the method name.
        PayIdent payIdent = new PayIdent(pay_ident);
        Gson gson = new Gson();
        String info = gson.toJson(payIdent);
        final String enSecrt = new CryptoUtils().encrypt(info, "CHANGE_ME_KEY_16");
        if (commentIds == null) {
            commentIds = new ArrayList<Integer>();
        } else {
            commentIds.clear();
        }
        for (int i = 0; i < chapterList.size(); i++) {
            commentIds.add(chapterList.get(i).getCid());
        }
        final String cId = gson.toJson(commentIds);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ident_type", 0);
        params.put("en_secrt", enSecrt);
        params.put("userid", appContext.getUserId());
        params.put("cid", cId);
        params.put("auto", autoLock);
        params.put("ui", 0);
        params.put("ui_id", 0);
        String sign = SignUtils.signWithMethod(params, "confirm_buy_chapter");
        params.put("sign", sign);

        HttpRequest2 httpRequest2 = new HttpRequest2(networkClient, this, ApiUrls2.CONFIRM_BUY_CHAPTER, 2, params, new TypeToken<BaseBean<ConfirmBuyChapterBean>>() {
        }.getType(), false, new HttpRequest2.HttpCallback() {
            @Override
            public void onStart(RequestError requestInfo) {

            }

            @Override
            public void onError(HttpResponse response) {
                android.util.Log.e("error", response.getCode() + response.getMessage());
            }

            @Override
            public void onSuccess(Object object, String rawData, int requestCode, int hasNextPage, int nextPageNumber) {
                // The reader opens for currentChapter; the cid in the reply is not used to choose
                // the chapter.
                ConfirmBuyChapterBean cBean = (ConfirmBuyChapterBean) object;
                cBean.getCid();
                ChapterReadActivity.checkAndStart(bookId, currentChapter.getCid(), 0, true, StripCommentDetailActivity.this, currentChapter.getName(), cdnUrl+ currentChapter.getThumb(), null,true);
            }

        });
        httpRequest2.setMethod(1);
        httpRequest2.start();

    }

    /**
     * 删除头部评论
     */
    private void deleteComment() {
        // Three checks run in order: the comment's permission, login, and ownership. A user who is
        // not the author gets no dialog even when the permission check passes.
        final Comment comment = topComments.get(0);
        if (!comment.getPermission().canDelete(activityContext)) {
            return;
        }
        final AppContext appContext = AppUtils.getAppContext(activityContext);
        if (!appContext.isUserLogged()) {
            return;
        }

        if (appContext.getUserId() == comment.getUserId()) {
            // The listener is set again on every call, and confirming deletes the head comment
            // captured above.
            confirmDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

                @Override
                public void createDialog(PromptDialog dialog) {

                }

                @Override
                public void cancel(PromptDialog dialog) {

                }

                @Override
                public void confirm(PromptDialog dialog) {
                    CommentDeleteTask deleteCommentTask = new CommentDeleteTask(activityContext,
                            appContext.getUserId(), comment.getCommentId(), new CommentDeleteTask.Callback() {

                        @Override
                        public void success(int position, int id,
                                              boolean succeed) {
                            // The caller receives the deleted id under EXTRA_DEL_ID and this
                            // screen closes; the count extras that finishWithResult would send are
                            // not included.
                            Intent intent = new Intent();
                            intent.putExtra(EXTRA_DEL_ID, id);
                            setResult(RESULT_OK, intent);

                            finish();
                        }
                    });
                    deleteCommentTask.setMode(0);
                    deleteCommentTask.start();
                }

                @Override
                public void dismiss(PromptDialog dialog) {

                }
            });
            confirmDialog.show();
        }
    }

    /**
     * 举报头部的评论
     */
    private void reportComment() {
        // The dialog is built once, and later calls reset its selection to none (-1) before
        // showing it. Picking a reason sends the report at once, with the reason's index in
        // reportReasons and the comment id from the extras.
        if (AppUtils.checkLogin(activityContext)) {
            if (reportDialog == null) {
                reportDialog = new PromptSelectTextDialog(activityContext, -1, reportReasons,
                        new PromptSelectTextDialog.OnPromptSelectDialogListener() {

                            @Override
                            public void autoChangeSelected(int position) {
                                AppContext appContext = AppUtils.getAppContext(activityContext);
                                ReportCommentTask reportCommentTask = new ReportCommentTask(
                                        activityContext, appContext.getUserId(), commentId, position);
                                reportCommentTask.setMode(0);
                                reportCommentTask.start();

                            }

                            @Override
                            public void back() {

                            }
                        });
                reportDialog.setTitleTxt(R.string.report_title);
            } else {
                reportDialog.refreshChoose(-1);
            }

            reportDialog.show();
        }
    }

    /**
     * 加载头部的评论详情
     */
    private void loadCommentDetail() {
        // Offline, the list is swapped for a tap-to-retry tip and the loading dialog is closed
        // here, since no request is made whose finish listener could close it.
        if (!appContext.isNetworkConnected()) {
            refreshListView.setVisibility(View.GONE);
            tip_layout.setVisibility(View.VISIBLE);
            tip_img.setImageResource(R.drawable.fail_img);
            tip_txt.setText("请点击图片重新进行加载");
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            AppUtils.showTip(this, "网络连接失败，请检查网络设置", 2000);
            return;
        }
        int userid = AppUtils.getAppContext(this).getUserId();

        JsonRequest request = new JsonRequest(this, null, new JsonRequest.AdLoadCallback() {

            @Override
            public void onLoad(Object arg0) {
                // Binds the header from topComments, which the complete callback fills, then
                // requests a page of replies.
                refreshListView.setVisibility(View.VISIBLE);
                tip_layout.setVisibility(View.GONE);
                bindHeadComment();
                loadMoreComments();
            }
        });
        request.setCompleteCallback(new JsonRequest.CompleteCallback() {

            @Override
            public void onComplete(String result) {

                try {
                    JSONObject jobj = new JSONObject(result);
                    // A cdn value in the response replaces the one from the extras for all later
                    // image URLs. topComments is cleared first so a retry does not stack a second
                    // head comment.
                    if (jobj.has("cdn")) {
                        cdnUrl = jobj.getString("cdn");
                    }
                    topComments.clear();
                    Comment.parseList(topComments, jobj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                android.util.Log.d("================", result);
            }
        });
        request.setFailCallback(new JsonRequest.AdFailCallback() {

            @Override
            public void onFail(HttpResponse response) {
                tip_layout.setVisibility(View.VISIBLE);
                refreshListView.setVisibility(View.GONE);

                tip_img.setImageResource(R.drawable.fail_img);
                tip_txt.setText("请点击图片重新进行加载");
            }
        });
        request.setFinishListener(new JsonRequest.OnFinishListener() {

            @Override
            public void onFinish() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
        request.setUrl(ApiUrls2.COMMENT_DETAIL);
        request.addParam("userid", Integer.valueOf(userid));
        request.addParam("commentid", Integer.valueOf(commentId));
        request.start();
    }

    /**
     * 加载更多评论
     */
    private void loadMoreComments() {
        // Paging works by offset: start sends commentStart, and the response's end becomes the
        // next start. For example, start 0 may return end 20, and the next pull then sends start
        // 20. An end of 0 means there are no more replies and only a toast is shown.
        int userid = AppUtils.getAppContext(this).getUserId();

        JsonRequest request = new JsonRequest(this, null, new JsonRequest.AdLoadCallback() {

            @Override
            public void onLoad(Object arg0) {
            }
        });
        request.setCompleteCallback(new JsonRequest.CompleteCallback() {

            @Override
            public void onComplete(String result) {
                try {
                    JSONObject jobj = new JSONObject(result);
                    if (jobj.has("end")) {
                        commentEnd = jobj.getInt("end");
                    }
                    if (commentEnd == 0) {
                        AppUtils.showToastRes(StripCommentDetailActivity.this,
                                R.string.msg_nomore_fail);
                    } else {
                        commentStart = commentEnd;
                        newComments.clear();
                        Comment.parseList(newComments, jobj);
                        // If any reply in the page has a reply id that is already listed, the
                        // whole page is dropped and the no-more toast is shown; commentStart has
                        // already moved on by then.
                        if (!newComments.isEmpty()) {
                            for (int i = 0; i < comments.size(); i++) {
                                for (int j = 0; j < newComments.size(); j++) {
                                    if (newComments.get(j).getReplyId() == comments
                                            .get(i).getReplyId()) {
                                        AppUtils.showToastRes(
                                                StripCommentDetailActivity.this,
                                                R.string.msg_nomore_fail);
                                        return;
                                    }
                                }
                            }
                        }

                        comments.addAll(newComments);
                        commentAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        request.setFinishListener(new JsonRequest.OnFinishListener() {

            @Override
            public void onFinish() {
                // Closes the pull-up indicator once the request finishes.
                refreshListView.onPullUpRefreshComplete();
            }
        });
        request.setUrl(ApiUrls2.COMMENT_REPLY_LIST);
        request.addParam("userid", Integer.valueOf(userid));
        request.addParam("start", Integer.valueOf(commentStart));
        request.addParam("type", Integer.valueOf(1));
        request.addParam("id", Integer.valueOf(commentId));
        request.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A reply was sent: the new replies go to the top of the list. The shown count is read
        // back from the header text, raised by one and stored on the head comment, e.g. "4"
        // becomes 5. It rises by one however many replies come back.
        if (requestCode == 11
                && resultCode == 10) {
            BookCommentInfoObj infoObj = (BookCommentInfoObj) data.getSerializableExtra("bookCommentinfo");
            if (infoObj != null && infoObj.getBookCommentInfos() != null) {
                comments.addAll(0, infoObj.getBookCommentInfos());
                commentAdapter.notifyDataSetChanged();
                replyNumTxt.setText("" + (Integer.parseInt(replyNumTxt.getText().toString()) + 1));
                topComments.get(0).setReplyCount(Integer.parseInt(replyNumTxt.getText().toString()));
                dataChanged = true;
            }
        }
        // Back from the recharge screen: cur_coin, when present, becomes the balance in both coin
        // and the pop data, and showPaymentOption runs again. A balance of 20 against price 30
        // that rose to 50 now leads to the unlock or auto-buy branch.
        if (requestCode == 100 && data != null) {
            String cur_coin = data.getStringExtra("cur_coin");
            if (cur_coin != null) {
                coin = Integer.parseInt(cur_coin);
                payPopData.setCoin(coin);
            }
            Toast.makeText(this, "充值成功", Toast.LENGTH_SHORT).show();
            showPaymentOption();
        }
    }

    /**
     * 返回数据给上个界面
     */
    private void finishWithResult() {
        // A result is set only when the head comment has loaded and something changed; otherwise
        // the caller receives no result data.
        if (topComments.size() != 0 && dataChanged) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_ID, topComments.get(0).getCommentId());
            intent.putExtra(EXTRA_REPLY_COUNT, topComments.get(0).getReplyCount());
            intent.putExtra(EXTRA_PRAISE_COUNT, topComments.get(0).getPraiseCount());
            intent.putExtra(EXTRA_IS_PRAISE, topComments.get(0).getIsPraise());
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key reports changes in the same way as the back button, then the key is still
        // passed to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void animateHeader(boolean show) {
        // Three guards apply: nothing happens if the header already matches show, a running slide
        // is not interrupted, and the header stays put while the list cannot scroll.
        if (show == (header_layout.getVisibility() == View.VISIBLE)) {
            return;
        }
        if (isHeaderAnimating) {
            return;
        }

        if (!canToggleHeader) {
            return;
        }

        Animation anim = null;
        if (show) {
            // Slides in from one full header height above (-1) to its place, and becomes visible
            // as the slide starts.
            anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                    0f, Animation.RELATIVE_TO_SELF, -1f,
                    Animation.RELATIVE_TO_SELF, 0f);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    header_layout.setVisibility(View.VISIBLE);
                    isHeaderAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isHeaderAnimating = false;
                }
            });
        } else {
            // Slides up by one full height, and the view is set GONE only when the slide ends, so
            // it stays visible while moving.
            anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                    0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, -1f);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isHeaderAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    header_layout.setVisibility(View.GONE);
                    isHeaderAnimating = false;
                }
            });
        }
        anim.setDuration(500);
        // Holds the end position after the 500 ms slide instead of snapping back to the start.
        anim.setFillAfter(true);
        header_layout.startAnimation(anim);
    }



    /**
     * Description:点赞评论
     */
    private void praiseComment() {
        if (!AppUtils.getAppContext(this).isUserLogged()) {
            AppUtils.showActivity(this, LoginUI.class);
            return;
        }
        Comment comment = topComments.get(0);
        int type = 0;
        // The request type follows the current state: isPraise 0 gives 1, which praises, and any
        // other value gives 0, which withdraws the praise.
        if (comment.getIsPraise() == 0) {
            type = 1;
        }
        int userId = AppUtils.getAppContext(this).getUserId();
        if (!AppUtils.getAppContext(StripCommentDetailActivity.this)
                .isNetworkConnected()) {
            AppUtils.showToast(this, "网络连接失败，请检查设置", 2000);
            return;
        }
        final int praiseType = type;

        JsonRequest request = new JsonRequest(this, null,
                new JsonRequest.AdLoadCallback() {
                    @Override
                    public void onLoad(Object result) {
                        // Local state flips only when the request loads. The count comes from
                        // data.support, and dataChanged is set only when that field is present.
                        if (praiseType == 1) {
                            topComments.get(0).setIsPraise(1);
                            praiseImg.setImageDrawable(getResources().getDrawable(R.drawable.press_praise));
                        } else {
                            topComments.get(0).setIsPraise(0);
                            praiseImg.setImageDrawable(getResources().getDrawable(R.drawable.normal_praise));
                        }

                        String json = (String) result;
                        try {
                            JSONObject jobj = new JSONObject(json);
                            if (jobj.has("data")) {
                                JSONObject object = jobj
                                        .getJSONObject("data");
                                if (object.has("support")) {
                                    int spNum = object.getInt("support");
                                    praiseNumTxt.setText(spNum + "");
                                    topComments.get(0).setPraiseCount(spNum);
                                    dataChanged = true;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        request.setFailCallback(new JsonRequest.AdFailCallback() {

            @Override
            public void onFail(HttpResponse response) {
            }
        });
        request.setUrl(ApiUrls2.PRAISE_COMMENT);
        request.addParam("userid", Integer.valueOf(userId));
        request.addParam("commentid", Integer.valueOf(comment.getCommentId()));
        request.addParam("type", Integer.valueOf(type));
        request.setPost(true);
        request.start();
    }
}
