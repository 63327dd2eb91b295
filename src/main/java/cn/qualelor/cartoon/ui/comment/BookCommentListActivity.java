/*
 * Shows a pull-to-refresh, paged list of comments for one book, and lets the user write, post and
 * optionally share a comment with a text box and an emoticon panel. The book id and a page type
 * come from the launching intent, and the page type picks the loader: CartoonCommentLoader when it
 * is 0, and a generic HttpRequest when it is 1. Both loaders fill the same comments list that
 * backs CommentListAdapter3, and both use pageStart as the paging cursor. Posting goes through
 * PostReplyTask with a topicId fetched once at creation. Results from the detail screen are merged
 * back into the list in onActivityResult.
 */
package cn.qualelor.cartoon.ui.comment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.request.AuthorInfoTask;
import cn.qualelor.cartoon.request.CartoonCommentLoader;
import cn.qualelor.cartoon.request.PostReplyTask;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.emotion.view.EmoticonsEditText;
import cn.qualelor.cartoon.widget.facelayout.MutilEmoticonKeyboard;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.netlib.http.core.HttpResponse;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookCommentListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent key for the book id. onCreate reads it as an int or as a numeric string, and the item
     * click listener reuses it when opening the detail screen.
     */
    public final static String BOOK_ID_EXTRA = "bookid";
    public final static int REQUEST_CODE = 1000;

    /**
     * Share targets for a new comment; their states are read only once a post succeeds.
     */
    private CheckBox wxCheckBox, qqCheckBox;
    protected String pageName = "BookCommentListActivity";
    protected int bookId;
    protected String bookIdText;
    protected LoadingDialog loadingDialog;
    protected PullToRefreshListView commentListView;
    protected CommentListAdapter3 commentAdapter;
    /**
     * Data behind the list. It is handed to the adapter at construction, and every change to it
     * here is followed by notifyDataSetChanged.
     */
    private List<Comment> comments = new ArrayList<Comment>();
    /**
     * Paging cursor. A pull-down resets it to 0, each non-empty load sets it to the lastPage value
     * the response reports, a pull-up sends it back, and a successful post advances it by one.
     */
    protected int pageStart;
    private MutilEmoticonKeyboard emoticonKeyboard;
    private EmoticonsEditText inputEditText;

    /**
     * Text of the post in flight. sendComment ignores a second send of identical text until
     * onPosted or onFinished clears this field.
     */
    private String lastSentContent;
    /**
     * Starts empty and is filled by fetchTopicId's callback; sendComment passes whatever value it
     * holds at that moment.
     */
    protected String topicId = "";

    /**
     * Read from the "type" extra. Only 0 (typeCartoon) and 1 (typeNovel) start a load on refresh.
     * Any value other than typeCartoon takes the novel share path.
     */
    private int pageType = 0;
    private CheckBox wbCheckBox;
    /**
     * Snapshot of the three checkboxes taken in onPosted. The share callbacks read these instead
     * of the boxes, because closing the keyboard makes the layout listener uncheck the boxes.
     */
    private boolean wxChecked, qqChecked, wbChecked;
    private CartoonBookDetailInfo bookDetail;
    private NovelDetailInfo novelDetail;

    private LinearLayout shareLayout;
    private RelativeLayout rootView;

    private AppContext appContext;

    private ImageView emojiButton;
    private TextView sendButton;
    private InputMethodManager inputMethodManager;
    /**
     * Gate used before opening a comment and before posting; sendComment also calls markNow on it
     * once the login check passes.
     */
    private PublishCooldown loginGuard;
    private int typeCartoon = 0;
    private int typeNovel = 1;
    /**
     * Set when the text box gains focus while the share row is already visible. It stops the
     * layout listener from hiding the row and clearing the boxes before the keyboard has finished
     * opening, and is reset once the keyboard is detected open.
     */
    private boolean ignoreKeyboardHide;
    /**
     * Time of the last accepted send click, used to debounce the send button in onClick.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(pageName);
        // The content view is set only when an app context exists; every findViewById below
        // assumes it was set.
        appContext = AppUtils.getAppContext(this);
        if (appContext != null) {
            setContentView(R.layout.book_comment_list);
        }

        // ADJUST_RESIZE makes the root layout shrink when the soft keyboard opens, which is what
        // the height check in the global layout listener measures.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        Intent intent = getIntent();
        // A book id sent as a String makes getIntExtra return the default 0, so the string form is
        // tried next. For example, "123" parses to 123. A non-numeric string throws
        // NumberFormatException.
        bookId = intent.getIntExtra(BOOK_ID_EXTRA, 0);

        if (bookId == 0) {
            bookIdText = intent.getStringExtra(BOOK_ID_EXTRA);
            if (bookIdText != null) {
                bookId = Integer.parseInt(bookIdText);
            }
        }

        // Either of these may be null; the matching share method then does nothing.
        bookDetail = (CartoonBookDetailInfo) intent.getSerializableExtra("bookinfo");
        novelDetail = (NovelDetailInfo) intent.getSerializableExtra("novelbookinfo");

        rootView = (RelativeLayout) findViewById(R.id.rootview);
        // The listener uses shareLayout, emoticonKeyboard and the checkboxes, which are assigned
        // further down. Global layout callbacks are delivered after onCreate returns, so those
        // fields are set by then.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The window's root height minus this layout's height. With the keyboard open, for
                // example a 1920 px root and a 1100 px layout, the difference is 820, which is
                // over 100, so the share row is shown.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                if (heightDiff > 100) {
                    shareLayout.setVisibility(LinearLayout.VISIBLE);
                    ignoreKeyboardHide = false;
                } else {
                    // An open emoticon panel counts as still composing, so the share row stays
                    // visible even though the keyboard is closed.
                    if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
                        shareLayout.setVisibility(LinearLayout.VISIBLE);
                    } else {
                        // Both the keyboard and the panel are closed, so the row is hidden and all
                        // share choices are dropped, unless focus has just arrived with the row
                        // already visible.
                        if (!ignoreKeyboardHide) {
                            shareLayout.setVisibility(LinearLayout.GONE);
                            qqCheckBox.setChecked(false);
                            wxCheckBox.setChecked(false);
                            wbCheckBox.setChecked(false);
                        }
                    }
                }
            }
        });
        // Must be read before the refresh listener and the adapter below use it.
        pageType = intent.getIntExtra("type", 0);

        findViewById(R.id.back_layout).setOnClickListener(AppUtils.createBackListener(this));
        TextView titleView = (TextView) findViewById(R.id.title_txt);
        titleView.setText(getResources().getString(R.string.all_comment));

        shareLayout = (LinearLayout) findViewById(R.id.share_layout);

        wbCheckBox = (CheckBox) findViewById(R.id.wb_checkbox);
        qqCheckBox = (CheckBox) findViewById(R.id.qq_checkbox);
        wxCheckBox = (CheckBox) findViewById(R.id.wx_checkbox);

        loginGuard = new PublishCooldown();

        commentListView = (PullToRefreshListView) findViewById(R.id.comments_list);
        commentListView.setScrollLoadEnabled(true);
        ListView listView = commentListView.getRefreshableView();
        // Requests the initial pull-down refresh; the refresh listener registered below performs
        // the actual load.
        commentListView.doPullRefreshing(true, 0);
        commentListView.setPullLoadEnabled(true);
        listView.setSelector(R.drawable.sel_background);

        listView.setCacheColorHint(Color.TRANSPARENT);
        // Any scroll state change closes both the soft keyboard and the emoticon panel and resets
        // the emoji icon, so a scroll always ends composing.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideInputMethod();
                emojiButton.setImageResource(R.drawable.icon_all_face);
                if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
                    emoticonKeyboard.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

        });
        emoticonKeyboard = (MutilEmoticonKeyboard) findViewById(R.id.mEmoticonKeyboard);
        inputEditText = (EmoticonsEditText) findViewById(R.id.editText);
        emojiButton = (ImageView) findViewById(R.id.iv_emoji);
        sendButton = (TextView) findViewById(R.id.btn_send);

        // Lets the emoticon panel insert into this text box.
        emoticonKeyboard.setupWithEditText(inputEditText);
        inputEditText.setOnClickListener(this);
        emojiButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Remembers whether the share row was already showing, then closes the emoticon
                // panel because the soft keyboard takes over on focus.
                if (b) {
                    if (shareLayout.getVisibility() == View.VISIBLE) {
                        ignoreKeyboardHide = true;
                    } else {
                        ignoreKeyboardHide = false;
                    }
                    emoticonKeyboard.setVisibility(View.GONE);
                    emojiButton.setImageResource(R.drawable.icon_all_face);
                }
            }
        });

        commentListView.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> rv) {
                // A pull-down restarts from offset 0 with isRefresh true, so the first non-empty
                // page replaces the list rather than appending to it.
                pageStart = 0;
                if (pageType == typeCartoon) {
                    loadCommentsByTask(bookId, pageStart, true);
                } else if (pageType == typeNovel) {
                    loadCommentsByRequest(bookId, pageStart, true);
                }
            }

            @Override
            public void onPullUpToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> rv) {
                // A pull-up continues from the cursor with isRefresh false, so new items are
                // appended.
                if (pageType == typeCartoon) {
                    loadCommentsByTask(bookId, pageStart, false);
                } else if (pageType == typeNovel) {
                    loadCommentsByRequest(bookId, pageStart, false);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        commentAdapter = new CommentListAdapter3(this, comments, pageType, new CommentListAdapter3.OnCommentDeletedListener() {
            @Override
            public void onCommentDeleted(int id, int errCode) {

            }
        });
        listView.setAdapter(commentAdapter);
        commentAdapter.setItemClickListener(new CommentListAdapter3.OnCommentItemClickListener() {
            @Override
            public void onCommentItemClick(int position) {
                // The bounds check guards against a position that is stale after the list changed.
                // The detail screen is opened for a result so that onActivityResult can apply
                // deletes and count changes.
                if (loginGuard.tryProceed(BookCommentListActivity.this)) {
                    if (!appContext.isNetworkConnected()) {
                        AppUtils.showToast(BookCommentListActivity.this, "网络连接失败，请检查网络设置", 2000);
                    } else {
                        if (position < comments.size()) {
                            Comment comment = comments.get(position);
                            Intent intent = new Intent(mThis, BookCommentDetailsActivity.class);
                            intent.putExtra("id", comment.getId());
                            // The book id comes from the comment itself rather than from this
                            // screen's bookId.
                            intent.putExtra(BOOK_ID_EXTRA, comment.getBookId());
                            intent.putExtra("pagetype", pageType);
                            startActivityForResult(intent, BookCommentDetailsActivity.REQUEST_CODE_DETAIL);
                        }
                    }
                }
            }
        });

        // Started during creation so that topicId is normally filled before the user posts.
        fetchTopicId();
        // This dialog is dismissed only by loader callbacks: onFinish for the cartoon loader, and
        // each of the three listener methods for the novel request.
        loadingDialog = new LoadingDialog(this, true);
        loadingDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the GIF views the adapter collected; null entries in its collection are
        // skipped.
        if (commentAdapter != null) {
            if (commentAdapter.gifTexts != null) {
                for (GifTextView gifTextView : commentAdapter.gifTexts) {
                    if (gifTextView != null)
                        gifTextView.destroy();
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        // Only the key-up of Back is intercepted, and only while the emoticon panel is open. It
        // closes the panel and consumes the event; every other key event goes to the normal
        // dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK && emoticonKeyboard.getVisibility() == View.VISIBLE) {
            emoticonKeyboard.setVisibility(View.GONE);
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    private void showInputMethod() {
        // Focus comes first so that showSoftInput targets a focused view.
        inputEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) inputEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputEditText, 0);

    }

    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Clearing focus lets the next tap on the text box fire the focus listener again.
        inputEditText.clearFocus();
        imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
    }

    /**
     * Does nothing when the panel is already hidden. In that case the keyboard is not shown even
     * when isShowKeyboard is true.
     */
    public void hideEmoticonKeyboard(boolean isShowKeyboard) {
        if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
            emoticonKeyboard.setVisibility(View.GONE);
            emojiButton.setImageResource(R.drawable.icon_all_face);
            if (isShowKeyboard) {
                showInputMethod();
            }
        }
    }

    public void toggleEmoticonKeyboard() {
        if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
            emoticonKeyboard.setVisibility(View.GONE);
            emojiButton.setImageResource(R.drawable.icon_all_face);
        } else {
            // The soft keyboard is closed before the panel opens, so the two never overlap. The
            // icon switches to its selected state.
            hideInputMethod();
            emojiButton.setImageResource(R.drawable.icon_face_xuanzhong);
            emoticonKeyboard.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        System.out.print(keyCode + "=======");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A positive del_id means the comment was deleted. Otherwise a positive id carries the new
        // reply, praise and praised-state values to copy into the list.
        if (requestCode == BookCommentDetailsActivity.REQUEST_CODE_DETAIL && data != null && resultCode == RESULT_OK) {
            int delId = data.getIntExtra("del_id", 0);

            if (delId > 0) {
                removeComment(delId);
            } else {
                int id = data.getIntExtra("id", 0);
                if (id > 0) {
                    int reply_count = data.getIntExtra("reply_count", 0);
                    int praise_count = data.getIntExtra("praise_count", 0);
                    int is_praise = data.getIntExtra("is_praise", 0);
                    updateComment(id, is_praise, praise_count, reply_count);
                }
            }
        }
        // Every result is forwarded to the Umeng share API, whatever its request code, so share
        // flows started here can complete.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    protected void removeComment(int commentId) {

        int len = comments.size();
        // Only the first comment with this id is removed. The loop breaks right after remove, so
        // the stale len and the shifted indexes are never used.
        for (int i = 0; i < len; i++) {
            if (comments.get(i).getId() == commentId) {
                comments.remove(i);
                commentAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    protected void updateComment(int commentId, int isPraise, int praiseCount, int replyCount) {
        int len = comments.size();
        // Updates the first comment with a matching id in place, then redraws.
        for (int i = 0; i < len; i++) {
            Comment comment = comments.get(i);
            if (comment.getId() == commentId) {
                comment.setReplyCount(replyCount);
                comment.setIsPraise(isPraise);
                comment.setPraiseCount(praiseCount);
                commentAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * get comments from server
     *
     * @param sid   cartoonBookId
     * @param start the start page
     */

    protected void loadCommentsByTask(int sid, int start, final boolean isRefresh) {
        // Without an app context no task is created, so nothing dismisses the loading dialog or
        // ends the refresh indicator.
        if (appContext != null) {
            int userId = appContext.getUserId();
            CartoonCommentLoader task = new CartoonCommentLoader(appContext, start, sid, 0,
                    new CartoonCommentLoader.CommentListCallback() {
                        @Override
                        public void onLoaded(int sid, int lastPage, int type, List<Comment> items, int total, int readTotal) {
                            // An empty page leaves both the list and the cursor unchanged. A
                            // refresh that returns nothing keeps the old comments, and a pull-up
                            // past the end keeps the same pageStart.
                            if (!items.isEmpty()) {
                                if (isRefresh) {
                                    comments.clear();
                                }
                                // update data
                                comments.addAll(items);
                                pageStart = lastPage;
                            }
                            if (isRefresh) {
                                commentListView.onPullDownRefreshComplete();
                            } else {
                                commentListView.onPullUpRefreshComplete();
                            }
                            // update UI
                            commentAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onError(RequestError error) {
                            // Only a toast here; ending the indicator and dismissing the dialog
                            // are left to onFinish.
                            AppUtils.showToast(BookCommentListActivity.this, "加载失败，请稍后重试");
                        }

                        @Override
                        public void onFinish() {
                            loadingDialog.dismiss();
                            // Ends the indicator on every outcome. It repeats the call made in
                            // onLoaded.
                            if (isRefresh) {
                                commentListView.onPullDownRefreshComplete();
                            } else {
                                commentListView.onPullUpRefreshComplete();
                            }
                        }
                    }, userId);

            task.execute();
        }
    }

    public void loadCommentsByRequest(final int bookId, int start, final boolean isRefresh) {
        if (appContext != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("ui", pageName);
            params.put("ui_id", 0);
            params.put("bid", bookId);
            // Anonymous users are sent as user id 0.
            params.put("userid", appContext.isUserLogged() ? appContext.getUserId() : 0);
            params.put("start", start);
            params.put("type", 0);
            params.put("commentid", 0);

            HttpRequest request = new HttpRequest(HttpManager.getInstance(this).getClient(), this, ApiEndpoints.commentUrl, params, null, false, new HttpRequest.ResponseListener() {
                @Override
                public void onSuccess(Object result, int sid, int lastPage, int type, int total) {
                    loadingDialog.dismiss();
                    // The listener delivers an untyped result, which is cast here to the comment
                    // list it is expected to hold.
                    ArrayList<Comment> items = (ArrayList<Comment>) result;
                    if (!items.isEmpty()) {
                        if (isRefresh) {
                            comments.clear();
                        }
                        // update data
                        comments.addAll(items);
                        pageStart = lastPage;
                    }
                    if (isRefresh) {
                        commentListView.onPullDownRefreshComplete();
                    } else {
                        commentListView.onPullUpRefreshComplete();
                    }
                    // update UI
                    commentAdapter.notifyDataSetChanged();
                }

                // Both failure paths dismiss the dialog and end the indicator; only a response
                // error shows the toast.
                @Override
                public void onResponseError(HttpResponse resp) {
                    loadingDialog.dismiss();
                    AppUtils.showToast(BookCommentListActivity.this, "加载失败，请稍后重试");
                    if (isRefresh) {
                        commentListView.onPullDownRefreshComplete();
                    } else {
                        commentListView.onPullUpRefreshComplete();
                    }
                }

                @Override
                public void onRequestError(com.netlib.http.core.RequestError error) {
                    loadingDialog.dismiss();
                    if (isRefresh) {
                        commentListView.onPullDownRefreshComplete();
                    } else {
                        commentListView.onPullUpRefreshComplete();
                    }
                }
            });
            request.execute();
        }
    }

    protected boolean isLoggedIn() {
        return AppUtils.ensureLogin(BookCommentListActivity.this, null);
    }

    protected void sendComment() {
        // Order matters. The cooldown check comes first, then the login check, then markNow, all
        // before the content is validated, so even an empty submission starts the cooldown.
        if (loginGuard.canProceed(this)) {
            if (isLoggedIn()) {
                loginGuard.markNow();
                String content = inputEditText.getText().toString();
                if (StringUtils.isEmpty(content)) {
                    AppUtils.showMessage(this, getString(R.string.CONTENT_IS_NULL));
                } else {

                    int contentLength = content.length();
                    // The length counts UTF-16 chars, so 141 chars is rejected.
                    if (contentLength > 140) {
                        AppUtils.showMessage(this, getString(R.string.input_length_to_long));
                    } else if (contentLength < 0) {
                        AppUtils.showMessage(this, getString(R.string.input_length_to_short));
                    } else {
                        // A repeat of the text still in flight returns silently, with no message,
                        // which prevents a double post from a quick second tap.
                        if (content.equals(lastSentContent)) {
                            return;
                        }
                        lastSentContent = content;
                        if (appContext != null) {
                            int userId = appContext.getUserId();
                            int replayId = 0;

                            // Sends the book id, the fetched topicId and the page type (set just
                            // below), with a reply id of 0.
                            PostReplyTask postReplyTask = new PostReplyTask(appContext, userId, bookId, 0, lastSentContent, topicId, replayId, 0,
                                    new PostReplyTask.PostCallback() {

                                        @Override
                                        public void onPosted(Comment comment, String content, int error) {
                                            if (comment != null) {
                                                // The new comment goes to the top of the list, and
                                                // the cursor is advanced by one alongside it.
                                                comments.add(0, comment);// add the new comment into current list data
                                                pageStart++;
                                                commentAdapter.notifyDataSetChanged();
                                            }
                                            // The text is read before the box is cleared, so the
                                            // share uses the text that was actually posted.
                                            String contentString = inputEditText.getText().toString();
                                            inputEditText.setText("");
                                            lastSentContent = "";

                                            // The snapshot has to happen before hideInputMethod
                                            // below, because closing the keyboard lets the layout
                                            // listener uncheck every box.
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
                                            if (wbCheckBox.isChecked()) {
                                                wbChecked = true;
                                            } else {
                                                wbChecked = false;
                                            }

                                            // Only one share starts here, with priority wx, then
                                            // qq, then wb. The share callbacks chain the remaining
                                            // checked targets.
                                            if (pageType == typeCartoon) {
                                                if (wxChecked) {
                                                    shareCartoonComment(contentString, 1);
                                                } else if (qqChecked) {
                                                    shareCartoonComment(contentString, 4);
                                                } else if (wbChecked) {
                                                    shareCartoonComment(contentString, 0);
                                                }
                                            } else {
                                                if (wxChecked) {
                                                    shareNovelComment(contentString, 1);
                                                } else if (qqChecked) {
                                                    shareNovelComment(contentString, 4);
                                                } else if (wbChecked) {
                                                    shareNovelComment(contentString, 0);
                                                }
                                            }

                                            // Closing the keyboard and the panel hides the share
                                            // row through the layout listener.
                                            hideInputMethod();
                                            hideEmoticonKeyboard(false);
                                        }

                                        @Override
                                        public void onFinished() {
                                            // Clears the duplicate guard, so identical text can be
                                            // sent again after the task ends.
                                            lastSentContent = "";
                                        }

                                        @Override
                                        public void onCodeReceived(final int code) {
                                            // The code may arrive off the UI thread, so the text
                                            // box is touched only from a UI-thread runnable. Code
                                            // 75 clears it.
                                            BookCommentListActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (code == 75) {
                                                        (BookCommentListActivity.this.inputEditText).setText("");
                                                    }
                                                }

                                            });
                                        }
                                    });
                            postReplyTask.setType(pageType);
                            postReplyTask.start();
                        }
                    }
                }
            }
        }
    }

    public void shareCartoonComment(final String shareText, int shareType) {
        // Needs the cartoon detail from the intent; without it nothing is shared and no chain
        // continues.
        if (bookDetail != null) {
            ShareContent shareContent = ShareContentFactory.create(this, bookDetail.getThumb(),
                    bookDetail.getTitle(), "0", bookDetail.getId() + "", shareText, shareType);
            ShareContentFactory.share(new ShareAction(this), shareType, new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {

                }

                @Override
                public void onResult(SHARE_MEDIA share_media) {
                    AppUtils.showMessage(BookCommentListActivity.this, "分享成功");
                    // Chains the remaining targets by the platform name reported back. After
                    // WEIXIN_CIRCLE comes qq (type 4), or wb (type 0) if qq is unchecked. After
                    // QZONE comes wb. SINA ends the chain. For example, with all three boxes
                    // checked: wx, then qq, then wb.
                    if (share_media.name().equals("WEIXIN_CIRCLE")) {
                        if (qqChecked) {
                            shareCartoonComment(shareText, 4);
                        } else if (wbChecked) {
                            shareCartoonComment(shareText, 0);
                        }
                    } else if (share_media.name().equals("QZONE")) {
                        if (wbChecked) {
                            shareCartoonComment(shareText, 0);
                        }
                    } else if (share_media.name().equals("SINA")) {

                    }
                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                    AppUtils.showMessage(BookCommentListActivity.this, "分享失败");
                    // Failure chains exactly like success, so one failed target does not stop the
                    // rest.
                    if (share_media.name().equals("WEIXIN_CIRCLE")) {
                        if (qqChecked) {
                            shareCartoonComment(shareText, 4);
                        } else if (wbChecked) {
                            shareCartoonComment(shareText, 0);
                        }
                    } else if (share_media.name().equals("QZONE")) {
                        if (wbChecked) {
                            shareCartoonComment(shareText, 0);
                        }
                    } else if (share_media.name().equals("SINA")) {

                    }
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {
                    // A cancel shows a message and does not start the next target, which ends the
                    // chain.
                    AppUtils.showMessage(BookCommentListActivity.this, "分享取消");
                }
            }, shareContent);
        }
    }

    public void shareNovelComment(final String shareText, int shareType) {
        // Same flow as shareCartoonComment, but the content comes from the novel detail, and it
        // does nothing when that detail is null.
        if (novelDetail != null) {
            ShareContent shareContent = ShareContentFactory.create(novelDetail, shareText, this, shareType);
            ShareContentFactory.share(new ShareAction(this), shareType, new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {

                }

                @Override
                public void onResult(SHARE_MEDIA share_media) {
                    AppUtils.showMessage(BookCommentListActivity.this, "分享成功");
                    // Same chaining by platform name as the cartoon path, calling back into
                    // shareNovelComment.
                    if (share_media.name().equals("WEIXIN_CIRCLE")) {
                        if (qqChecked) {
                            shareNovelComment(shareText, 4);
                        } else if (wbChecked) {
                            shareNovelComment(shareText, 0);
                        }
                    } else if (share_media.name().equals("QZONE")) {
                        if (wbChecked) {
                            shareNovelComment(shareText, 0);
                        }
                    } else if (share_media.name().equals("SINA")) {

                    }
                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                    AppUtils.showMessage(BookCommentListActivity.this, "分享失败");
                    // A failed novel share moves on to the next checked target, as a success does.
                    if (share_media.name().equals("WEIXIN_CIRCLE")) {
                        if (qqChecked) {
                            shareNovelComment(shareText, 4);
                        } else if (wbChecked) {
                            shareNovelComment(shareText, 0);
                        }
                    } else if (share_media.name().equals("QZONE")) {
                        if (wbChecked) {
                            shareNovelComment(shareText, 0);
                        }
                    } else if (share_media.name().equals("SINA")) {

                    }
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {
                    // Cancel ends the novel share chain.
                    AppUtils.showMessage(BookCommentListActivity.this, "分享取消");
                }
            }, shareContent);
        }
    }

    protected void fetchTopicId() {
        AuthorInfoTask replyTargetTask = new AuthorInfoTask(this, new AuthorInfoTask.ReplyTargetCallback() {
            @Override
            public void onLoaded(String bookId, String catId, String topicId, String authorId) {
                // Overwrites the field used by sendComment. On failure the previous value,
                // initially empty, stays.
                BookCommentListActivity.this.topicId = topicId;
            }

            @Override
            public void onFailed() {

            }
        });
        replyTargetTask.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.editText:
                // A tap on the text box swaps an open emoticon panel for the soft keyboard.
                hideEmoticonKeyboard(true);
                break;
            case R.id.iv_emoji:
                toggleEmoticonKeyboard();
                break;
            case R.id.btn_send:
                long currentClickTime = Calendar.getInstance().getTimeInMillis();
                // Debounce of 1000 ms. With clicks at 0, 600 and 1200 ms, the one at 600 is
                // dropped and the one at 1200 is accepted (1200 > 1000). lastClickTime moves only
                // on an accepted click.
                if (currentClickTime - lastClickTime > 1000) {
                    lastClickTime = currentClickTime;
                    sendComment();
                }
                break;
        }
    }
}
