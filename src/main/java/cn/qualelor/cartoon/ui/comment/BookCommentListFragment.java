/*
 * Shows a paged, pull-to-refresh list of comments for one cartoon or novel, with an input bar for
 * posting a new comment and optionally sharing it. newInstance writes the content type, book id,
 * detail object and page source into static fields, and the loaders and share methods read them
 * later. A pull-down resets pageStart to 0 and reloads the list. A pull-up continues from the
 * pageStart that the last non-empty load set. Both are routed to loadCartoonComments or
 * loadNovelComments by contentType. sendComment posts through PostReplyTask, prepends the result
 * to the shared comments list, and starts a share chain in which each share callback launches the
 * next checked platform.
 */
package cn.qualelor.cartoon.ui.comment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CommentListAdapter3;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpManager;
import cn.qualelor.cartoon.http.HttpRequest;
import cn.qualelor.cartoon.request.AuthorInfoTask;
import cn.qualelor.cartoon.request.CartoonCommentLoader;
import cn.qualelor.cartoon.request.PostReplyTask;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.emotion.view.EmoticonsEditText;
import cn.qualelor.cartoon.widget.facelayout.MutilEmoticonKeyboard;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.netlib.http.core.HttpResponse;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookCommentListFragment extends BaseFragment implements View.OnClickListener {


    public static final String BOOK_ID_KEY = "bookid";


    /**
     * 漫画评论
     */
    private static CartoonBookDetailInfo cartoonDetail;
    /**
     * 小说评论
     */
    private static NovelDetailInfo novelDetail;

    /**
     * Static, set only by newInstance. Passed on to CartoonCommentLoader, to PostReplyTask and, as
     * a string, into the cartoon share content.
     */
    private static int pageSource;

    /**
     * 内容的ID
     */
    protected static int bookId;

    /**
     * Minimum gap in milliseconds between accepted taps on the send button, enforced in onClick
     * against lastClickTime.
     */
    public static final int CLICK_INTERVAL = 1000;
    /**
     * Selects the loading and sharing branch: it is compared with cartoonType (0) and novelType
     * (1). Because it is static, every instance sees the value from the most recent newInstance
     * call. In the refresh listener, a value that is neither 0 nor 1 loads nothing.
     */
    private static int contentType = 0;
    private CheckBox wxCheckBox;
    /**
     * qqChecked, wxChecked and weiboChecked are a snapshot of the three checkboxes, taken in
     * onPosted. The share callbacks read these snapshots, not the boxes, to decide which platform
     * to chain to next.
     */
    private boolean qqChecked;
    private boolean wxChecked;
    private boolean weiboChecked;
    /**
     * True when the share layout was already visible at the moment the edit text gained focus.
     * While it is true, updateShareLayout(false) neither hides the layout nor unchecks the boxes.
     * updateShareLayout(true) clears it.
     */
    private boolean shareLayoutLocked;
    private RelativeLayout noCommentLayout;
    private ScrollView scrollView;
    protected PullToRefreshListView commentList;
    protected CommentListAdapter3 commentAdapter;
    protected String commentTitle;
    protected int pageStart; // PullToRefreshListView分页页码
    protected LoadingDialog loadingDialog; // 进度条提示框
    private MutilEmoticonKeyboard emoticonKeyboard;

    private EmoticonsEditText commentEditText;

    private ImageView emojiButton;

    /**
     * Rate gate for user actions: tryProceed guards comment item taps, canPublish guards sends,
     * and sendComment calls markNow to record a send attempt.
     */
    private PublishCooldown networkChecker;

    /**
     * Text of the post currently being sent. A send whose text equals this value is ignored.
     * onPosted and onFinished reset it to "" so that the same text can be sent again once the
     * request ends.
     */
    private String lastContent;
    private InputMethodManager inputMethodManager;
    private TextView sendButton;
    private AppContext appContext;
    /**
     * 分享布局
     */
    private LinearLayout shareLayout;
    private CheckBox weiboCheckBox;
    private CheckBox qqCheckBox;
    /**
     * 传送界面名称到后台
     */
    protected String uiName = "BookCommentListActivity";
    /**
     * The one list that the adapter renders; it is handed to the adapter's constructor. The
     * loaders, removeComment, updateComment and onPosted change it in place, and each change is
     * followed by notifyDataSetChanged so the ListView stays in step.
     */
    private List<Comment> comments = new ArrayList<Comment>();
    /**
     * Filled asynchronously by initReplyTarget and passed to PostReplyTask. A post made before
     * that task answers sends the initial empty string.
     */
    protected String replyTargetId = "";
    /**
     * 漫画类型
     */
    private int cartoonType = 0;
    /**
     * 小说类型
     */
    private int novelType = 1;
    private long lastClickTime = 0;


    /**
     * State goes into static fields instead of an arguments Bundle, so it is read from the class
     * at load and share time. When contentType is 0, object must be a CartoonBookDetailInfo; for
     * any other value it must be a NovelDetailInfo, or the cast throws ClassCastException.
     */
    public static BookCommentListFragment newInstance(int contentType, int bookId, Object object, int pageSource) {
        BookCommentListFragment fragment = new BookCommentListFragment();
        BookCommentListFragment.contentType = contentType;
        BookCommentListFragment.bookId = bookId;
        BookCommentListFragment.pageSource = pageSource;
        if (BookCommentListFragment.contentType == 0) {
            BookCommentListFragment.cartoonDetail = (CartoonBookDetailInfo) object;
        } else {
            BookCommentListFragment.novelDetail = (NovelDetailInfo) object;
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_all_comment_list, container, false);

        // appContext must be set before any load runs: both loaders return immediately while it is
        // null.
        appContext = AppUtils.getAppContext(getActivity());
        initViews(view);
        return view;
    }

    /**
     * 初始化数据
     *
     * @param view
     */
    private void initViews(View view) {


        //设置获取焦点时候EditText飞上去
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        shareLayout = (LinearLayout) view.findViewById(R.id.share_layout);
        weiboCheckBox = (CheckBox) view.findViewById(R.id.wb_checkbox);
        qqCheckBox = (CheckBox) view.findViewById(R.id.qq_checkbox);
        wxCheckBox = (CheckBox) view.findViewById(R.id.wx_checkbox);


        // scrollView holds the empty-state area. It is shown and hidden together with
        // noCommentLayout throughout the fragment.
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        //空评论界面布局
        noCommentLayout = (RelativeLayout) view.findViewById(R.id.no_comment_layout);


        //发送功能等的操作
        networkChecker = new PublishCooldown();


        //设置评论列表
        commentList = (PullToRefreshListView) view.findViewById(R.id.comments_list);
        // Enables both scroll-to-bottom and pull-up paging; each one ends in onPullUpToRefresh.
        commentList.setScrollLoadEnabled(true);
        final ListView listView = commentList.getRefreshableView();
        // Starts the first pull-down refresh, which serves as the initial load. It reaches the
        // loaders through the OnRefreshListener registered further down.
        commentList.doPullRefreshing(true, 0);
        commentList.setPullLoadEnabled(true);
        listView.setSelector(R.drawable.sel_background);
        listView.setCacheColorHint(0x00000000);
        // Any scroll state change closes the soft keyboard and the emoticon panel and resets the
        // emoji icon. emojiButton and emoticonKeyboard are assigned later in this method, so no
        // scroll event may arrive before initViews has finished.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                hideKeyboard();
                emojiButton.setImageResource(R.drawable.icon_all_face);
                if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
                    emoticonKeyboard.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });


        //设置表情键盘
        emoticonKeyboard = (MutilEmoticonKeyboard) view.findViewById(R.id.mEmoticonKeyboard);
        //设置EditText
        commentEditText = (EmoticonsEditText) view.findViewById(R.id.editText);
        //显示表情的View
        emojiButton = (ImageView) view.findViewById(R.id.iv_emoji);
        sendButton = (TextView) view.findViewById(R.id.btn_send);


        //Sticker表情键盘关联EditText
        emoticonKeyboard.setupWithEditText(commentEditText);
        //EditText设置监听
        commentEditText.setOnClickListener(this);
        //为表情的View设置监听
        emojiButton.setOnClickListener(this);
        //设置评论
        sendButton.setOnClickListener(this);
        // When the field gains focus, the listener records whether the share layout is already
        // open, then closes the emoticon panel so that only the soft keyboard shows. hideKeyboard
        // clears focus, so a later tap fires this listener again.
        commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (shareLayout.getVisibility() == View.VISIBLE) {
                        shareLayoutLocked = true;
                    } else {
                        shareLayoutLocked = false;
                    }
                    emoticonKeyboard.setVisibility(View.GONE);
                    emojiButton.setImageResource(R.drawable.icon_all_face);
                }
            }
        });

        //设置刷新的监听
        commentList.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
                // Pull-down always restarts at page 0, and refresh=true makes a non-empty result
                // replace the list instead of being appended to it.
                pageStart = 0;
                if (contentType == cartoonType) {
                    loadCartoonComments(bookId, pageStart, true);
                } else if (contentType == novelType) {
                    loadNovelComments(bookId, pageStart, true);
                }
            }

            @Override
            public void onPullUpToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
                // Pull-up reuses the pageStart left by the last non-empty load, or by posts that
                // bumped it. Example: a first load returning nextPageStart 20 makes this request
                // ask for start 20.
                if (contentType == cartoonType) {
                    loadCartoonComments(bookId, pageStart, false);
                } else if (contentType == novelType) {
                    loadNovelComments(bookId, pageStart, false);
                }
            }
        });
        //设置评论的监听
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
            }
        });

        // The adapter shares the comments list. After a delete, the callback checks only whether
        // that list has become empty and, if so, shows the empty state.
        commentAdapter = new CommentListAdapter3(getActivity(), true, comments, contentType, new CommentListAdapter3.OnCommentDeletedListener() {
            @Override
            public void onCommentDeleted(int commentId, int pageStart) {
                if (comments.size() == 0) {
                    noCommentLayout.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.VISIBLE);
                }
            }
        });
        listView.setAdapter(commentAdapter);

        // Comment taps are handled through this adapter listener, not through the ListView item
        // listener above.
        commentAdapter.setItemClickListener(new CommentListAdapter3.OnCommentItemClickListener() {
            @Override
            public void onCommentItemClick(int position) {
                // Checks run in order: cooldown gate, network connectivity, then a bounds check.
                // The bounds check covers a position that is stale because the list shrank.
                if (!networkChecker.tryProceed(getActivity())) {
                    return;
                }
                if (!appContext.isNetworkConnected()) {
                    AppUtils.showToast(getActivity(), "网络连接失败，请检查网络设置", 2000);
                    return;
                }
                if (position >= comments.size()) {
                    return;
                }
                Comment comment = comments.get(position);
                // The detail screen gets the comment id, its book id and the content type. Its
                // result returns to onActivityResult under REQUEST_CODE_DETAIL.
                Intent intent = new Intent(getActivity(), BookCommentDetailsActivity.class);
                intent.putExtra("id", comment.getId());
                intent.putExtra("bookid", comment.getBookId());
                intent.putExtra("pagetype", contentType);
                startActivityForResult(intent, BookCommentDetailsActivity.REQUEST_CODE_DETAIL);
            }
        });
        // Runs asynchronously. replyTargetId stays "" until its callback answers.
        initReplyTarget();
        loadingDialog = new LoadingDialog(getActivity(), true);


    }

    /**
     * show=true opens the layout and clears the focus lock. show=false hides the layout and
     * unchecks all three boxes only when the emoticon panel is closed and no lock is set; if the
     * panel is open, the layout is kept visible. When emoticonKeyboard is null, that is, before
     * initViews, a hide request does nothing.
     */
    public void updateShareLayout(boolean show) {
        if (show) {
            shareLayout.setVisibility(View.VISIBLE);
            shareLayoutLocked = false;
        } else {
            if (emoticonKeyboard != null) {
                if (emoticonKeyboard.getVisibility() != View.VISIBLE) {
                    if (!shareLayoutLocked) {
                        shareLayout.setVisibility(View.GONE);
                        qqCheckBox.setChecked(false);
                        wxCheckBox.setChecked(false);
                        weiboCheckBox.setChecked(false);
                    }
                } else {
                    shareLayout.setVisibility(View.VISIBLE);
                }
            }
        }


    }


    /**
     * 显示软键盘
     */
    private void showKeyboard() {
        // The field is focused first because the input method shows only for a focused view.
        // Gaining focus also runs the focus listener, which closes the emoticon panel.
        commentEditText.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) commentEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(commentEditText, 0);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Clearing focus before hiding means the next tap on the field counts as a new focus gain
        // for the focus listener.
        commentEditText.clearFocus();
        imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
    }

    /**
     * 重置表情键盘
     *
     * @param show
     */
    public void resetEmoticonKeyboard(boolean show) {
        // Acts only while the emoticon panel is open: it closes the panel and, when show is true,
        // switches to the soft keyboard. When the panel is already closed, nothing happens, and no
        // keyboard is shown either.
        if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
            emoticonKeyboard.setVisibility(View.GONE);
            emojiButton.setImageResource(R.drawable.icon_all_face);
            if (show) {
                showKeyboard();
            }
        }
    }

    /**
     * 显示或隐藏表情键盘
     */
    public void toggleEmoticonKeyboard() {
        // The soft keyboard is hidden before the panel opens so that the two do not stack. The
        // icon swap shows which of the two is active.
        if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
            emoticonKeyboard.setVisibility(View.GONE);
            emojiButton.setImageResource(R.drawable.icon_all_face);
        } else {
            hideKeyboard();
            emojiButton.setImageResource(R.drawable.icon_face_xuanzhong);
            emoticonKeyboard.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BookCommentDetailsActivity.REQUEST_CODE_DETAIL) {
            // Only RESULT_OK with data is handled. A positive del_id takes precedence over
            // updating. Example: del_id=57 removes comment 57. With del_id 0, id 57 and
            // reply_count 3, comment 57's counters are overwritten instead.
            if (data == null || resultCode != Activity.RESULT_OK) {
                return;
            }
            int delId = data.getIntExtra("del_id", 0);
            if (delId > 0) {
                removeComment(delId);
            } else {
                int id = data.getIntExtra("id", 0);
                if (id > 0) {
                    int replyCount = data.getIntExtra("reply_count", 0);
                    int praiseCount = data.getIntExtra("praise_count", 0);
                    int isPraise = data.getIntExtra("is_praise", 0);
                    updateComment(id, isPraise, praiseCount, replyCount);
                }
            }
        }
    }

    /**
     * 移除评论
     *
     * @param commentId
     */
    protected void removeComment(int commentId) {
        // Removes the first comment whose id matches. The break matters because removal shifts
        // later indices and leaves count one too high. An id that is not in the list changes
        // nothing.
        int count = comments.size();
        for (int i = 0; i < count; i++) {
            if (comments.get(i).getId() == commentId) {
                comments.remove(i);
                commentAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * 更新评论
     *
     * @param id
     * @param isPraise
     * @param praiseCount
     * @param replyCount
     */
    protected void updateComment(int id, int isPraise, int praiseCount, int replyCount) {
        // Changes the Comment object in place. The adapter holds the same object, so
        // notifyDataSetChanged is enough to redraw the new counters.
        int count = comments.size();
        for (int i = 0; i < count; i++) {
            Comment comment = comments.get(i);
            if (comment.getId() == id) {
                comment.setReplyCount(replyCount);
                comment.setIsPraise(isPraise);
                comment.setPraiseCount(praiseCount);
                commentAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * 加载漫画评论列表
     *
     * @param id 漫画评论所属漫画的ID，不是评论ID
     * @param pageStart 分页起始编号，第一次加载或刷新时，传入0
     * @param refresh 是否刷新，下拉刷新传入true
     */
    protected void loadCartoonComments(int id, final int pageStart, final boolean refresh) {
        // A null appContext means the view was never created, so the load is skipped without
        // touching the list or the refresh indicator.
        if (appContext == null) {
            return;
        }
        int userId = appContext.getUserId();
        new CartoonCommentLoader(appContext, pageStart, id, 0,
                new CartoonCommentLoader.CommentListCallback() {

                    @Override
                    public void onLoaded(int myCommentCount, int nextPageStart, int pageSize, List<Comment> comments,
                                  int ownerCommentCount, int ownerReplyCount) {
                        // A non-empty page either replaces the list (refresh) or is appended
                        // (pull-up), and pageStart moves to nextPageStart. An empty page leaves
                        // pageStart unchanged, so the next pull-up asks for the same start again.
                        // Only an empty refresh shows the empty state.
                        if (!comments.isEmpty()) {
                            if (refresh) {
                                BookCommentListFragment.this.comments.clear();
                            }
                            BookCommentListFragment.this.comments.addAll(comments);
                            BookCommentListFragment.this.pageStart = nextPageStart;
                            if (noCommentLayout != null) {
                                noCommentLayout.setVisibility(View.GONE);
                                scrollView.setVisibility(View.GONE);
                            }
                        } else if (refresh) {
                            noCommentLayout.setVisibility(View.VISIBLE);
                            scrollView.setVisibility(View.VISIBLE);
                        }
                        if (refresh) {
                            commentList.onPullDownRefreshComplete();
                        } else {
                            commentList.onPullUpRefreshComplete();
                        }
                        commentAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(RequestError error) {
                    }

                    @Override
                    public void onFinish() {
                        // onError is empty, so this finishing callback is what closes the loading
                        // dialog and the refresh indicator for the cartoon loader.
                        loadingDialog.dismiss();
                        if (refresh) {
                            commentList.onPullDownRefreshComplete();
                        } else {
                            commentList.onPullUpRefreshComplete();
                        }
                    }
                }, userId, pageSource, 1).start();
    }

    /**
     * 检查登录状态
     *
     * @return
     */
    protected boolean checkLogin() {
        // Passes no prompt listener. The boolean result alone decides whether sendComment
        // continues.
        return AppUtils.ensureLogin(getActivity(), (PromptDialog.OnPromptListener) null);
    }

    /**
     * 发送评论
     */
    protected void sendComment() {
        // Gates run in order: publish cooldown, login, bound mobile number, then the cooldown
        // mark. After that come blank, length and duplicate checks. Because markNow runs before
        // the content checks, a rejected blank or over-long attempt still counts as a send for the
        // cooldown.
        if (!networkChecker.canPublish(getActivity())) {
            return;
        }
        if (!checkLogin()) {
            return;
        }
        if (TextUtils.isEmpty(appContext.getMobile())) {//发帖验证
            AppUtils.showPostVerifyDialog(getContext());
            return;
        }
        networkChecker.markNow();
        String content = commentEditText.getText().toString();
        if (StringUtils.isBlank(content)) {
            AppUtils.showMessage(getActivity(), getString(R.string.square_comment_alert));
            return;
        }
        // Length counts UTF-16 chars via String.length, so a character outside the Basic
        // Multilingual Plane counts as two. Example: 140 chars are accepted, 141 are rejected with
        // the too-long message.
        int textLength = content.length();
        if (textLength > 140) {
            AppUtils.showMessage(getActivity(), getString(R.string.input_length_to_long));
            return;
        } else if (textLength < 0) {
            AppUtils.showMessage(getActivity(), getString(R.string.input_length_to_short));
            return;
        }
        // Drops a second send of the same text while the first is still in flight, because
        // lastContent is cleared only by the post callbacks.
        if (content.equals(lastContent)) {
            return;
        }
        lastContent = content;
        if (appContext == null) {
            return;
        }
        int authorId = appContext.getUserId();
        // The reply target is the value initReplyTarget has loaded so far. setType must be called
        // before start so that the task knows the content type.
        PostReplyTask replyTask = new PostReplyTask(appContext, authorId, bookId, pageSource,
                lastContent, replyTargetId, 0, 0, new PostReplyTask.PostCallback() {
            @Override
            public void onPosted(Comment comment, String reply, int authorId) {
                MobclickAgent.onEvent(getContext(), "event_discuss_num");
                EventTracker.track(getContext(), "event_discuss_num", 0, null);
                if (comment != null) {
                    // The new comment goes to the top of the list, and pageStart is advanced by
                    // one at the same time the list grows by one.
                    comments.add(0, comment);
                    pageStart++;
                    commentAdapter.notifyDataSetChanged();
                }
                // The share text is read from the field before it is cleared. It is the text still
                // shown in the field, not necessarily lastContent.
                String shareText = commentEditText.getText().toString();
                commentEditText.setText("");
                lastContent = "";
                // The checkbox state is frozen into fields here, so the chained share callbacks
                // keep using the choice made at posting time.
                if (qqCheckBox.isChecked()) {
                    qqChecked = true;
                } else {
                    qqChecked = false;
                }
                if (wxCheckBox.isChecked()) {
                    wxChecked = true;
                } else {
                    wxChecked = false;
                }
                if (weiboCheckBox.isChecked()) {
                    weiboChecked = true;
                } else {
                    weiboChecked = false;
                }

                // Only the first checked platform is started here, in the order QQ, WeChat, Weibo
                // for cartoons and WeChat, QQ, Weibo for novels. The remaining platforms are
                // launched from the share callbacks.
                if (contentType == cartoonType) {
                    if (qqChecked) {
                        shareCartoon(shareText, 4);
                    } else if (wxChecked) {
                        shareCartoon(shareText, 2);
                    } else if (weiboChecked) {
                        shareCartoon(shareText, 0);
                    }
                } else {
                    if (wxChecked) {
                        shareNovel(shareText, 2);
                    } else if (qqChecked) {
                        shareNovel(shareText, 4);
                    } else if (weiboChecked) {
                        shareNovel(shareText, 0);
                    }
                }

                // The share-attempt event is counted once per post, whatever the number of
                // platforms checked.
                if (wxChecked || qqChecked || weiboChecked) {
                    MobclickAgent.onEvent(getContext(), "event_discuss_share_num");
                    EventTracker.track(getContext(), "event_discuss_share_num", 0, null);
                }
                hideKeyboard();
                resetEmoticonKeyboard(false);
                // The first comment posted on an empty book replaces the empty-state view with the
                // list.
                if (noCommentLayout.getVisibility() == View.VISIBLE) {
                    noCommentLayout.setVisibility(View.GONE);
                    scrollView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFinished() {
                // Resetting lastContent here lets the same text be sent again once the request has
                // ended.
                lastContent = "";
            }

            @Override
            public void onCodeReceived(final int errorCode) {
                // The callback is posted to the UI thread because it touches the EditText. Only
                // code 75 clears the input; any other code leaves it unchanged.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode == 75) {
                            commentEditText.setText("");
                        }
                    }
                });
            }
        });
        replyTask.setType(contentType);
        replyTask.start();
    }

    /**
     * 分享漫画评论
     *
     * @param text
     * @param shareType
     */
    public void shareCartoon(final String text, final int shareType) {
        // Does nothing when no cartoon detail is set. shareType 4 is checked against QQ, 2 against
        // WeChat and 0 against Weibo. If the app for the requested platform is missing, a toast is
        // shown and the chain falls through to the next checked platform. Example: QQ and Weibo
        // are checked and QQ is not installed, so the toast appears and shareCartoon(text, 0)
        // runs.
        if (cartoonDetail != null) {
            if (shareType == 4 && !UMShareAPI.get(getContext()).isInstall((Activity) getContext(), SHARE_MEDIA.QQ)) {
                AppUtils.showToast(getContext(), getContext().getString(R.string.uninstall_qq), Toast.LENGTH_SHORT);
                if (wxChecked) {
                    shareCartoon(text, 2);
                } else if (weiboChecked) {
                    shareCartoon(text, 0);
                }
            } else if (shareType == 2 && !UMShareAPI.get(getContext()).isInstall((Activity) getContext(), SHARE_MEDIA.WEIXIN)) {
                if (weiboChecked) {
                    shareCartoon(text, 0);
                }
                AppUtils.showToast(getContext(), getContext().getString(R.string.uninstall_weixin), Toast.LENGTH_SHORT);
            } else if (shareType == 0 && !UMShareAPI.get(getContext()).isInstall((Activity) getContext(), SHARE_MEDIA.SINA)) {
                AppUtils.showToast(getContext(), getContext().getString(R.string.uninstall_sina), Toast.LENGTH_SHORT);
            } else {
                if (shareType == 0) {
                    AppUtils.showNotice(getActivity(), "正在分享到微博...");
                } else if (shareType == 2) {
                    AppUtils.showNotice(getActivity(), "正在分享到微信...");
                } else {
                    AppUtils.showNotice(getActivity(), "正在分享到QQ空间...");
                }
                // Page source and book id are passed as strings built from the static fields,
                // together with the detail's thumbnail and title.
                ShareContent content = ShareContentFactory.createCartoonContent(getActivity(), cartoonDetail.getThumb(), cartoonDetail.getTitle(), pageSource + "",
                        cartoonDetail.getId() + "",
                        text, shareType);
                ShareAction shareAction = new ShareAction(getActivity());
                ShareContentFactory.share(shareAction, shareType, new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        Toast.makeText(getActivity(), "分享成功", Toast.LENGTH_SHORT).show();
                        // Chaining is driven by the finished platform's enum name. After
                        // WEIXIN_CIRCLE, Weibo follows if checked. After QZONE, WeChat follows, or
                        // else Weibo. SINA ends the chain. The overall success event fires only
                        // where the code treats this platform as the last one: WEIXIN_CIRCLE with
                        // neither QQ nor Weibo checked, QZONE without Weibo, and always for SINA.
                        if (share_media.name().equals("WEIXIN_CIRCLE")) {
                            if (weiboChecked) {
                                shareCartoon(text, 0);
                            }
                            MobclickAgent.onEvent(getContext(), "event_discuss_share_success_circleoffriends_num");
                            EventTracker.track(getContext(), "event_discuss_share_success_circleoffriends_num", 0, null);
                            if (qqChecked || weiboChecked) { // 非最后一条分享，不算分享成功
                            } else {
                                MobclickAgent.onEvent(getContext(), "event_discuss_share_success_num");
                                EventTracker.track(getContext(), "event_discuss_share_success_num", 0, null);
                            }
                        } else if (share_media.name().equals("QZONE")) {
                            if (wxChecked) {
                                shareCartoon(text, 2);
                            } else if (weiboChecked) {
                                shareCartoon(text, 0);
                            }
                            MobclickAgent.onEvent(getContext(), "event_discuss_share_success_qzone_num");
                            EventTracker.track(getContext(), "event_discuss_share_success_qzone_num", 0, null);
                            // Example: with QQ and Weibo checked, a QZONE success starts Weibo and
                            // records only the qzone event; the overall event is recorded later,
                            // in the SINA branch.
                            if (weiboChecked) {

                            } else {
                                MobclickAgent.onEvent(getContext(), "event_discuss_share_success_num");
                                EventTracker.track(getContext(), "event_discuss_share_success_num", 0, null);
                            }
                        } else if (share_media.name().equals("SINA")) {
                            MobclickAgent.onEvent(getContext(), "event_discuss_share_success_weibo_num");
                            EventTracker.track(getContext(), "event_discuss_share_success_weibo_num", 0, null);
                            MobclickAgent.onEvent(getContext(), "event_discuss_share_success_num");
                            EventTracker.track(getContext(), "event_discuss_share_success_num", 0, null);

                        }

                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        // A failed share continues the chain to the same next platform as a
                        // success would, but records no success events. One failure therefore does
                        // not stop the remaining shares.
                        Toast.makeText(getActivity(), "分享失败", Toast.LENGTH_SHORT).show();
                        if (share_media.name().equals("WEIXIN_CIRCLE")) {
                            if (weiboChecked) {
                                shareCartoon(text, 0);
                            }
                        } else if (share_media.name().equals("QZONE")) {
                            if (wxChecked) {
                                shareCartoon(text, 2);
                            } else if (weiboChecked) {
                                shareCartoon(text, 0);
                            }
                        } else if (share_media.name().equals("SINA")) {

                        }

                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        // A cancel is treated like a failure: after the message, the chain still
                        // moves on to the next checked platform.
                        AppUtils.showMessage(getActivity(), "取消分享");
                        if (share_media.name().equals("WEIXIN_CIRCLE")) {
                            if (weiboChecked) {
                                shareCartoon(text, 0);
                            }
                        } else if (share_media.name().equals("QZONE")) {
                            if (wxChecked) {
                                shareCartoon(text, 2);
                            } else if (weiboChecked) {
                                shareCartoon(text, 0);
                            }
                        } else if (share_media.name().equals("SINA")) {

                        }
                    }
                }, content);
            }
        }
    }


    /**
     * 分享小说评论
     *
     * @param text
     * @param shareType
     */
    public void shareNovel(final String text, final int shareType) {
        // Same structure as shareCartoon but guarded by novelDetail. The novel success chain runs
        // WEIXIN_CIRCLE to QQ (or else Weibo), then QZONE to Weibo, and SINA ends it. The overall
        // success event follows the same last-platform rule.
        if (novelDetail != null) {
            if (shareType == 4 && !UMShareAPI.get(getContext()).isInstall((Activity) getContext(), SHARE_MEDIA.QQ)) {
                AppUtils.showToast(getContext(), getContext().getString(R.string.uninstall_qq), Toast.LENGTH_SHORT);
                if (wxChecked) {
                    shareCartoon(text, 2);
                } else if (weiboChecked) {
                    shareCartoon(text, 0);
                }
            } else if (shareType == 2 && !UMShareAPI.get(getContext()).isInstall((Activity) getContext(), SHARE_MEDIA.WEIXIN)) {
                if (weiboChecked) {
                    shareCartoon(text, 0);
                }
                AppUtils.showToast(getContext(), getContext().getString(R.string.uninstall_weixin), Toast.LENGTH_SHORT);
            } else if (shareType == 0 && !UMShareAPI.get(getContext()).isInstall((Activity) getContext(), SHARE_MEDIA.SINA)) {
                AppUtils.showToast(getContext(), getContext().getString(R.string.uninstall_sina), Toast.LENGTH_SHORT);
            } else {
                if (shareType == 0) {
                    AppUtils.showNotice(getActivity(), "正在分享到微博...");
                } else if (shareType == 2) {
                    AppUtils.showNotice(getActivity(), "正在分享到微信...");
                } else {
                    AppUtils.showNotice(getActivity(), "正在分享到QQ空间...");
                }
                // Novel share content is built from the whole NovelDetailInfo plus the comment
                // text and share type, not from individual fields.
                ShareContent content = ShareContentFactory.createNovelContent(novelDetail, text, getActivity(), shareType);
                ShareAction shareAction = new ShareAction(getActivity());
                ShareContentFactory.share(shareAction, shareType, new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {

                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        AppUtils.showMessage(getActivity(), "分享成功");
                        if (share_media.name().equals("WEIXIN_CIRCLE")) {
                            // Example: with WeChat and QQ checked, a WEIXIN_CIRCLE success starts
                            // shareNovel(text, 4) and skips the overall success event, since QQ is
                            // still to come.
                            if (qqChecked) {
                                shareNovel(text, 4);
                            } else if (weiboChecked) {
                                shareNovel(text, 0);
                            }
                            MobclickAgent.onEvent(getContext(), "event_discuss_share_success_circleoffriends_num");
                            EventTracker.track(getContext(), "event_discuss_share_success_circleoffriends_num", 0, null);
                            if (qqChecked || weiboChecked) { // 非最后一条分享，不算分享成功
                            } else {
                                MobclickAgent.onEvent(getContext(), "event_discuss_share_success_num");
                                EventTracker.track(getContext(), "event_discuss_share_success_num", 0, null);
                            }
                        } else if (share_media.name().equals("QZONE")) {
                            if (weiboChecked) {
                                shareNovel(text, 0);
                            }
                            MobclickAgent.onEvent(getContext(), "event_discuss_share_success_qzone_num");
                            EventTracker.track(getContext(), "event_discuss_share_success_qzone_num", 0, null);
                            if (weiboChecked) {

                            } else {
                                MobclickAgent.onEvent(getContext(), "event_discuss_share_success_num");
                                EventTracker.track(getContext(), "event_discuss_share_success_num", 0, null);
                            }
                        } else if (share_media.name().equals("SINA")) {
                            MobclickAgent.onEvent(getContext(), "event_discuss_share_success_weibo_num");
                            EventTracker.track(getContext(), "event_discuss_share_success_weibo_num", 0, null);
                            MobclickAgent.onEvent(getContext(), "event_discuss_share_success_num");
                            EventTracker.track(getContext(), "event_discuss_share_success_num", 0, null);
                        }
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        // After a failure, the branches below pick the next call from the same
                        // snapshot flags.
                        AppUtils.showMessage(getActivity(), "分享失败");
                        if (share_media.name().equals("WEIXIN_CIRCLE")) {
                            if (qqChecked) {
                                shareCartoon(text, 3);
                            } else if (weiboChecked) {
                                shareCartoon(text, 0);
                            }
                        } else if (share_media.name().equals("QZONE")) {
                            if (weiboChecked) {
                                shareCartoon(text, 0);
                            }
                        } else if (share_media.name().equals("SINA")) {

                        }
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        AppUtils.showMessage(getActivity(), "取消分享");
                        if (share_media.name().equals("WEIXIN_CIRCLE")) {
                            if (qqChecked) {
                                shareCartoon(text, 3);
                            } else if (weiboChecked) {
                                shareCartoon(text, 0);
                            }
                        } else if (share_media.name().equals("QZONE")) {
                            if (weiboChecked) {
                                shareCartoon(text, 0);
                            }
                        } else if (share_media.name().equals("SINA")) {

                        }

                    }
                }, content);
            }

        }
    }


    /**
     * 读取回复目标
     */
    protected void initReplyTarget() {
        // Only the replyTarget argument is kept; the other callback values are ignored. On failure
        // replyTargetId keeps its previous value, which is "" if the task never succeeded.
        new AuthorInfoTask(getActivity(), new AuthorInfoTask.ReplyTargetCallback() {

            @Override
            public void onLoaded(String answerText, String replyDetail, String replyTarget, String commentId) {
                replyTargetId = replyTarget;
            }

            @Override
            public void onFailed() {

            }
        }).start();
    }

    /**
     * 加载评论列表,小说发表的时候commentId传递的是bookId
     *
     * @param pageStart
     * @param refresh
     */
    public void loadNovelComments(final int commentId, final int pageStart, final boolean refresh) {
        // Builds the request parameters directly. userid is sent as 0 when no user is logged in,
        // and start carries the paging position. The list-handling rules match
        // loadCartoonComments: an empty page leaves pageStart unchanged.
        if (appContext == null) {
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ui", uiName);
        params.put("ui_id", 0);
        params.put("bid", commentId);// 书的id
        params.put("userid", appContext.isUserLogged() ? appContext.getUserId() : 0);// 用户的id
        params.put("start", pageStart);
        params.put("type", 0);
        params.put("commentid", 0);
        HttpRequest request = new HttpRequest(HttpManager.getInstance(getActivity()).getClient(), getActivity(),
                ApiEndpoints.commentUrl, params, null, false, new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(Object response, int myCommentCount,
                          int nextPageStart, int pageSize, int code) {
                // The response is cast unchecked to ArrayList<Comment>, so this listener depends
                // on the request returning that list type for this endpoint.
                ArrayList<Comment> result = (ArrayList<Comment>) response;
                if (!result.isEmpty()) {
                    if (refresh) {
                        comments.clear();
                    }
                    comments.addAll(result);
                    BookCommentListFragment.this.pageStart = nextPageStart;
                    if (noCommentLayout != null) {
                        noCommentLayout.setVisibility(View.GONE);
                        scrollView.setVisibility(View.GONE);
                    }
                } else if (refresh) {
                    noCommentLayout.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.VISIBLE);
                }
                if (refresh) {
                    commentList.onPullDownRefreshComplete();
                } else {
                    commentList.onPullUpRefreshComplete();
                }
                commentAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(HttpResponse response) {
                // A failure only ends the pull indicator. The list and pageStart stay as they
                // were, so pulling again retries the same page.
                if (refresh) {
                    commentList.onPullDownRefreshComplete();
                } else {
                    commentList.onPullUpRefreshComplete();
                }
            }

            @Override
            public void onError(com.netlib.http.core.RequestError error) {
                // On error the loading dialog is dismissed as well as the refresh indicator.
                loadingDialog.dismiss();
                if (refresh) {
                    commentList.onPullDownRefreshComplete();
                } else {
                    commentList.onPullUpRefreshComplete();
                }

            }
        });
        request.execute();
    }

    @Override
    public void onClick(View v) {
        // Send taps are throttled by wall-clock time, and lastClickTime moves only when a tap is
        // accepted. Example: taps at 5000, 5800 and 6100 ms; the first is accepted, the second is
        // dropped (800 ≤ 1000) and the third is accepted (1100 > 1000).
        switch (v.getId()) {
            case R.id.btn_send://设置按钮的监听
                long now = Calendar.getInstance().getTimeInMillis();
                if (now - lastClickTime > CLICK_INTERVAL) {
                    lastClickTime = now;
                    sendComment();
                }
                break;
            case R.id.editText://点击EditText时，收起Sticker键盘
                resetEmoticonKeyboard(true);
                break;
            case R.id.iv_emoji:
                toggleEmoticonKeyboard();
                break;
            default:
                break;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // After the superclass teardown, destroy is called on every non-null GifTextView the
        // adapter has tracked. Both the adapter and its list are null-checked, because creating
        // the view may never have happened.
        if (commentAdapter != null && commentAdapter.gifTexts != null) {
            for (GifTextView gifTextView : commentAdapter.gifTexts) {
                if (gifTextView != null) {
                    gifTextView.destroy();
                }
            }
        }
    }

}
