/*
 * Shows a pageable, pull-to-refresh list of comments loaded for the current user id, and lets the
 * user reply to a comment from an input bar with an emoticon panel. onCreateView binds the input
 * views and calls setupList, which sets up the adapter and the list listeners. onActivityCreated
 * then starts the first pull-down refresh, which drives loadComments. Tapping reply on a row
 * stores replyTarget and messages showKeyboardHandler to reveal the input bar; sendComment then
 * checks cooldown, login and length before starting PostReplyTask. Opening a row launches the
 * details screen for a result, and onActivityResult removes or updates the matching row from the
 * returned extras.
 */
package cn.qualelor.cartoon.ui.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.request.AuthorInfoTask;
import cn.qualelor.cartoon.request.CommentListLoader;
import cn.qualelor.cartoon.request.PostReplyTask;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.comment.BookCommentDetailsActivity;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.emotion.view.EmoticonsEditText;
import cn.qualelor.cartoon.widget.facelayout.MutilEmoticonKeyboard;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class CommentFragment extends BaseFragment implements View.OnClickListener {

    private ListView listView;
    public static final int PAGE_LIMIT = 1000;
    /**
     * Backing list handed to the adapter; it is mutated in place, and each change is followed by
     * notifyDataSetChanged so the rows redraw.
     */
    private List<Comment> comments = new ArrayList<Comment>();
    private PullToRefreshListView refreshListView;
    protected BookCommentAdapter adapter;
    private TextView emptyView;
    /**
     * Send cooldown: canProceed is checked first, and markNow is only recorded after the login
     * check passes.
     */
    private PublishCooldown sendLimiter;
    /**
     * Empty until loadReplyTarget's callback stores the nickname it receives; sendComment passes
     * the current value to PostReplyTask as it stands.
     */
    private String replyTargetName = "";
    /**
     * Receives each non-null comment returned by a successful reply post.
     */
    private List<Comment> postedComments = new ArrayList<Comment>();
    /**
     * True when the latest request came from a pull-down; the loader callbacks read it to decide
     * whether to replace the list and which refresh-complete call to make.
     */
    private boolean pullDown;
    /**
     * Reset to 0 on pull-down and set to the loader's cur value after a non-empty page, so a
     * pull-up asks for whatever page the last successful load reported.
     */
    private int page;
    LinearLayout sendLayout;
    private MutilEmoticonKeyboard emoticonKeyboard;
    private EmoticonsEditText editText;
    /**
     * Null until a row's reply action is tapped; sendComment posts only while it is set, so text
     * sent before choosing a row goes nowhere.
     */
    private Comment replyTarget;
    private TextView sendButton;
    private ImageView emojiButton;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. Any
     * message, whatever its code, reveals the input bar, closes the emoticon panel, focuses the
     * field and opens the soft keyboard.
     */
    private Handler showKeyboardHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            sendLayout.setVisibility(View.VISIBLE);
            emoticonKeyboard.setVisibility(View.GONE);
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            editText.findFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        }
    };

    public CommentFragment() {
    }

    /**
     * Both parameters are ignored; the fragment is created with no arguments.
     */
    public static CommentFragment newInstance(String param1, String param2) {
        return new CommentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comment, container, false);
        sendLayout = (LinearLayout) view.findViewById(R.id.send_layout);
        // The input bar stays hidden until a reply is started through showKeyboardHandler.
        sendLayout.setVisibility(View.GONE);
        emoticonKeyboard = (MutilEmoticonKeyboard) view.findViewById(R.id.mEmoticonKeyboard);
        editText = (EmoticonsEditText) view.findViewById(R.id.editText);
        emojiButton = (ImageView) view.findViewById(R.id.iv_emoji);
        sendButton = (TextView) view.findViewById(R.id.btn_send);
        emptyView = (TextView) view.findViewById(R.id.textviewsgson);
        emoticonKeyboard.setupWithEditText(editText);
        editText.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        emojiButton.setOnClickListener(this);

        // Gaining focus closes the emoticon panel and resets its icon, so the panel and the soft
        // keyboard are not shown together.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    emoticonKeyboard.setVisibility(View.GONE);
                    emojiButton.setImageResource(R.drawable.icon_all_face);
                }
            }
        });

        // A null event means an IME action button was pressed, and that sends at once. A key event
        // sends only on ENTER key-up, so a press counts once. Returning true consumes every editor
        // action.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView editText, int actionId, KeyEvent event) {
                if (event != null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        sendComment();
                    }
                } else {
                    sendComment();
                }
                return true;
            }
        });
        // This view must be bound before setupList runs, because setupList dereferences
        // refreshListView.
        refreshListView = (PullToRefreshListView) view.findViewById(R.id.comment_pullToRefreshListView);
        sendLimiter = new PublishCooldown();
        setupList();
        loadReplyTarget();
        return view;
    }

    public void setupList() {
        adapter = new BookCommentAdapter(getActivity(), comments,
                BookCommentAdapter.TYPE_NORMAL, new BookCommentAdapter.OnCommentActionListener() {
            @Override
            public void onDeleted(int pos, int userId) {
            }

            @Override
            public void onReplyClick(int pos) {
                // Remembers the tapped row as the reply target. setReplyHint clears the field and
                // shows the target's nickname as the hint.
                replyTarget = comments.get(pos);
                setReplyHint(replyTarget.getNickName(), false);
                // The message code is never read by the handler.
                showKeyboardHandler.sendEmptyMessage(1);
            }
        });
        refreshListView.setLastUpdateTime();
        refreshListView.setScrollLoadEnabled(true);

        listView = refreshListView.getRefreshableView();
        listView.setAdapter(adapter);
        // A cache colour hint of 0 is transparent, so the list background shows through while
        // scrolling.
        listView.setCacheColorHint(0);
        int space = (int) getResources().getDimension(R.dimen.space_10);
        listView.setDivider(getResources().getDrawable(R.drawable.item_div_bg));
        int dividerHeight = (int) getResources().getDimension(R.dimen.space_10);
        listView.setDividerHeight(dividerHeight);
        listView.setSelector(R.drawable.sel_background);

        // Any change in scroll state closes both the soft keyboard and the emoticon panel and
        // resets the emoji icon.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideKeyboard();
                emojiButton.setImageResource(R.drawable.icon_all_face);
                if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
                    emoticonKeyboard.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Positions at or past the end of the data are ignored, so get(pos) stays in
                // range.
                if (pos < comments.size()) {
                    Comment comment = comments.get(pos);
                    Intent intent = new Intent(getActivity(), BookCommentDetailsActivity.class);
                    // For a reply (parentId > 0) the details screen opens its root comment and
                    // receives the reply id as targetid. For example, reply 42 under root 7 sends
                    // id=7 and targetid=42. A top-level comment sends only its own id.
                    if (comment.getParentId() > 0) {
                        intent.putExtra("id", comment.getRootId());
                        intent.putExtra("targetid", comment.getId());
                    } else {
                        intent.putExtra("id", comment.getId());
                    }
                    intent.putExtra("showtop", true);
                    intent.putExtra("bookid", comment.getBookId());
                    startActivityForResult(intent, BookCommentDetailsActivity.REQUEST_CODE_DETAIL);
                    // Marks the row read locally right after launching and redraws it.
                    comments.get(pos).setReadState(1);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        refreshListView.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts from page 0. pullDown is what the loader callbacks consult
                // when they run.
                page = 0;
                loadComments();
                pullDown = true;
            }

            @Override
            public void onPullUpToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
                // Pull-up reuses the current page value and leaves it to onLoaded to append the
                // results.
                loadComments();
                pullDown = false;
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requests an initial pull-down refresh, so the list fills without a user gesture, and
        // enables pull-up loading.
        refreshListView.doPullRefreshing(true, 0);
        refreshListView.setPullLoadEnabled(true);
    }

    private void showKeyboard() {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * Focus is cleared before the soft keyboard is hidden, using the field's window token.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        editText.clearFocus();
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Does nothing while the panel is closed. The flag decides whether the soft keyboard replaces
     * the panel (true when the field is tapped) or nothing opens (false after a post).
     */
    public void hideEmoticons(boolean isKeyboardOpen) {
        if (emoticonKeyboard.getVisibility() == View.VISIBLE) {
            emoticonKeyboard.setVisibility(View.GONE);
            emojiButton.setImageResource(R.drawable.icon_all_face);
            if (isKeyboardOpen)
                showKeyboard();
        }
    }

    /**
     * Opening the panel hides the soft keyboard first and switches to the selected icon. Closing
     * the panel restores the plain icon and does not reopen the keyboard.
     */
    public void toggleEmoticons() {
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
        // Handles only results from the details screen that carry data and RESULT_OK.
        if (requestCode == BookCommentDetailsActivity.REQUEST_CODE_DETAIL && data != null) {
            if (resultCode == Activity.RESULT_OK) {
                // del_id takes precedence over the other extras. With del_id=12 the row is
                // removed; otherwise id=7 with reply_count=3 sets that row's count to 3. Missing
                // extras read as 0 and change nothing.
                int delId = data.getIntExtra("del_id", 0);
                if (delId > 0) {
                    removeComment(delId);
                } else {
                    int id = data.getIntExtra("id", 0);
                    if (id > 0) {
                        int replyCount = data.getIntExtra("reply_count", 0);
                        updateReplyCount(id, replyCount);
                    }
                }
            }
        }
    }

    /**
     * Matches on the row's root id and removes only the first row that matches. Breaking right
     * after remove keeps the cached size from running past the shrunken list.
     */
    protected void removeComment(int id) {
        int size = comments.size();
        for (int i = 0; i < size; i++) {
            if (comments.get(i).getRootId() == id) {
                comments.remove(i);
                adapter.notifyDataSetChanged();
                break;
            }
        }

    }

    /**
     * Updates the first row whose own id matches; if no row matches, nothing changes.
     */
    protected void updateReplyCount(int id, int replyCount) {
        int size = comments.size();
        for (int i = 0; i < size; i++) {
            Comment comment = comments.get(i);
            if (comment.getId() == id) {
                comment.setReplyCount(replyCount);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }


    /**
     * Checks run in order: cooldown, login, non-empty text, length of at most 140 characters, then
     * a reply target. Text is 140 exactly passes, 141 is rejected.
     */
    protected void sendComment() {
        if (!sendLimiter.canProceed(getActivity()))
            return;

        if (AppUtils.checkLogin(getActivity(), (PromptDialog.OnPromptListener) null)) {
            // The cooldown starts before the content is validated, so an empty or too-long attempt
            // still counts against it.
            sendLimiter.markNow();
        } else {
            return;
        }
        String content = editText.getText().toString();
        if (StringUtils.isEmpty(content)) {
            AppUtils.showToast(getActivity(), getString(R.string.CONTENT_IS_NULL));
        } else if (content.length() > 140) {
            AppUtils.showToast(getActivity(), getString(R.string.input_length_to_long));
        } else {
            AppContext app = AppUtils.getAppContext(getActivity());

            int authorId = app.getUserId();
            if (replyTarget != null) {
                PostReplyTask.PostCallback callback = new PostReplyTask.PostCallback() {
                    @Override
                    public void onPosted(Comment comment, String s, int i) {
                        // A null comment leaves the typed text and the keyboard as they are.
                        if (comment != null) {
                            postedComments.add(comment);
                            hideKeyboard();
                            hideEmoticons(false);
                            editText.setText("");
                        }

                    }

                    @Override
                    public void onFinished() {


                    }

                    @Override
                    public void onCodeReceived(final int code) {

                        // Returns when the fragment is no longer attached; otherwise the UI change
                        // runs on the UI thread.
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity
                                .runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only code 75 clears the input; other codes change
                                        // nothing here.
                                        if (code == 75) {
                                            editText.setText("");
                                        }
                                    }
                                });
                    }
                };

                // Sends the text together with the stored name and the target's own id and root
                // id.
                new PostReplyTask(app, authorId, 0, 0, content, replyTargetName,
                        replyTarget.getId(), replyTarget.getRootId(), callback)
                        .start();
            }
        }
    }

    /**
     * Starts a loader for the current page and user id; the callbacks below merge its results into
     * comments.
     */
    public void loadComments() {

        int userId = AppUtils.getAppContext(getActivity()).getUserId();

        new CommentListLoader(getActivity(), page, userId,
                new CommentListLoader.CommentListCallback() {
                    @Override
                    public void onLoaded(int pick, int cur, List<Comment> list,
                                  int total) {
                        // An empty page leaves both the list and page unchanged and only refreshes
                        // the empty view. With no rows yet, that shows the empty text and hides
                        // the list.
                        if (list == null || list.size() == 0) {
                            if (comments == null || comments.size() == 0) {
                            }
                            updateEmptyView();
                        } else {
                            // A pull-down replaces the old rows; a pull-up appends to them.
                            if (pullDown) {
                                comments.clear();
                            }
                            comments.addAll(list);
                            page = cur;
                        }
                        // Whatever the result, the gesture that started the load is finished so
                        // its indicator stops.
                        if (pullDown) {
                            refreshListView.onPullDownRefreshComplete();
                        } else {
                            refreshListView.onPullUpRefreshComplete();
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailed() {
                        if (pullDown) {
                            refreshListView.onPullDownRefreshComplete();
                        } else {
                            refreshListView.onPullUpRefreshComplete();
                        }
                    }

                    @Override
                    public void onError() {
                        if (pullDown) {
                            refreshListView.onPullDownRefreshComplete();
                        } else {
                            refreshListView.onPullUpRefreshComplete();
                        }
                        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        }
                    }

                    @Override
                    public void onCancelled() {
                        if (pullDown) {
                            refreshListView.onPullDownRefreshComplete();
                        } else {
                            refreshListView.onPullUpRefreshComplete();
                        }
                    }
                }).execute();
    }

    /**
     * Fetches author info and keeps only the nickname, for use as replyTargetName; a failure
     * leaves the previous value in place.
     */
    protected void loadReplyTarget() {
        new AuthorInfoTask(getActivity(), new AuthorInfoTask.ReplyTargetCallback() {
            @Override
            public void onLoaded(String userName, String userIcon, String nickName, String forbidTime) {
                replyTargetName = nickName;
            }

            @Override
            public void onFailed() {
            }
        }).execute();
    }

    /**
     * Either way the field is cleared. On success the soft keyboard is hidden; otherwise the hint
     * is set to a fixed prefix, the nickname and a fixed suffix.
     */
    private void setReplyHint(String nickName, boolean sendSuccess) {
        if (sendSuccess) {
            editText.setText("");
            AppUtils.hideSoftInput(getActivity());
        } else {
            editText.setText("");
            String nick = "\u4f60\u5bf9 " + nickName + " \u8bf4:";
            editText.setHint(nick);
        }

    }

    /**
     * Runs only when both views are bound. It shows the empty text exactly when comments has no
     * rows.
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
        // Send posts the text, tapping the field swaps the emoticon panel for the keyboard, and
        // the emoji button toggles the panel.
        switch (v.getId()) {
            case R.id.btn_send:
                sendComment();
                break;
            case R.id.editText:
                hideEmoticons(true);
                break;
            case R.id.iv_emoji:
                toggleEmoticons();
                break;
        }
    }

}
