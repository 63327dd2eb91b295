/*
 * Shows one post with its header, images, tags and footer above a paged comment list, and provides
 * an input bar for posting comments with emoticons and attached images. onCreate reads the launch
 * extras and builds the views. When the network is up, it asks CardDetailPresenter for the post;
 * the presenter answers through showCardInfo, which fills the header and then calls loadComments.
 * loadComments treats startOffset as a paging cursor that each response replaces with the server's
 * end value, and a scroll listener fetches further pages behind the canLoadMore guard. Posting a
 * comment runs onSendComment, then presenter.loadVoucher, onVoucherLoaded, the publisher,
 * presenter.loadComment and finally onCommentAdded. On leaving, the screen returns its praise,
 * comment and follow counters both as an activity result and as a CardEvent on EventBus.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ImageDetailAdapter;
import cn.qualelor.cartoon.adapter.square.SquareCommentAdapter2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CardInfo;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.bean.CommentUploadInfo;
import cn.qualelor.cartoon.bean.OssVoucherInfo;
import cn.qualelor.cartoon.bean.PraiseInfo;
import cn.qualelor.cartoon.bean.SquareCardEventInfo;
import cn.qualelor.cartoon.bean.SquareCircleTimesBean;
import cn.qualelor.cartoon.bean.SquareComment;
import cn.qualelor.cartoon.bean.TagInfo;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.callback.CardDetailCallback;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.common.ImageUrlUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.CardCustomDialog;
import cn.qualelor.cartoon.dialog.CirclePostManageDialog;
import cn.qualelor.cartoon.dialog.CommentDeleteDialog;
import cn.qualelor.cartoon.dialog.DeleteDialog;
import cn.qualelor.cartoon.event.CardEvent;
import cn.qualelor.cartoon.event.CardImgEvent;
import cn.qualelor.cartoon.event.CardRefreshEvent;
import cn.qualelor.cartoon.event.CircleEventMessage;
import cn.qualelor.cartoon.event.CircleRefreshEvent;
import cn.qualelor.cartoon.presenter.CardDetailPresenter;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.helper.TagNameUtil;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.util2.StatusBarUtils;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.widget.CardCommentPublishMethod;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.RelativeLayoutSubClass;
import cn.qualelor.cartoon.widget.ShareDialog;
import cn.qualelor.cartoon.widget.TagGroup;
import cn.qualelor.cartoon.widget.emotion.XhsEmotionsKeyBoard;
import cn.qualelor.cartoon.widget.emotion.data.EmojiBean;
import cn.qualelor.cartoon.widget.emotion.data.EmoticonEntity;
import cn.qualelor.cartoon.widget.emotion.listener.EmoticonClickListener;
import cn.qualelor.cartoon.widget.emotion.utils.SimpleCommonUtils;
import cn.qualelor.cartoon.widget.emotion.view.EmoticonsEditText;
import cn.qualelor.cartoon.widget.emotion.view.FuncLayout;
import cn.qualelor.cartoon.widget.emotion.view.SimpleUserDefAppsGridView;

import com.arecyclerview.ARecyclerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.http.callback.JsonResponseCallback;

/**
 * Takes view clicks, comment-row actions from SquareCommentAdapter2, presenter results through
 * CardDetailCallback, and emoticon-panel open and close events, all in this one activity.
 */
public class CardDetailActivity extends BaseActivity implements View.OnClickListener,
        SquareCommentAdapter2.CommentActionListener, CardDetailCallback, FuncLayout.OnFuncKeyBoardListener {

    private String                      imgTag                    = "card_detail_img";
    /**
     * Key under which the comment adapter is registered inside the merge adapter.
     */
    private String commentTag = "card_detail_comment";
    /**
     * Built in initImageLoader and shared by the Transferee loader and the card image adapter.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

    /**
     * Request code used to open CardCommentDetailActivity; onActivityResult reads that screen's
     * result only when the code matches.
     */
    private int                             commentRequestCode = 100;
    /**
     * Has two meanings. When listType is 3 at launch it is the id of a comment to highlight;
     * otherwise it is the paging cursor. Each response replaces it with the server's end value. A
     * value of 0 requests the first page, and it also stops the scroll listener from loading more.
     */
    private int startOffset = 0;
    private int                     pageOffsetInit    = 0;
    private List<SquareComment.SquareCommentInfo> comments          = new ArrayList<SquareComment.SquareCommentInfo>();
    /**
     * Holds the list as cut down by trimCommentsAroundTarget for a located-comment load.
     */
    private List<SquareComment.SquareCommentInfo> sortedComments;
    /**
     * Filter and sort flags that the footer toggles. They are carried into every later page
     * request so paging stays consistent.
     */
    private boolean                             onlyAuthor    = false;
    private boolean sortAscending = true;
    /**
     * Listing type sent as "type"; it starts from the "type" extra, defaulting to 1. A value of 3
     * means "locate a comment", and paging or any footer action sets it back to 1.
     */
    private int listType;
    /**
     * Cleared before a load-more request and set back to true in every response, error and
     * exception path, so only one load-more is in flight at a time.
     */
    private boolean canLoadMore = true;

    private Intent        launchIntent;
    private CardInfo cardInfo;
    private int                     workId;
    /**
     * Viewer id captured in onCreate; it is compared with the post author's id to decide whether
     * the viewer owns the post.
     */
    private int                     userId;
    /**
     * True when the post reports is_administer 1 or 2; it routes comment options to the manage
     * dialog and makes comments expandable.
     */
    private boolean                 isAdmin;
    private int                     isNotice;
    private boolean                 isFromNotice;
    private boolean                 showCircle;
    private TagGroup tagGroup;
    /**
     * Local comment counter. It starts from the post, changes by one on each add or delete, and is
     * returned in the result.
     */
    private int                     commentNum;
    /**
     * Row position passed in by the caller and echoed back in the result and events, so the caller
     * can update that row.
     */
    private int                     position;
    private int praiseCount;
    private String[] reportReasons;
    private CommentDeleteDialog commentDeleteDialog;
    private DeleteDialog  deleteDialog;
    private PromptDialog promptDialog;
    private PromptSelectTextDialog reportDialog;

    private InputMethodManager inputManager;
    private CirclePostManageDialog circleAdminDialog;
    private CardCustomDialog      moreDialog;
    private List<String>          imageUrls;
    private CardCommentPublishMethod commentPublisher;

    private EmoticonsEditText chatInput;
    private XhsEmotionsKeyBoard emotionKeyboard;
    private RelativeLayoutSubClass bodyLayout;
    private TextView sendView;
    private ImageView opusImage;
    private TextView commentCountView;
    private SimpleUserDefAppsGridView imageGridView;
    private View backView;

    private ShareDialog   shareDialog;
    private ARecyclerView commentList;
    private SquareCommentAdapter2 commentListAdapter;
    /**
     * Makes the fix-comment scroll in loadComments run only once, on the first successful
     * response.
     */
    private boolean scrolledToFix;
    private View headerView;
    private ARecyclerView cardImgList;
    private ImageDetailAdapter cardImgAdapter;
    private ArrayList<WorkPic> workPics;
    private ArrayList<String> thumbUrls;
    private LinearLayoutManager layoutManager;
    /**
     * Index of the highlighted comment within the trimmed list; loadComments scrolls relative to
     * it.
     */
    private int targetIndex;
    /**
     * Saved in onItemOptionClick because the report dialog and its listener are created once and
     * read these fields when a reason is picked.
     */
    private int commentIndex;
    private int commentPosition;
    private AppContext appContext;
    private TextView titleText;

    private com.transferee.transfer.Transferee transferee;
    private TextView shareText;
    private ImageView praiseButton;
    private TextView praiseNumView;
    private EventTracker2 messageSender;
    private RelativeLayout titleLayout;
    /**
     * True while the list shows only the part around a located comment; it controls the footer's
     * "look all" entry.
     */
    private boolean isLocatedComment;
    /**
     * Adds up the heights of up to three comment rows. It runs only once, since scrolledToFix
     * blocks a second pass.
     */
    private int commentsHeight;
    private int screenHeight;
    private int screenWidth;
    private int halfScreenHeight;
    /**
     * A 10-second PublishCooldown; here it gates opening the author's profile through canClick.
     */
    private PublishCooldown      commentTimer;
    private boolean isPraised;
    private DecimalFormat numberFormat;
    private RelativeLayout contentLayout;
    /**
     * Follow state. It is set from the post, updated by the header's follow callback, and returned
     * on exit.
     */
    public boolean isConcerned;
    private boolean isFixComment;
    private StatusBarUtils layoutHelper;
    private CardDetailPresenter presenter;
    private CircleDetailPostInfo postInfo;
    private FrameLayout headerCardLayout;
    private CardHeaderView headerHolder;
    private FrameLayout footerLayout;
    private CardImageFooter footerHolder;
    /**
     * From "is_show_keyboard"; when set, the soft keyboard opens after the comments load or fail
     * while online.
     */
    private boolean showKeyboardOnLoad;
    /**
     * Share callbacks, which only show toasts. A success also sends a counter message when
     * messageSender exists.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA media) {
        }

        @Override
        public void onResult(SHARE_MEDIA media) {
            Logger.d("plat", "platform" + media);
            Toast.makeText(appContext, " 分享成功", Toast.LENGTH_SHORT).show();
            if (messageSender != null) {
                messageSender.sendMessage("帖子分享成功", 523);
            }
        }

        @Override
        public void onError(SHARE_MEDIA media, Throwable t) {
            Toast.makeText(appContext, " 分享失败", Toast.LENGTH_SHORT).show();
            if (t != null) {
                Logger.d("throw", "throw:" + t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA media) {
            Toast.makeText(appContext, " 分享取消", Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Wraps the header view and commentListAdapter. Comment changes must be followed by
     * notifyDataSetChanged on this adapter, not just the inner one.
     */
    private com.arecyclerview.adapter.MergeAdapter commentAdapter;

    /**
     * Inserts the chosen emoticon text at the chat cursor. The emoticon-type branch accepts only
     * EmoticonEntity. The other branch also accepts EmojiBean and ignores empty content.
     */
    EmoticonClickListener emoticonListener = new EmoticonClickListener() {
        @Override
        public void onEmoticonClick(Object o, int actionType) {
            if (o == null) {
                return;
            }
            if (actionType == LockType.EMOTICON_TYPE) {
                if (o instanceof EmoticonEntity) {
                    String content = ((EmoticonEntity) o).getContent();
                    int selectionStart = emotionKeyboard.getEtChat().getSelectionStart();
                    emotionKeyboard.getEtChat().getText().insert(selectionStart, content);
                }
            } else { // 添加表情
                String content = null;
                if (o instanceof EmojiBean) {
                    content = ((EmojiBean) o).emojiString;
                } else if (o instanceof EmoticonEntity) {
                    content = ((EmoticonEntity) o).getContent();
                }

                if (TextUtils.isEmpty(content)) {
                    return;
                }
                int selectionStart = emotionKeyboard.getEtChat().getSelectionStart();
                emotionKeyboard.getEtChat().getText().insert(selectionStart, content);
            }
        }
    };

    /**
     * The order of setup steps matters. readIntentExtras must run before initCommentList, which
     * reads listType and startOffset. appContext must be set before initCommentList, which reads
     * the user id. initViews must come before the methods that use emotionKeyboard and
     * commentList. bindListeners must run last, because it attaches to commentListAdapter, which
     * initCommentList creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pattern with one decimal place, passed to the comment adapter and used for praise
        // counts.
        numberFormat = new DecimalFormat("#.0");
        setPageName("CardDetailActivity");
        // Registered here and unregistered in onDestroy; the @Subscribe methods below receive
        // image events only while registered.
        org.greenrobot.eventbus.EventBus.getDefault().register(mThis);
        presenter = new CardDetailPresenter(mThis, this);

        initImageLoader();
        setContentView(R.layout.ac_carddetail);
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // A translucent status bar exists from KitKat on; below that the flag is skipped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        AppConstants.setupStatusBar(this);
        commentTimer = new PublishCooldown();
        commentTimer.setHintRes(R.string.comment_time_space);
        // 10000 ms means a second gated action within ten seconds is refused by canClick.
        commentTimer.setInterval(10000L);
        mPageName = "CardDetailActivity";
        this.setPageName(mPageName);
        launchIntent = this.getIntent();
        // Depends on launchIntent from the previous line.
        readIntentExtras();
        appContext = AppUtils.getAppContext(this);
        userId = this.appContext.getUserId();
        reportReasons = getResources().getStringArray(R.array.report_comment_2);
        messageSender = new EventTracker2(this);
        reportReadEvent();
        initViews();
        initEmoticons();
        initCommentList();
        bindListeners();

    }

    /**
     * Refreshes the adapter's current user id whenever the screen resumes, so ownership checks use
     * the latest login state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (commentListAdapter != null) {
            if (appContext == null)
                appContext = AppUtils.getAppContext(mThis);
            commentListAdapter.setCurrentUserId(appContext.getUserId());
        }
    }

    /**
     * Copies the launch extras into fields, using a default for each missing extra. layoutHelper
     * exists only when is_fix_comment is set, and loadComments uses it only under that same flag.
     */
    private void readIntentExtras() {
        workId = launchIntent.getIntExtra("work_id", 0);
        startOffset = launchIntent.getIntExtra("start", 0);
        listType = launchIntent.getIntExtra("type", 1);
        position = launchIntent.getIntExtra("position", 0);
        isFromNotice = launchIntent.getBooleanExtra("is_from_notice", false);
        showCircle = launchIntent.getBooleanExtra("show_circle", false);
        isFixComment = launchIntent.getBooleanExtra("is_fix_comment", false);
        showKeyboardOnLoad = launchIntent.getBooleanExtra("is_show_keyboard", false);
        if (isFixComment)
            layoutHelper = new StatusBarUtils();
    }

    /**
     * RGB_565 uses two bytes per pixel instead of four. Images are cached on disk and cleared from
     * the view before each load. The same options go to the Transferee image loader.
     */
    protected void initImageLoader() {
        imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.NONE)
                .considerExifParams(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true).build();
        com.transferee.loader.UniversalImageLoader.init(this, imageOptions);
    }

    /**
     * Looks up the views and screen size. The send, praise, input and count views belong to the
     * emoticon keyboard bar, so that bar must be found first.
     */
    private void initViews() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.linlayoutbar);
        // Pads the top bar by the status bar height, because the window uses a translucent status
        // bar.
        new StatusBarUtils().applyStatusBarPadding(mThis, layout);
        screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        halfScreenHeight = screenHeight / 5;
        findViewById(R.id.btn_send).setVisibility(View.GONE);
        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        backView = findViewById(R.id.back_img);
        titleText = (TextView) findViewById(R.id.title_txt);
        titleText.getPaint().setFakeBoldText(true);
        findViewById(R.id.tv_send_comment).setOnClickListener(this);
        commentList = (ARecyclerView) findViewById(R.id.rv_card_detail);
        opusImage = (ImageView) findViewById(R.id.iv_opus);
        opusImage.setVisibility(View.VISIBLE);
        shareText = (TextView) findViewById(R.id.tv_share_card);
        shareText.setVisibility(View.VISIBLE);
        contentLayout = (RelativeLayout) findViewById(R.id.rl_content);
        emotionKeyboard = (XhsEmotionsKeyBoard) findViewById(R.id.ek_bar);
        sendView = emotionKeyboard.getSendView();
        praiseButton = emotionKeyboard.getBtnPraise();
        praiseNumView = emotionKeyboard.getPraiseNum();
        chatInput = emotionKeyboard.getEtChat();
        commentCountView = emotionKeyboard.getTvAlreadyCommentNum();
    }

    /**
     * Attaches click, scroll and text listeners. It needs commentListAdapter and layoutManager to
     * exist already.
     */
    private void bindListeners() {
        titleLayout.setOnClickListener(this);
        backView.setOnClickListener(this);
        opusImage.setOnClickListener(this);
        shareText.setOnClickListener(this);
        commentListAdapter.setCommentActionListener(this);
        commentList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView v, int scrollState) {
                super.onScrollStateChanged(v, scrollState);
                // Any scroll that comes to rest collapses the input panel.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    emotionKeyboard.reset();
                }
                // Loads the next page once the list is idle within two rows of its end. For
                // example, with 22 items this happens when the last visible position is 20 or
                // more. A startOffset of 0 blocks it.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE
                        && layoutManager.findLastVisibleItemPosition() >= layoutManager
                        .getItemCount() - 2 && startOffset != 0) {
                    listType = 1;
                    if (canLoadMore) {
                        canLoadMore = false;
                        loadComments(true, false, onlyAuthor, sortAscending);
                    }
                }
            }
        });
        praiseButton.setOnClickListener(this);
        sendView.setOnClickListener(this);
        // Caps input at 800 characters. Setting the cut text fires this watcher again with exactly
        // 800, which does not pass the check, so there is no loop. Pasting 850 characters keeps
        // the first 800 with the cursor at the end.
        chatInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (s != null) {
                    if (s.length() > 800) {
                        chatInput.setText(s.toString().substring(0, 800));
                        chatInput.setSelection(800);
                        AppUtils.showToast(mThis, "最多输入800个字哦");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Builds the merge adapter and comment adapter. When listType is 3, startOffset becomes the
     * highlighted comment id. The image header is built and the post requested only if the network
     * is connected when this runs; offline, no header exists and showCardInfo is not reached from
     * here.
     */
    private void initCommentList() {
        transferee = com.transferee.transfer.Transferee.getDefault(this);
        commentAdapter = new com.arecyclerview.adapter.MergeAdapter(this);
        commentList.setEnabled(false);

        commentListAdapter = new SquareCommentAdapter2(this, R
                .layout.item_card_detail_comment_3_0, numberFormat);
        commentListAdapter.setTransferee(transferee);
        commentListAdapter.setListWidth(screenWidth);
        if (listType == 3) {
            commentListAdapter.setHighlightId(startOffset);
            isLocatedComment = true;
        }else
            isLocatedComment = false;
        commentListAdapter.setCurrentUserId(appContext.getUserId());
        commentAdapter.addAdapter(commentTag, commentListAdapter);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        commentList.setLayoutManager(layoutManager);
        commentList.setAdapter(commentAdapter);
        if (NetworkUtils.isNetworkConnected(this)) {
            // Inflated with no parent, then added as the list's header view.
            headerView = LayoutInflater.from(this).inflate(R.layout
                    .header_card_detail_img, null);
            initCardHeader(headerView);
            initFootView(headerView);
            cardImgList = (ARecyclerView) headerView
                        .findViewById(R.id.rvCardImg);
            tagGroup = (TagGroup) headerView.findViewById(R.id.tagGroups);
            cardImgList.init(this);
            commentList.addHeaderView(headerView);
            cardImgAdapter = new ImageDetailAdapter(mThis,
                    new ImageDetailAdapter.ImageProvider() {
                        // Collects the first child of each currently attached image row. Each row
                        // must be a RelativeLayout whose first child is the ImageView, and rows
                        // scrolled off screen are not included.
                        @Override
                        public List<ImageView> getImages() {
                            List<ImageView> views = new ArrayList<ImageView>();
                            for (int i = 0; i < cardImgList.getChildCount(); ++i) {
                                RelativeLayout container = (RelativeLayout) cardImgList.getChildAt(i);
                                views.add((ImageView) container.getChildAt(0));
                            }
                            return views;
                        }
                    });
            cardImgAdapter.setTransferee(transferee);
            // Item width is the screen width minus 24 dp; for example, 1080 px at density 3 gives
            // 1008 px.
            cardImgAdapter.setItemWidth(screenWidth - (int) DensityUtils
                    .dpToPx(this, 24));
            cardImgAdapter.setDisplayOptions(imageOptions);
            cardImgList.setAdapter(cardImgAdapter);
            // The result arrives through showCardInfo.
            presenter.loadCardDetail(workId);
        }
    }


    /**
     * Creates the header holder once and sets its listener on each call. A follow change only
     * updates isConcerned, which is later returned on exit.
     */
    private void initCardHeader(View header) {
        headerCardLayout = (FrameLayout) header.findViewById(R.id.fl_cardHeader);
        if (headerHolder == null) {
            headerHolder = new CardHeaderView(this, headerCardLayout, userId,showCircle);
        }
        headerHolder.setListener(new CardHeaderView.CardActionListener() {
            @Override
            public void onUserClick(int userId) {
                // Opening the author's profile also goes through the cooldown, and the input panel
                // is collapsed first.
                if (commentTimer.canClick(mThis)) {
                    emotionKeyboard.reset();
                    Intent i = new Intent(CardDetailActivity.this, PersonalNewHomeActivity.class);
                    i.putExtra("targetid", userId);
                    AppUtils.startActivityWithIntent(CardDetailActivity.this,
                            PersonalNewHomeActivity.class, i);
                }
            }

            @Override
            public void onCircleClick(int circleId) {
                Intent i = new Intent(CardDetailActivity.this, SquareCircleDetailActivity.class);
                i.putExtra("circleId", circleId);
                startActivity(i);
            }

            @Override
            public void onFollowChanged(boolean isFollow) {
                isConcerned = isFollow;
            }
        });

    }

    /**
     * Wires the footer controls. Each control resets listType to 1 and startOffset to 0, then
     * reloads the first page with isMoreComment false, so the current list is replaced rather than
     * extended.
     */
    public void initFootView(View header) {
        //foot holder
        footerLayout = (FrameLayout) header.findViewById(R.id.fl_cardFooter);
        if (footerHolder == null) {
            footerHolder = new CardImageFooter(this, footerLayout);
        }
        footerHolder.setLookAllVisible(isLocatedComment);
        footerHolder.setListener(new CardImageFooter.FooterListener() {
            @Override
            public void onLookAllClick() {
                listType = 1;
                startOffset = 0;
                // Leaving located mode hides the "look all" entry again.
                isLocatedComment = false;
                footerHolder.setLookAllVisible(isLocatedComment);
                loadComments(false, false, onlyAuthor, sortAscending);

            }


            @Override
            public void onShowHostChanged(boolean showHost) {
                // The field is updated before the request so that later pages keep the author
                // filter.
                onlyAuthor = showHost;
                listType = 1;
                startOffset = 0;
                loadComments(false, false, showHost, sortAscending);
            }

            @Override
            public void onSortChanged(boolean isAscending) {
                sortAscending = isAscending;
                listType = 1;
                startOffset = 0;
                loadComments(false, false, onlyAuthor, isAscending);
            }
        });
    }


    /**
     * Opens tag search with the tag id sent as a string under "Tagid", then clears the comment
     * input.
     */
    private void openTagRetrieve(String name, int tagId) {
        Intent i = new Intent(this, ZpCircleRetrieveActivity.class);
        i.putExtra("name", name);
        i.putExtra("Tagid", String.valueOf(tagId));
        AppUtils.startActivityWithIntent(this, ZpCircleRetrieveActivity.class, i);
        resetCommentInput();
    }


    /**
     * Presenter callback with the loaded post; a null post is ignored. Comments are loaded last,
     * after cardInfo is set, because the author filter in loadComments reads cardInfo.getUserid().
     */
    @Override
    public void showCardInfo(CardInfo cardInfo) {
        this.cardInfo = cardInfo;
        if (cardInfo != null) {
            headerHolder.bind(this.cardInfo);
            footerHolder.bindCardInfo(this.cardInfo);
            bindTags(cardInfo.getWorks_tag());
            isNotice = cardInfo.getIs_notice();
            isConcerned = cardInfo.isConcern();
            // Values 1 and 2 both count as manager rights, which show the manage dialog and allow
            // comment expansion.
            isAdmin = cardInfo.getIs_administer() == 1 || cardInfo.getIs_administer() == 2;
            commentListAdapter.setExpandable(isAdmin);
            commentNum = cardInfo.getComment_num();
            updateCommentCount(commentNum);
            recordCircleRead(cardInfo.getThid());
            workPics = cardInfo.getWorks_pic();
            // Title rule. If the rendered text is exactly the link marker, the title becomes
            // "帖子详情". If it contains the marker, the marker and any newlines are removed.
            // Otherwise the text is cut at the first \n, or else at the first \r; "Hi\nthere"
            // becomes "Hi". With neither break present, the pre-render title is shown.
            String title = StringUtils.normalizeContent(TextUtils.isEmpty
                    (cardInfo.getContent()) ? "" : cardInfo.getContent());
            String tempTitle = StringUtils.renderLinks(this, title,
                    titleText);

            if (tempTitle.contains(" 网页链接 ")) {
                if (tempTitle.equals(" 网页链接 ")) {
                    titleText.setText("帖子详情");
                } else {
                    titleText.setText(tempTitle.replace(" 网页链接 ", "").replace("\n", ""));
                }
            } else {
                if (tempTitle.contains("\n")) {
                    title = tempTitle.substring(0, tempTitle.indexOf("\n"));
                } else if (tempTitle.contains("\r")) {
                    title = tempTitle.substring(0, tempTitle.indexOf("\r"));
                }
                titleText.setText(title);
            }
            praiseCount = cardInfo.getPraise();
            // Only the value 1 counts as praised; the button and count views share the selected
            // state.
            isPraised = cardInfo.getIs_praised() == 1;
            praiseButton.setSelected(isPraised);
            praiseNumView.setSelected(isPraised);
            showPraiseCount(praiseCount);
            // works_pic_head is the URL prefix joined to each picture's thumb path. buildImageUrls
            // must run before setData because it writes each picture's url.
            cardImgAdapter.setCardId(cardInfo.getWorks_pic_head());
            buildImageUrls(workPics, cardInfo.getWorks_pic_head());
            cardImgAdapter.setData(workPics);
            cardImgAdapter.setOriginalUrls(imageUrls);
            cardImgAdapter.setUrls(buildThumbUrls(workPics, cardInfo.getWorks_pic_head()));
            cardImgAdapter.notifyDataSetChanged();

            loadComments(false, false, onlyAuthor, sortAscending);
        }
    }


    /**
     * Appends one sized URL per picture to the reused imageUrls list and writes it back into that
     * WorkPic. The height keeps the aspect ratio at the screen width minus 24 dp; for 1008 px and
     * an 800x1200 picture it gives 1008/800*1200 = 1512. A zero width makes the double division
     * infinite, and the int cast turns that into Integer.MAX_VALUE.
     */
    private List<String> buildImageUrls(ArrayList<WorkPic> workPics, String
            cardId) {
        if (imageUrls == null) {
            imageUrls = new ArrayList<String>();
        }
        int width = screenWidth - (int) DensityUtils.dpToPx(this, 24);
        for (int i = 0; i < workPics.size(); i++) {
            WorkPic pic = workPics.get(i);
            int reviseHeight = (int)((double)width / pic.getW() * pic.getH());
            String thumbUrl = ImageUrlUtils.buildThumbUrl(cardId + pic.getThumb(),
                                                   screenWidth, reviseHeight);
            pic.setUrl(thumbUrl);
            imageUrls.add(thumbUrl);
        }
        return imageUrls;
    }

    private void bindTags(List<TagInfo> tags) {
        // An empty or null list only hides the group; the click listener is still set up, and the
        // width estimate runs for any non-null list.
        if (tags == null || tags.size() == 0) {
            tagGroup.setVisibility(View.GONE);
        } else {
            tagGroup.setVisibility(View.VISIBLE);
        }
        if (tags != null) {
            setTagsFitWidth(tags);
        }

        tagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(String name, int posi) {
                // The click position is used directly as an index into the tags list captured
                // here.
                openTagRetrieve(tags.get(posi).getTag_name(), tags.get(posi).getTag_id());
            }
        });
    }

    /**
     * Like buildImageUrls, but the height is scaled from the full screen width: 1080/800*1200 =
     * 1620 for the same picture. The pictures are not modified, and URLs are appended to the
     * reused thumbUrls list.
     */
    private List<String> buildThumbUrls(ArrayList<WorkPic> workPics, String
            cardId) {
        if (thumbUrls == null) {
            thumbUrls = new ArrayList<String>();
        }
        int halfScreen = screenWidth / 2;
        for (int i = 0; i < workPics.size(); i++) {
            int reviseHeight = (int)((double)screenWidth / workPics.get(i).getW()
                                                       * workPics.get(i).getH());
            String thumbUrl = ImageUrlUtils.buildThumbUrl(cardId + workPics.get(i).getThumb(),
                    screenWidth, reviseHeight);
            thumbUrls.add(thumbUrl);
        }
        return thumbUrls;
    }

    private void showPraiseCount(int praiseCount) {
        praiseNumView.setText(StringUtils.formatCount(praiseCount, numberFormat));
    }

    /**
     * Requests one page of comments. sort is "0" for ascending and "1" otherwise. author is added
     * only when filtering, which needs cardInfo to be loaded. The request is tagged with this
     * activity so onDestroy can cancel it.
     */
    public void loadComments(boolean isMoreComment, boolean tail, boolean
            isOnlyAuthor,
            boolean sortAscending) {
        int userid = appContext.getUserId();

        Map<String, String> map = new HashMap<String, String>();
        map.put("userid",  String.valueOf(userid));
        map.put("work_id", String.valueOf(workId));
        map.put("start", String.valueOf(startOffset));
        map.put("sort", sortAscending ? "0" : "1");
        map.put("type", String.valueOf(listType));
        if (isOnlyAuthor) {
            map.put("author", String.valueOf(cardInfo.getUserid()));
        }
        HttpClient.get()
                .url(ApiUrls.COMMENT_LIST)
                .params(map)
                .tag(this)
                .build()
                .execute(new ResultCallback2() {

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            BaseBean<SquareComment> baseBean = new Gson().fromJson(response, new
                                    TypeToken<BaseBean<SquareComment>>() {
                                    }.getType());
                            SquareComment comment = baseBean.getData();
                            if (comment != null) {
                                // Keeps the request's startOffset; in located mode it is the
                                // target comment id, while startOffset moves on to the server's
                                // end.
                                int targetId = startOffset;
                                startOffset = comment.end;
                                comments = comment.data;
                                // A first-page load replaces the list; a load-more merges the new
                                // rows in. A null or empty first page still replaces the list,
                                // which clears it.
                                if (!isMoreComment) {
                                    if (comments != null && comments.size() > 0) {
                                        commentListAdapter.setLoadFinished(false);
                                        if (listType == 3) {
                                            // trimCommentsAroundTarget matches ids against
                                            // startOffset, so the target id is put back for that
                                            // call and the cursor restored afterwards.
                                            startOffset = targetId;
                                            sortedComments = trimCommentsAroundTarget(comments);
                                            startOffset = comment.end;
                                            commentListAdapter.setComments(sortedComments);
                                        } else {
                                            commentListAdapter.setComments(comments);
                                        }
                                    } else {
                                        commentListAdapter.setComments(comments);
                                    }
                                } else {
                                    if (comments != null) {
                                        commentListAdapter.mergeComments(comments);
                                    }
                                }
                                commentAdapter.notifyDataSetChanged();
                                // Located mode scrolls to two positions past targetIndex; each
                                // branch uses the same offset.
                                if (listType == 3) {
                                    if (workPics == null || workPics.size() == 0) {
                                        commentList.smoothScrollToPosition(targetIndex + 2);
                                    } else if (workPics.size() == 1) {
                                        commentList.smoothScrollToPosition(targetIndex + 2);
                                    } else {
                                        commentList.smoothScrollToPosition(targetIndex + 2);
                                    }
                                }

                                // One-time alignment for is_fix_comment. First it scrolls by the
                                // header height minus 40 dp. If there are fewer than 4 comments,
                                // the space below them is computed as screenHeight minus their
                                // heights, the status bar, twice the title height and the footer.
                                // For example, 1920 - 600 - 72 - 2*144 - 120 = 840. When that
                                // space is positive it becomes bottom padding, so the header can
                                // scroll away.
                                if (isFixComment && !scrolledToFix) {
                                    commentList.scrollBy(0, headerView.getHeight()
                                            - (int) DensityUtils.dpToPx(mThis, 40));
                                    if (comments.size() < 4) {
                                        for (int i = 0; i < comments.size(); ++i) {
                                            // These are layout children counted from index 2, not
                                            // adapter positions; rows that are not attached return
                                            // null and are skipped.
                                            View child = commentList.getLayoutManager()
                                                    .getChildAt(i + 2);
                                            if (child != null) {
                                                commentsHeight += child.getHeight();
                                            }
                                        }
                                        int statusBarHeight = layoutHelper.getStatusBarHeight(mThis);
                                        int titleHeight = titleLayout.getHeight();
                                        int footerHeight = footerLayout.getHeight();
                                        int spaceHeight = screenHeight - commentsHeight -
                                                statusBarHeight - 2 * titleHeight - footerHeight;
                                        if (spaceHeight > 0) {
                                            commentListAdapter.setBottomDistance(spaceHeight);
                                            commentAdapter.notifyDataSetChanged();
                                            commentList.scrollBy(0, headerView.getHeight()
                                                    - footerLayout.getHeight()
                                                    - statusBarHeight - titleHeight);
                                        }
                                    }
                                    scrolledToFix = true;
                                }
                                if (showKeyboardOnLoad) {
                                    AppUtils.showSoftKeyboard(chatInput, 1000);
                                }
                                startOffset = comment.end;
                            } else {
                                // A response without data marks a first-page load as finished; a
                                // load-more leaves the adapter unchanged.
                                if (!isMoreComment) {
                                    commentListAdapter.setLoadFinished(true);
                                }
                            }
                            canLoadMore = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            canLoadMore = true;
                        }
                    }


                    @Override
                    public void onError(Call request, Exception e, int id) {
                        canLoadMore = true;
                        if(NetworkUtils.isNetworkConnected(mThis)){
                            if (isFixComment) {
                                commentList.smoothScrollToPosition(2);
                            }
                            if (showKeyboardOnLoad) {
                                AppUtils.showSoftKeyboard(chatInput, 1000);
                            }
                            }
                    }
                });
    }

    /**
     * Text in the input hides the count. A non-zero count makes it visible again with the
     * formatted number, while zero keeps its current visibility and shows the empty-comment text.
     */
    private void updateCommentCount(int commentNum) {
            if (chatInput.getText().length() > 0) {
                commentCountView.setVisibility(View.GONE);
            }
            if (commentNum == 0) {
                commentCountView.setText(getResources().getString(R.string.card_none_comment));
            } else {
                commentCountView.setVisibility(View.VISIBLE);
                String format = String.format(getResources().getString(R.string
                        .already_comment_num), commentNum);
                commentCountView.setText(format);
            }
    }

    /**
     * Back key hands the counters to the caller, like the back button.
     */
    @Override
    protected void onBackKeyDown() {
        super.onBackKeyDown();
        finishWithResult();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Tapping back sets the result, hides the soft input and closes the screen.
            case R.id.back_img:
                finishWithResult();
                AppUtils.hideSoftInput(this);
                finish();
                break;
            case R.id.rl_title:
                resetCommentInput();
                break;
            case R.id.tv_send_comment:
                onSendComment();
                break;
            // Logged-out users go to login; otherwise the presenter sends the praise and answers
            // through onPraised.
            case R.id.btn_click_praise:
                if (!appContext.isUserLogged()) {
                    AppUtils.gotoLogin(this);
                } else {
                    presenter.praiseWork(appContext.getUserId(), workId, position);
                }
                break;

            case R.id.iv_opus:
                showMoreMenu();
                break;
            case R.id.tv_share_card:
                showShareDialog();
                break;
        }

    }

    /**
     * Flips the local praise state and moves the count by one, instead of reading them from the
     * server. praiseInfo is still passed to the score reward handler.
     */
    @Override
    public void onPraised(String praiseInfo) {
        isPraised = !isPraised;
        if (isPraised) {
            reportPraiseEvent();
            AppConstants.recordPraise(this);
            praiseNumView.setSelected(true);
            ++praiseCount;
        }else {
            praiseNumView.setSelected(false);
            --praiseCount;
        }
        showPraiseCount(praiseCount);
        praiseButton.setSelected(isPraised);
        new JsonUtils().showScoreReward(praiseInfo, this);
    }

    /**
     * Managers get CirclePostManageDialog, built with a CircleDetailPostInfo made once from the
     * post. Others get CardCustomDialog, which offers delete only when the viewer is the author;
     * that choice is fixed when the dialog is first created. Both dialogs are reused with their
     * listeners set again, and a deletion posts CardRefreshEvent and closes the screen.
     */
    private void showMoreMenu() {
        if (cardInfo == null) {
            return;
        }
        boolean isShowDel = false;
        if(cardInfo.getIs_administer()==1||cardInfo.getIs_administer()==2){

            if (postInfo == null) {
                postInfo = new CircleDetailPostInfo();
                postInfo.setId(cardInfo.getId());
                postInfo.setThid(cardInfo.getThid());
                postInfo.setUserid(cardInfo.getUserid());
                postInfo.setIsNotice(isNotice);
                postInfo.setIs_circle_hot(cardInfo.getIs_circle_hot());
            }
            if (circleAdminDialog == null) {
                circleAdminDialog = new CirclePostManageDialog(this, cardInfo
                        .getIs_administer());
            }
            circleAdminDialog.updatePost(postInfo);
            circleAdminDialog
                    .setNoticeChangedListener(new CirclePostManageDialog
                            .NoticeChangedListener() {
                        @Override
                        public void onNoticeChanged() {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new CircleRefreshEvent
                                    (true, 2));
                        }
                    });
            circleAdminDialog
                    .setPostDeletedListener(new CirclePostManageDialog
                            .PostDeletedListener() {
                        @Override
                        public void onPostDeleted() {
                            // For managers the notice flag also counts a post whose is_notice is
                            // 1, not just one opened from a notice.
                            org.greenrobot.eventbus.EventBus.getDefault().post(new CardRefreshEvent
                                    (position, workId, true, isFromNotice || isNotice == 1));
                            finish();
                        }
                    });
            circleAdminDialog.show();
        }else{

            if (userId == cardInfo.getUserid()){
                isShowDel = true;
            }
            if (moreDialog == null) {
                moreDialog = new CardCustomDialog(cardInfo, mThis, isShowDel);
            }
            moreDialog.setListener(new CardCustomDialog.CardActionListener() {
                @Override
                public void onDeleted() {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new CardRefreshEvent
                            (position, workId, true, isFromNotice));
                    finish();
                }
            });
            moreDialog.show();
        }
    }

    /**
     * Counts the praise and sends the paired pv/uv tracking event.
     */
    private void reportPraiseEvent() {
        AppConstants.countPraise(mThis);
        HashMap<String, String> cadMap = new HashMap<String, String>();
        cadMap.put("帖子详情点赞", "帖子详情点赞");
        EventTracker.trackEvent(mThis, cadMap, "event_plaza_articledetails_to_praise_pv",
                "event_plaza_articledetails_to_praise_uv", 285);
    }


    /**
     * Writes the counters into the launch intent and returns it with -1, which is
     * Activity.RESULT_OK. The same values are posted as a CardEvent for subscribers.
     */
    private void finishWithResult() {
        launchIntent.putExtra("position", position);
        launchIntent.putExtra("isPraise", isPraised);
        launchIntent.putExtra("work_id", workId);
        launchIntent.putExtra("comment_num", commentNum);
        launchIntent.putExtra("praiseNum", praiseCount);
        launchIntent.putExtra("isConcern", isConcerned);
        setResult(-1, launchIntent);
        SquareCardEventInfo info = new SquareCardEventInfo(praiseCount,
                isPraised, commentNum, position, workId, isFromNotice, isConcerned);
        org.greenrobot.eventbus.EventBus.getDefault().post(new CardEvent(info));
    }

    //*****************************评论相关*****************************************//
    private String validateContent(String content) {
        if (StringUtils.isBlank(content)) {
            AppUtils.showToast(mThis,getString(R.string.CONTENT_IS_NULL));
            return null;
        }
        return content;
    }

    /**
     * 评论
     */
    private void onSendComment() {
        if (TextUtils.isEmpty(appContext.getMobile())) {
            AppUtils.promptProfile(this);
        } else {
            if (commentPublisher == null) {
                commentPublisher = new CardCommentPublishMethod(mThis);
            }
            if (canPublishComment()) {
                presenter.loadVoucher("" + StringUtils.currentTime() / 1000L);
            }
        }
    }

    /**
     * Builds the upload from the input as it is when the voucher arrives, then starts the
     * publisher. On success the count goes up by one and the new comment is fetched by id through
     * presenter.loadComment. That fetch is skipped when the author filter is on and the viewer is
     * not the author, since the comment would not pass the filter.
     */
    @Override
    public void onVoucherLoaded(OssVoucherInfo voucherInfo) {
        CommentUploadInfo info = buildCommentInfo();
        commentPublisher.setOnPublishResultListener(new CardCommentPublishMethod.OnPublishResultListener() {
            @Override
            public void onSuccess(int count, int commentId) {
                commentListAdapter.setLoadFinished(false);
                // The toast shows only when the reward count is exactly 1.
                if (count == 1) {
                    AppUtils.showToast(mThis, "评论成功,虫票+" + count);
                }
                AppConstants.recordComment(mThis);
                commentNum = commentNum + 1;
                updateCommentCount(commentNum);
                commentPublisher.changeProgressHint(true);
                commentPublisher.onSuccessDismiss();
                if (startOffset == 0) {
                    if (cardInfo != null && cardInfo.getUserid() != userId && onlyAuthor) {
                        return;
                    }
                    presenter.loadComment(commentId);
                } else {
                    listType = 1;
                    chatInput.setText("");
                    try {
                        if (cardInfo.getUserid() != userId && onlyAuthor) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    presenter.loadComment(commentId);
                }
                // Clears the attached images and collapses the input after a successful post.
                imageGridView.initializeList();
                commentPublisher.clearImg();
                emotionKeyboard.showImgNum();
                emotionKeyboard.reset();
            }

            @Override
            public void onFail() {
                commentPublisher.changeProgressHint(false);
                commentPublisher.dismiss();
            }

            // Dismissal also deletes the watermark folder and clears the input.
            @Override
            public void onDismiss() {
                commentPublisher.dismiss();
                CardDetailActivity.this.clearWatermarkDir();
                resetCommentInput();
            }
        });
        commentPublisher.setData(info, voucherInfo);
        commentPublisher.start();
    }

    /**
     * Adds a comment fetched after posting, unless the author filter excludes it. In ascending
     * order it is appended only while the last fetched page has fewer than 20 entries. In
     * descending order it goes to the top.
     */
    @Override
    public void onCommentAdded(SquareComment.SquareCommentInfo mlcti) {
        if (!onlyAuthor || mlcti.isAuthor()) {
            if (sortAscending) {
                if (comments.size() < 20) {
                    commentListAdapter.addComment(mlcti);
                }
            } else {
                commentListAdapter.addCommentToTop(mlcti);
            }
            commentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Deletes the watermark folder under BASE_DIR/ksPhone/watermark.
     */
    private void clearWatermarkDir() {
            FileUtils.deleteDir(AppConstants.BASE_DIR + File
                    .separator + "ksPhone" + File
                    .separator + "watermark");
    }

    @Override
    public void onVoucherFailed() {
    }

    /**
     * page_count is the number of attached images, 0 when the grid returns null.
     */
    public CommentUploadInfo buildCommentInfo() {
        CommentUploadInfo cxo = new CommentUploadInfo();
        List<String> imgPathList = imageGridView.getmImgPathString();
        cxo.setUserid(appContext.getUserId());
        cxo.setContent(chatInput.getText().toString());
        cxo.setWork_id(workId);
        cxo.setDeviceid(appContext.getAndroidId());
        cxo.setPage_count(imgPathList == null? 0 : imgPathList.size());
        cxo.setImgPath(imgPathList);
        return cxo;
    }

    /**
     * Logged-out users get a cleared input, and login opens after 200 ms. When images are
     * attached, empty text is allowed. Without images, the text must be non-empty and not blank.
     */
    public boolean canPublishComment() {
        if (!AppContext.getInstance().isUserLogged()) {
            resetCommentInput();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    AppUtils.openActivity(mThis, LoginUI.class);
                }
            }, 200);

            return false;
        }
        if (imageGridView.getmImgPaths() == null || imageGridView.getmImgPaths().size
                () <= 0) {
                if (chatInput.getText().length() == 0) {
                    AppUtils.showToast(this, getResources().getString(R.string.square_comment_alert));
                    return false;
                }
                if (validateContent(chatInput.getText().toString()) == null) {
                    return false;
                }
        }
        return true;
    }

    private void resetCommentInput() {
        chatInput.setText("");
        chatInput.clearFocus();
        emotionKeyboard.reset();
    }

    /**
     * Opens the comment's detail screen for a result; the position sent here comes back to locate
     * the row.
     */
    @Override
    public void onContentClick(int position, int floor, int commentId, int commentType) {
        resetCommentInput();
        Intent intent = new Intent(this, CardCommentDetailActivity.class);
        intent.putExtra("commentId", commentId);
        intent.putExtra("commentType", commentType);
        intent.putExtra("floor", floor);
        intent.putExtra("position", position);
        intent.putExtra("look_original", false);
        startActivityForResult(intent, commentRequestCode);
    }

    /**
     * The share SDK gets every result first so that share callbacks fire. Only RESULT_OK results
     * are handled further.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
        if (requestCode == commentRequestCode) {
                // From the comment screen, praise and support are updated when position is in
                // range. reply_count -1 means the comment was removed; any other value replaces
                // the row's reply count.
                if (data != null && data.hasExtra("position")) {
                    int position = data.getIntExtra("position", -1);
                    int reply_count = data.getIntExtra("reply_count", 0);
                    boolean is_praise = data.getBooleanExtra("is_praise", false);
                    int support = data.getIntExtra("support", 0);
                    List<SquareComment.SquareCommentInfo> comments = commentListAdapter.getComments();
                    if (comments != null && comments.size() != 0 && comments.size
                            () > position) {
                        comments.get(position).setIs_praise(is_praise);
                        comments.get(position).support = support;
                        commentAdapter.notifyDataSetChanged();
                    }
                    if (reply_count != -1) {
                        if (commentListAdapter.getComments() != null && commentListAdapter
                                .getComments().size() != 0) {
                            commentListAdapter.getComments().get(position).reply_count = reply_count;
                        }
                        commentAdapter.notifyDataSetChanged();
                    } else {
                        if (position != -1)
                            commentListAdapter.removeComment(position);
                        commentAdapter.notifyDataSetChanged();
                    }
                }
            } else if (requestCode == 10
                    || requestCode == 130) {
                imageGridView.onActivityResult(requestCode, data);
                emotionKeyboard.showImgNum();
            }
       }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A from_type of 1 passes the new intent to the image grid, with 1 as its request code.
        int fromType = intent.getIntExtra("from_type", 0);
        if (fromType == 1) {
            if (intent != null && imageGridView != null) {
                imageGridView.onActivityResult(fromType, intent);
            }
        }
    }

    /**
     * Receives images on the main thread and adds them to the grid; nothing happens before the
     * grid exists.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardImgEvent(CardImgEvent cardImgEvent) {
        if (imageGridView != null) {
            imageGridView.onCardImg(cardImgEvent.getImages());
            emotionKeyboard.showImgNum();
        }
    }

    @Override
    public void onItemOptionClick(final int position, boolean isDelete, final int commentIndex, final SquareComment.SquareCommentInfo mlcti) {
        // Saved in fields so the reused report dialog and the delete callback use this call's
        // values. Managers get the manage dialog, the comment owner gets a delete confirmation,
        // and anyone else gets the report reasons.
        this.commentIndex = commentIndex;
        this.commentPosition = position;
        if (!appContext.isUserLogged()) {
            AppUtils.gotoLogin(this);
        } else {
            final int currentUserId = appContext.getUserId();
            if (isAdmin) {
                showDeleteCommentDialog(isDelete, position, commentIndex, mlcti);
            } else {
                if (isDelete) {  //自己
                    if (promptDialog == null) {
                        deleteDialog = new DeleteDialog(this);
                    }
                    deleteDialog.setFirstTitleResource(R.string.del_comment);
                    deleteDialog.setSecondTitleResource(R.string.isDel_comment);
                    deleteDialog.setListener(new DeleteDialog
                                                     .ChoiceListener() {
                        @Override
                        public void onConfirm() {
                            // The presenter deletes the comment and answers through
                            // onCommentDeleted with this position.
                            presenter.deleteComment(currentUserId, CardDetailActivity.this.commentIndex,
                                       position);
                        }

                        @Override
                        public void onCancel() {
                            deleteDialog.dismiss();
                        }
                    });
                    deleteDialog.show();
                } else { //其他人
                    if (reportDialog == null) {
                        reportDialog = new PromptSelectTextDialog(this, -1,
                                reportReasons, new PromptSelectTextDialog.OnPromptSelectDialogListener() {
                            @Override
                            public void autoChangeSelected(int selectIndex) {
                                // position and commentIndex are both re-read from the fields.
                                presenter.reportContent(CardDetailActivity.this.commentPosition, 1, CardDetailActivity.this.commentIndex, selectIndex);
                            }

                            @Override
                            public void back() {
                            }
                        });
                    }
                    reportDialog.setTitleTxt(R.string.report_title);
                    reportDialog.show();
                }
            }
        }
    }

    /**
     * Removes the row, lowers the count by one and closes the confirmation if it is still showing.
     */
    @Override
    public void onCommentDeleted(int position) {
            commentListAdapter.removeComment(position);
            commentAdapter.notifyDataSetChanged();
            commentNum = commentNum - 1;
            updateCommentCount(commentNum);
            if (deleteDialog != null && deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
    }

    /**
     * Closes the screen one second after the presenter asks.
     */
    @Override
    public void finishDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    private void reportCommentPraiseEvent() {
            HashMap<String, String> media = new HashMap<String, String>();
            media.put("帖子_评论点赞按钮", "帖子_评论点赞按钮");
            EventTracker.trackEvent(mThis, media, "event_works_comment_praise_but_pv",
                    "event_works_comment_praise_but_uv", 334);
        AppConstants.recordPraise(this);
    }

    /**
     * Sends a signed praise request for one comment. On response the adapter toggles the row named
     * by position and optionType, and the praise is tracked.
     */
    @Override
    public void onPraiseClick(final int position, int targetId, final int optionType) {
        if (!appContext.isUserLogged()) {
            AppUtils.gotoLogin(this);
        } else {
            HttpClient.post().url(ApiUrls.COMMENT_PRAISE)
                    .addParam("userid", String.valueOf(appContext.getUserId()))
                    .addParam("comment_id", String.valueOf(targetId))
                    .addParam("type", String.valueOf(optionType))
                    .sign(true, null)
                    .build()
                    .execute(new JsonResponseCallback<PraiseInfo>(this,
                            PraiseInfo.class) {

                        @Override
                        public void onResponse(PraiseInfo data, int code) {
                            super.onResponse(data, code);
                            commentListAdapter.updatePraiseState(optionType, position);
                            commentAdapter.notifyDataSetChanged();
                            reportCommentPraiseEvent();
                        }
                    });
        }
    }

    /**
     * The dialog is built once with the first comment it is shown for. Its listener is replaced on
     * every call so that position is current. A deletion also posts CardRefreshEvent.
     */
    private void showDeleteCommentDialog(boolean isDelete, final int position, int commentIndex, SquareComment.SquareCommentInfo mlcti) {
        if (commentDeleteDialog == null) {
            commentDeleteDialog = new CommentDeleteDialog(this,mlcti);
        }
        commentDeleteDialog.setListener(new CommentDeleteDialog
                                                .CommentDeleteListener() {
            @Override
            public void onDeleted() {
                commentListAdapter.removeComment(position);
	            org.greenrobot.eventbus.EventBus.getDefault().post(new CardRefreshEvent(CardDetailActivity.this.position, workId, true, isFromNotice));
                commentAdapter.notifyDataSetChanged();
                commentNum = commentNum - 1;
				updateCommentCount(commentNum);
            }
        });
        commentDeleteDialog.show();
    }

	/**
	 * Removes the image at the event's position from the grid and refreshes the count.
	 */
	@org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
	public void onImgDeleteEvent(CircleEventMessage circleEventMessage) {
        imageGridView.removeImgList(circleEventMessage.getPosition());
	    emotionKeyboard.showImgNum();
	}

    /**
     * Frees the image viewer, stops EventBus delivery and cancels every request tagged with this
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (commentDeleteDialog != null) {
            commentDeleteDialog = null;
        }

        if (transferee != null) {
            transferee.destroy();
            transferee = null;
        }
        org.greenrobot.eventbus.EventBus.getDefault().unregister(mThis);
        HttpClient.getInstance().cancelTag(this);
    }

    /**
     * Finds the last comment whose id equals startOffset. If it sits past index 3, every comment
     * more than three places before it is removed in place, and the target is marked highlighted.
     * For example, a target at 7 loses indices 0 to 3 and ends at index 3. Otherwise nothing is
     * removed, targetIndex becomes that index (0 when not found), and "look all" is hidden.
     */
    public List<SquareComment.SquareCommentInfo> trimCommentsAroundTarget(List<SquareComment.SquareCommentInfo> comments) {
        List<SquareComment.SquareCommentInfo> removed = new ArrayList<SquareComment.SquareCommentInfo>();
        int targetPosi = 0;
        for (int i = 0; i < comments.size(); i++) {
            if (startOffset == comments.get(i).id) {
                targetPosi = i;
            }
        }
        if (targetPosi > 3) {
            for (int i = 0; i < comments.size(); i++) {
                if (i < targetPosi - 3) {
                    removed.add(comments.get(i));
                }
            }
            comments.removeAll(removed);
            for (int i = 0; i < comments.size(); i++) {
                if (startOffset == comments.get(i).id) {
                    targetIndex = i;
                    comments.get(i).isHelightShow = true;
                }
            }
        } else {
            targetIndex = targetPosi;
            isLocatedComment = false;
            footerHolder.setLookAllVisible(isLocatedComment);
        }
        return comments;
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(mThis, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads data.title from the topic JSON; an empty title leaves the current heading.
     */
    @Override
    public void showTopic(String topic) {
        // 话题标题显示在标题栏
        String title = JsonUtils.getJsonString(JsonUtils.getJsonString(topic, "data"), "title");
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
    }

    /**
     * Sends the read tracking event and a matching analytics event.
     */
    private void reportReadEvent() {
        HashMap<String, String> jells = new HashMap<String, String>();
        jells.put("广场_虫圈_帖子阅读", "广场_虫圈_帖子阅读");
        EventTracker.trackEvent(this, jells, "event_plaza_circle_article_read_pv",
                "event_plaza_circle_article_read_uv", 262);
        MobclickAgent.onEvent(mThis, "event_works");
    }

    /**
     * Does nothing until the post is loaded. The dialog is created once with the share listener;
     * its second flag is true only when the post has pictures.
     */
    private void showShareDialog() {
        if (cardInfo == null) {
            return;
        }
        if (messageSender != null) {
            messageSender.sendMessage("帖子分享次数", 542);
        }
        ShareContent content = ShareContentFactory.create(this, cardInfo);
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this,new ShareAction(this));
            shareDialog.setOnShareListener(shareListener);
        }
        if (cardInfo != null && cardInfo.getWorks_pic() != null && cardInfo.getWorks_pic().size() > 0) {
            shareDialog.setCardShare(true, true);
        } else {
            shareDialog.setCardShare(true, false);
        }
        shareDialog.setUmengContent(content);
        shareDialog.show();
    }

    /**
     * Sets up emoticon input and adds a single image grid as the keyboard's function panel.
     */
    public void initEmoticons() {
        SimpleCommonUtils.initEmoticonsEditText(emotionKeyboard.getEtChat());
        emotionKeyboard.setAdapter(SimpleCommonUtils.getCommonAdapter(this, emoticonListener));
        emotionKeyboard.addOnFuncKeyBoardListener(this);
        if (imageGridView == null) {
            imageGridView = new SimpleUserDefAppsGridView(this);
        }
        emotionKeyboard.addFuncView(imageGridView);
    }

    /**
     * Passes the function panel's open and close to the keyboard bar.
     */
    @Override
    public void OnFuncPop(int height) {
        emotionKeyboard.onFuncChange(true);
    }

    @Override
    public void OnFuncClose() {
        emotionKeyboard.onFuncChange(false);
    }

    /**
     * Estimates the total tag width. Each tag adds the spacing, twice the padding and textSize
     * times its length, with names longer than 6 counted as 7. With size 36, spacing 20 and
     * padding 24, "abc" adds 176 and "abcdefgh" adds 320, for 496. If that plus 10 fits the
     * display width, full names are shown; otherwise shortened ones.
     */
    public void setTagsFitWidth(List<TagInfo> list) {
        DisplayMetrics dm = new DisplayMetrics();
        CardDetailActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int textSize =  tagGroup.getTagTextSize();
        int innerSpan = tagGroup.getHorizontalSpacing();
        int paddingSpan = tagGroup.getHorizontalPadding();
        int sum = 0;
        for (int i = 0; i < list.size(); i++) {
            String name = list.get(i).getTag_name();
            if (name.length() > 6) {
                sum = innerSpan + sum + textSize * 7;
                sum = sum + 2 * paddingSpan;
            } else {
                sum = innerSpan + sum + textSize * name.length();
                sum = sum + 2 * paddingSpan;
            }
        }
        if (sum + 10 < screenWidth) {
            List<String> tagList = TagNameUtil.getTagNames(list);
            tagGroup.setTags(tagList);
        } else {
            List<String> tagList = TagNameUtil.getShortTagNames(list);
            tagGroup.setTags(tagList);
        }
    }

    /**
     * For logged-in users, adds one to this circle's stored read count while keeping its shown
     * flags; a missing record starts at 0. A stored count of 4 is saved as 5.
     */
    private void recordCircleRead(int circleId) {
        int shown3 = 0;
        int shown10 = 0;
        int readNum = 0;
        if (appContext.isUserLogged()) {
        SquareCircleTimesBean circleTime = getCircleReadRecord(circleId);
        if (circleTime != null) {
            readNum = circleTime.getReadedbumber();
            shown3 = circleTime.getIsshown3();
            shown10 = circleTime.getIsshown10();
        }
        readNum = readNum + 1;
        saveCircleReadRecord(shown3, shown10, readNum, circleId);
        }
    }

    /**
     * Returns the stored read record for the circle, or null when there is none.
     */
    private SquareCircleTimesBean getCircleReadRecord(int circleId) {
        return appContext.getApiClient().getCircleTimes(circleId);
    }

    /**
     * Saves the record together with this device's number.
     */
    private void saveCircleReadRecord(int shown3, int shown10, int readNum, int circleId) {
        SquareCircleTimesBean circleTime = new SquareCircleTimesBean();
        circleTime.setIsshown3(shown3);
        circleTime.setIsshown10(shown10);
        circleTime.setReadedbumber(readNum);
        circleTime.setCid(circleId);
        circleTime.setDevicenumber(appContext.getAppDeviceId());
        appContext.getApiClient().saveCircleTimes(circleTime);
    }
}
