/*
 * Shows the signed-in user's comments and replies in a pull-to-refresh list that loads more pages
 * on scroll, and lets the user answer one of them through an input bar with an emoticon panel.
 * onCreateView binds the input widgets and then calls setupListView, which attaches the adapter,
 * requests the first refresh and routes both pull directions to loadComments. Loaded pages collect
 * in the comments list that the adapter displays. Tapping reply on a row stores replyTarget and
 * posts to showInputHandler to reveal the input bar, and sendComment then posts the text with
 * PostReplyTask. Opening a row starts the detail screen, whose result removes a row or updates a
 * reply count in comments.
 */
package cn.qualelor.cartoon.ui.comment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.BookCommentAdapter;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.request.AuthorInfoTask;
import cn.qualelor.cartoon.request.CommentListLoader;
import cn.qualelor.cartoon.request.PostReplyTask;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.emotion.view.EmoticonsEditText;
import cn.qualelor.cartoon.widget.facelayout.MutilEmoticonKeyboard;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class MyCommentReplyFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Registered with the base fragment by setPageName in onCreate.
     */
    protected String pageName = "NovelMyCommentReplyFragment";

    private PullToRefreshListView listView;
    protected BookCommentAdapter adapter;

    private long lastLoadTime = 0;

    /**
     * Backing list shared with the adapter. loadComments appends to it or replaces it,
     * removeComment and updateReplyCount edit it in place, and each change is followed by
     * notifyDataSetChanged.
     */
    private List<Comment> comments = new ArrayList<Comment>();
    /**
     * Page that the next loadComments requests. A pull-down resets it to 0, and a non-empty page
     * replaces it with nextPage. An empty page leaves it unchanged, so the next pull-up asks for
     * the same page again.
     */
    private int pageIndex;

    /**
     * Set by the adapter's reply callback; sendComment posts only while this is non-null.
     */
    private Comment replyTarget;
    /**
     * Filled with the nickName returned by loadUserName and passed to PostReplyTask. It stays ""
     * until that task succeeds, and also if it fails.
     */
    private String replyToName = "";

    /**
     * Replies returned by successful posts are kept here, not in comments, so they do not appear
     * in the list.
     */
    private List<Comment> sentComments = new ArrayList<Comment>();

    /**
     * True for a pull-down refresh and false for a pull-up. The load callbacks read it when they
     * run to choose between replacing and appending, and to pick which refresh animation to end.
     */
    private boolean pullDown;
    private PublishCooldown commentSendGuard;


    /**
     * Returns a fragment with no arguments set.
     */
    public static MyCommentReplyFragment newInstance(String key) {
        return new MyCommentReplyFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(pageName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View emoticonsView = inflater.inflate(R.layout.fragment_novel_my_comment, container, false);
        // 编辑评论的二个按钮
        sendLayout = (LinearLayout) emoticonsView.findViewById(R.id.send_layout);
        // The input bar starts hidden and is shown only when showInputHandler runs after a reply
        // tap.
        sendLayout.setVisibility(View.GONE);

        // 表情
        emoticonKeyboard = (MutilEmoticonKeyboard) emoticonsView.findViewById(R.id.mEmoticonKeyboard);

        // 编辑框
        editText = (EmoticonsEditText) emoticonsView.findViewById(R.id.editText);

        emojiButton = (ImageView) emoticonsView.findViewById(R.id.iv_emoji);
        sendButton = (TextView) emoticonsView.findViewById(R.id.btn_send);
        emptyView = (TextView) emoticonsView.findViewById(R.id.textviewsgson);

        emoticonKeyboard.setupWithEditText(editText);
        editText.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        emojiButton.setOnClickListener(this);
        // Gaining focus closes the emoticon panel and resets the emoji icon, so the panel and the
        // soft keyboard are not open together.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    emoticonKeyboard.setVisibility(View.GONE);
                    emojiButton.setImageResource(R.drawable.icon_all_face);
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // A hardware Enter sends only on ACTION_UP, so one press sends once rather than on
                // both key down and key up. A null event, as from the keyboard's action button,
                // sends directly. Returning true consumes every editor action.
                if (event != null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            sendComment();
                        }
                    }
                } else {
                    sendComment();
                }
                return true;
            }
        });
        listView = (PullToRefreshListView) emoticonsView.findViewById(R.id.comment_pullToRefreshListView);
        commentSendGuard = new PublishCooldown();
        // Runs after listView is looked up, because setupListView uses it right away.
        setupListView();
        return emoticonsView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here so that getActivity() is non-null when AuthorInfoTask is built.
        loadUserName();
    }

    public void setupListView() {
        // The adapter holds the same comments list, so edits to it show up after
        // notifyDataSetChanged.
        adapter = new BookCommentAdapter(getActivity(), comments, BookCommentAdapter.TYPE_SYSTEM,
                new BookCommentAdapter.OnCommentActionListener() {

                    @Override
                    public void onReplyClick(int position) {
                        replyTarget = comments.get(position);
                        setReplyTarget(replyTarget.getNickName(), false);
                        // The handler ignores the message code; any message shows the input bar
                        // and opens the soft keyboard.
                        showInputHandler.sendEmptyMessage(1);
                    }

                    @Override
                    public void onDeleted(int commentId, int resultCode) {

                    }
                });

        listView.setLastUpdateTime();
        listView.setScrollLoadEnabled(true);


        ListView list = listView.getRefreshableView();
        list.setAdapter(adapter);
        // Requests an immediate pull-down refresh to fetch the first page.
        listView.doPullRefreshing(true, 0);

        // 刷新
        listView.setPullLoadEnabled(true);

        list.setCacheColorHint(Color.TRANSPARENT);
        int px = (int) getResources().getDimension(R.dimen.space_10);
        list.setDivider(getResources().getDrawable(R.drawable.item_div_bg));
        list.setDividerHeight((int) getResources().getDimension(R.dimen.space_10));

        list.setSelector(R.drawable.sel_background);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long l) {
                // Clicks on positions at or past the end of comments are ignored.
                if (position < comments.size()) {

                    Comment comment = comments.get(position);
                    Intent intent = new Intent(getActivity(), BookCommentDetailsActivity.class);
                    // A reply (replyType > 0) opens its parent comment and passes itself as
                    // targetid; otherwise the comment opens itself. For example, a reply with
                    // parentId 12 and commentId 30 sends id 12 and targetid 30.
                    if (comment.getReplyType() > 0) {
                        intent.putExtra("id", comment.getParentId());
                        intent.putExtra("targetid", comment.getCommentId());
                    } else {
                        intent.putExtra("id", comment.getCommentId());
                    }

                    intent.putExtra("showtop", true);
                    intent.putExtra("bookid", comment.getBookId());
                    intent.putExtra("pagetype", 1);
                    // The result comes back in onActivityResult under the same request code.
                    startActivityForResult(intent, BookCommentDetailsActivity.REQUEST_CODE_DETAIL);
                    // The row is marked read locally as soon as the detail screen is launched.
                    comments.get(position).setReadState(1);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

                // Any change of scroll state hides the soft keyboard and the emoticon panel and
                // resets the emoji icon.
                hideSoftInput();
                emojiButton.setImageResource(R.drawable.icon_all_face);
                if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
                    emoticonKeyboard.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down restarts paging at page 0. pullDown is set after loadComments is
                // started, and the callbacks read the flag only when they run.
                pageIndex = 0;
                loadComments();
                pullDown = true;
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-up keeps pageIndex, so it requests the page stored by the last non-empty
                // load.
                loadComments();
                pullDown = false;
            }

        });

    }

    private void showSoftInput() {
        // Focus is requested first so the input method has a view to attach to.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    private void hideSoftInput() {
        InputMethodManager inputmanger = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is cleared before the keyboard is hidden, so the next tap on the edit text regains
        // focus and triggers the focus listener.
        editText.clearFocus();
        inputmanger.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Acts only while the panel is visible. With showKeyboard true, the soft keyboard opens in the
     * panel's place. If the panel is already hidden, the keyboard is left as it is.
     */
    public void hideEmoticonPanel(boolean showKeyboard) {
        if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
            emoticonKeyboard.setVisibility(View.GONE);
            emojiButton.setImageResource(R.drawable.icon_all_face);
            if (showKeyboard) {
                showSoftInput();
            }
        }
    }

    /**
     * Switches between the emoticon panel and the soft keyboard; the emoji icon shows which one is
     * active.
     */
    public void toggleEmoticonPanel() {
        if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
            emoticonKeyboard.setVisibility(View.GONE);
            emojiButton.setImageResource(R.drawable.icon_all_face);
        } else {
            hideSoftInput();
            emojiButton.setImageResource(R.drawable.icon_face_xuanzhong);
            emoticonKeyboard.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only results from the detail screen, and null data means nothing changed. A
        // positive del_id takes priority and removes a row. Otherwise a positive id updates that
        // row's reply count from reply_count, which defaults to 0. Ids of zero or below are
        // ignored.
        if (requestCode == BookCommentDetailsActivity.REQUEST_CODE_DETAIL) {
            if (data == null) {
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                int id = data.getIntExtra("del_id", 0);
                if (id > 0) {
                    removeComment(id);
                } else {
                    id = data.getIntExtra("id", 0);
                    if (id > 0) {
                        updateReplyCount(id, data.getIntExtra("reply_count", 0));
                    }

                }
            }

        }
    }

    /**
     * Removes the first row whose parentId equals id and stops. Breaking right after the removal
     * keeps the loop from running past the shortened list with the size captured before it. With
     * no match, the list is unchanged.
     */
    protected void removeComment(int id) {
        int size = comments.size();
        for (int i = 0; i < size; i++) {
            Comment c = comments.get(i);
            if (c.getParentId() == id) {
                comments.remove(i);
                adapter.notifyDataSetChanged();
                break;
            }
        }

    }

    /**
     * Updates only the first row whose commentId equals id; with no match, nothing is redrawn.
     */
    protected void updateReplyCount(int id, int count) {
        int size = comments.size();
        for (int i = 0; i < size; i++) {
            Comment c = comments.get(i);
            if (c.getCommentId() == id) {
                c.setReplyCount(count);
                adapter.notifyDataSetChanged();
                break;
            }
        }

    }

    /**
     * Checks run in this order: cooldown, then login, and only then is the cooldown stamped with
     * markNow. Because of that order, empty or over-long text still starts the cooldown. Text of
     * 140 UTF-16 units is accepted, and 141 is rejected.
     */
    protected void sendComment() {
        if (!commentSendGuard.canProceed(getActivity())) {
            return;
        }
        if (AppUtils.checkLogin(getActivity(), (PromptDialog.OnPromptListener) null) == false) {
            return;
        }
        commentSendGuard.markNow();
        String txt = editText.getText().toString();
        if (StringUtils.isEmpty(txt)) {
            AppUtils.showToast(getActivity(), getString(R.string.CONTENT_IS_NULL));
            return;
        }
        if (txt.length() > 140) {
            AppUtils.showToast(getActivity(), getString(R.string.input_length_to_long));
            return;
        }

        AppContext app = AppUtils.getAppContext(getActivity());
        int uid = app.getUserId();


        // Posting happens only in reply mode; without a replyTarget the method returns without
        // sending anything.
        if (replyTarget != null) {
            // Sends the nickname from loadUserName together with the target's comment id and
            // parent id.
            PostReplyTask task = new PostReplyTask(app, uid, 0, 0, txt, replyToName, replyTarget.getCommentId(), replyTarget.getParentId(),
                    new PostReplyTask.PostCallback() {

                        @Override
                        public void onPosted(Comment comment, String topic, int postId) {
                            // Only a non-null comment clears the input and closes the keyboard and
                            // the panel; a null result leaves the text in place.
                            if (comment != null) {
                                sentComments.add(comment);
                                hideSoftInput();
                                hideEmoticonPanel(false);
                                editText.setText("");
                            }
                        }

                        @Override
                        public void onFinished() {

                        }

                        @Override
                        public void onCodeReceived(final int retCode) {
                            // A detached fragment has no activity, so the callback returns early.
                            // Otherwise the text is cleared through runOnUiThread, because views
                            // may only be touched on the UI thread.
                            Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Only return code 75 clears the text; any other code leaves
                                    // it.
                                    if (retCode == 75) {
                                        editText.setText("");
                                    }
                                }
                            });

                        }
                    });
            task.setType(1);
            task.start();
            return;
        }
    }

    public void loadComments() {
        int uid = AppUtils.getAppContext(getActivity()).getUserId();
        CommentListLoader loader = new CommentListLoader(getActivity(), pageIndex, uid, new CommentListLoader.CommentListCallback() {

            @Override
            public void onLoaded(int pageIndex, int nextPage, List<Comment> pageComments, int pagetype) {
                // For a non-empty page, a pull-down first clears the list, then the page is
                // appended and pageIndex moves to nextPage. An empty page keeps both the list and
                // pageIndex, and only refreshes the empty view. For example, a pull-down that
                // returns 0 items while 5 rows are shown keeps those 5 rows.
                if (pageComments != null && pageComments.size() != 0) {
                    if (pullDown) {
                        comments.clear();
                    }
                    comments.addAll(pageComments);
                    MyCommentReplyFragment.this.pageIndex = nextPage;
                } else {
                    if (comments == null || comments.size() == 0) {

                    } else {

                    }

                    updateEmptyView();
                }

                // Ends whichever refresh animation matches the direction that started this load.
                if (pullDown) {
                    listView.onPullDownRefreshComplete();
                } else {
                    listView.onPullUpRefreshComplete();
                }

                adapter.notifyDataSetChanged();
            }

            // Failure, error and cancellation only stop the animation; comments and pageIndex are
            // left as they were, so a retry requests the same page.
            @Override
            public void onFailed() {
                if (pullDown) {
                    listView.onPullDownRefreshComplete();
                } else {
                    listView.onPullUpRefreshComplete();
                }
            }

            @Override
            public void onError() {
                if (pullDown) {
                    listView.onPullDownRefreshComplete();
                } else {
                    listView.onPullUpRefreshComplete();
                }
            }

            @Override
            public void onCancelled() {
                if (pullDown) {
                    listView.onPullDownRefreshComplete();
                } else {
                    listView.onPullUpRefreshComplete();
                }
            }
        });
        loader.setType(1);
        loader.execute();
    }

    protected void loadUserName() {
        AuthorInfoTask authorTask = new AuthorInfoTask(getActivity(), new AuthorInfoTask.ReplyTargetCallback() {

            @Override
            public void onLoaded(String userId, String userName, String nickName, String avatar) {
                // Stores nickName rather than userName as the name sent with replies.
                replyToName = nickName;
            }

            @Override
            public void onFailed() {

            }
        });
        authorTask.execute();
    }

    /**
     * Created with no explicit Looper, so it is bound to the looper of the thread that constructs
     * the fragment. Every message is handled the same way.
     */
    private Handler showInputHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            sendLayout.setVisibility(View.VISIBLE);
            emoticonKeyboard.setVisibility(View.GONE);

            // The edit text is made focusable before requestFocus so the focus request can
            // succeed. getActivity() must be non-null when this runs.
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            editText.findFocus();
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(editText, 0);
        }

    };


    /**
     * 宿主界面: 有无未读回复的变化
     */
    public interface OnUnreadListener {
        void onUnreadChanged(boolean hasUnread);
    }

    public static final int REQUEST_CODE = 1000;

    /**
     * 输入框
     */
    private EmoticonsEditText editText;
    /**
     * Container of the input bar; it is hidden in onCreateView and shown by showInputHandler.
     */
    LinearLayout sendLayout;
    private TextView sendButton;

    /**
     * Shown in place of the list by updateEmptyView when comments is empty.
     */
    private TextView emptyView;

    /**
     * 表情盘
     */
    private MutilEmoticonKeyboard emoticonKeyboard;
    /** 表情 */
    private ImageView emojiButton;


    /**
     * Both branches clear the text. With reset false, the hint becomes "你对 " + nickName + " 说:".
     * With reset true, the keyboard is hidden and the hint is left as it was. The only caller here
     * passes false.
     */
    private void setReplyTarget(String nickName, boolean reset) {
        if (reset) {
            editText.setText("");
            AppUtils.hideSoftKeyboard(getActivity());
        } else {
            editText.setText("");
            String replyTargetText = "你对 " + nickName + " 说:";
            editText.setHint(replyTargetText);
        }
    }

    /**
     * Does nothing until both views are bound. After that, it shows either the empty text or the
     * list, never both.
     */
    private void updateEmptyView() {
        if (emptyView != null && listView != null) {
            if (comments != null && comments.size() > 0) {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Routes clicks by view id. Tapping the edit text closes the emoticon panel and, only if
        // the panel was open, opens the soft keyboard in its place.
        switch (v.getId()) {
            case R.id.btn_send:
                sendComment();
                break;
            case R.id.editText:
                hideEmoticonPanel(true);
                break;
            case R.id.iv_emoji:
                toggleEmoticonPanel();
                break;
        }
    }

}
