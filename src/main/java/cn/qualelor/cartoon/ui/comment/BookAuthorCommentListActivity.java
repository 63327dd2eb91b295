/*
 * Shows a pull-to-refresh list of one book's author comments and lets a logged-in user post a new
 * one. The "type" extra picks the loader: 0 pages through LoadCommentsTask, 1 sends a direct HTTP
 * request to the author-comment endpoint. Both loaders share the comments list, the commentCursor
 * paging offset and the loading dialog. Pull-down resets the cursor and replaces the list, while
 * pull-up appends from the cursor. Tapping a row opens the detail screen for a result, and the
 * deletion or reply count it returns is applied to the local list. loadAuthorInfo fills authorId,
 * which submitComment sends with each post.
 */
package cn.qualelor.cartoon.ui.comment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CommentAdapter7;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpManager;
import cn.qualelor.cartoon.http.HttpRequest;
import cn.qualelor.cartoon.request.AuthorInfoTask;
import cn.qualelor.cartoon.request.LoadCommentsTask;
import cn.qualelor.cartoon.request.PostReplyTask;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookAuthorCommentListActivity extends BaseActivity
{
    /**
     * Gate checked before posting (canProceed, then markNow) and before opening a comment
     * (tryProceed).
     */
    private PublishCooldown loginManager;

    protected PullToRefreshListView commentListView;
    protected EditText commentInput;
    protected CommentAdapter7 commentAdapter;
    protected LoadingDialog loadingDialog;
    protected String pageName ="BookAuthorCommentListActivity";

    /**
     * Paging offset: 0 means nothing is loaded yet, so pull-up does nothing. It is set from the
     * loader's returned cursor after a non-empty page and goes up by one after each successful
     * post.
     */
    protected int commentCursor;
    protected int bookId = 0;
    /**
     * The adapter is built on this same list object, so changes here appear once
     * notifyDataSetChanged is called.
     */
    private List<Comment> comments = new ArrayList<Comment>();
    /**
     * Filled asynchronously by loadAuthorInfo and stays empty until that callback runs.
     */
    protected String authorId = "";

    /**
     * Values come from the intent: 0 (typeLatest) or 1 (typeHottest). Any other value makes both
     * pull handlers load nothing.
     */
    private int listType = 0;
    private int typeLatest = 0;
    private int typeHottest = 1;
    /**
     * Text of the post in flight. It blocks a second send of identical text and is cleared when
     * the post finishes or succeeds.
     */
    private String lastSubmittedText;

    public static final int DOUBLE_SUBMIT_INTERVAL_MS = 2000;

    private long lastSubmitTime = 0;

    public static final String EXTRA_BOOK_ID = "bookid";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setPageName(pageName);
        setContentView(R.layout.book_author_comment_list);
        Intent intent = getIntent();
        bookId = intent.getIntExtra(EXTRA_BOOK_ID, 0);
        listType = intent.getIntExtra("type", 0);
        View back_btn = findViewById(R.id.back_layout);
        back_btn.setOnClickListener(AppUtils.getBackClickListener(this));
        TextView title_txt = (TextView) findViewById(R.id.title_txt);
        title_txt.setText(getResources().getString(R.string.all_author_comment));
        commentInput = (EditText) findViewById(R.id.comment_write_content);
        Button writeButton = (Button) findViewById(R.id.write_btn);
        writeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                long currentTime = Calendar.getInstance().getTimeInMillis();
                // Taps inside 2000 ms of the last accepted tap are dropped. For example, taps at 0
                // ms and 1500 ms send once because 1500 > 2000 is false, and a tap at 2500 ms is
                // accepted.
                if (currentTime - lastSubmitTime > DOUBLE_SUBMIT_INTERVAL_MS)
                {
                    lastSubmitTime = currentTime;
                    submitComment();
                }
            }
        });
        // This path does not check lastSubmitTime. Repeats of identical text are stopped by
        // lastSubmittedText inside submitComment instead.
        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // 如果触发事件不为空，则是物理键盘回车按下触发
                if (event != null)
                {
                    // 按下键码是回车并且是抬起状态
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
                    {
                        // A hardware Enter press fires both a down and an up event, so acting only
                        // on ACTION_UP submits once per press.
                        submitComment();
                    }
                }
                else
                {
                    // 虚拟键盘回车按下触发
                    submitComment();
                }
                return true;
            }
        });

        loginManager = new PublishCooldown();
        commentListView = (PullToRefreshListView) findViewById(R.id.comments_list);
        commentListView.setScrollLoadEnabled(true);
        ListView realListView = commentListView.getRefreshableView();

        // Starts the first pull-down refresh. The first page is loaded by the refresh listener
        // registered below.
        commentListView.doPullRefreshing(true, 0);
        commentListView.setPullLoadEnabled(true);

        realListView.setSelector(R.drawable.sel_background);
        realListView.setCacheColorHint(Color.TRANSPARENT);
        commentListView.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>()
        {
            @Override
            public void onPullDownToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView)
            {
                // Starting from offset 0 with refresh=true makes the loaded page replace the list
                // instead of being appended.
                commentCursor = 0;

                if (listType == typeLatest)
                    loadComments(bookId, commentCursor, true);
                else if (listType == typeHottest)
                    loadRemoteComments(bookId, commentCursor, true);
            }

            @Override
            public void onPullUpToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView)
            {
                // Cursor 0 means there is no page to continue from, so the gesture is ended at
                // once.
                if (commentCursor == 0)
                {
                    commentListView.onPullUpRefreshComplete();
                    return;
                }
                if (listType == typeLatest)
                    loadComments(bookId, commentCursor, false);
                else if (listType == typeHottest)
                    loadRemoteComments(bookId, commentCursor, false);
            }
        });

        // The delete callback is empty. Deletions reach this screen through onActivityResult
        // instead.
        commentAdapter = new CommentAdapter7(this, comments, listType, new CommentAdapter7.DeleteListener()
        {
            @Override
            public void onDeleted(int commentType, int index)
            {
            }
        });
        commentAdapter.setItemClickListener(new CommentAdapter7.ItemClickListener()
        {
            @Override
            public void onItemClick(int position)
            {

                if (loginManager.tryProceed(BookAuthorCommentListActivity.this))
                {
                    // Positions at or beyond the list size open nothing.
                    if (position < comments.size())
                    {
                        Comment comment = comments.get(position);
                        Intent intent = new Intent(mThis, BookCommentDetailsActivity.class);
                        // A reply (parentId > 0) opens its root comment's thread, and a top-level
                        // comment opens its own.
                        if (comment.getParentId() > 0)
                        {
                            intent.putExtra("id", comment.getRootId());
                        }
                        else
                        {
                            intent.putExtra("id", comment.getId());
                        }
                        intent.putExtra("pagetype", listType);
                        intent.putExtra("bookid", comment.getBookId());
                        // The result is handled in onActivityResult, which patches the list
                        // without reloading it.
                        startActivityForResult(intent, BookCommentDetailsActivity.REQUEST_CODE_DETAIL);
                    }
                }
            }
        });
        realListView.setAdapter(commentAdapter);
        // Runs asynchronously and sets authorId, the reply target used by submitComment.
        loadAuthorInfo();

        // Shown until the first load callback, whether success or failure, dismisses it.
        loadingDialog = new LoadingDialog(this, true);
        loadingDialog.show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results with data count, and del_id wins over id. For example, del_id=0, id=42
        // and reply_count=3 set comment 42's reply count to 3.
        if (requestCode == BookCommentDetailsActivity.REQUEST_CODE_DETAIL && data != null && resultCode == RESULT_OK)
        {
            int deletedId = data.getIntExtra("del_id", 0);
            if (deletedId > 0)
            {
                removeComment(deletedId);
            }
            else
            {
                int commentId = data.getIntExtra("id", 0);
                if (commentId > 0)
                {
                    int replyCount = data.getIntExtra("reply_count", 0);
                    updateReplyCount(commentId, replyCount);
                }
            }
        }
    }

    /**
     * Removes only the first comment with a matching id. Breaking right after the removal stops
     * the loop before it indexes with the now stale size. No match leaves the list unchanged.
     */
    protected void removeComment(int deletedId)
    {
        int size = comments.size();
        for (int i = 0; i < size; i++)
        {
            Comment comment = comments.get(i);
            if (comment.getId() == deletedId)
            {
                comments.remove(i);
                commentAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Only rows whose own id matches are updated, so a reply row carrying the root's thread is not
     * touched.
     */
    protected void updateReplyCount(int commentId, int replyCount)
    {
        int size = comments.size();
        for (int i = 0; i < size; i++)
        {
            Comment comment = comments.get(i);
            if (comment.getId() == commentId)
            {
                comment.setReplyCount(replyCount);
                commentAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Loads one page through LoadCommentsTask starting at startPos. refresh=true replaces the list
     * and false appends to it.
     */
    protected void loadComments(int bookId, int startPos, final boolean refresh)
    {
        AppContext appContext = AppUtils.getAppContext(this);
        new LoadCommentsTask(appContext, startPos, bookId, 0, appContext.getUserId(), new LoadCommentsTask.Callback()
        {
            @Override
            public void onLoaded(int responseCode, int cursor, int count, List<Comment> commentList, int write_state, int option)
            {
                loadingDialog.dismiss();
                // An empty page leaves both the list and the cursor unchanged, so a refresh that
                // returns nothing keeps the old rows shown.
                if (!commentList.isEmpty())
                {
                    if (refresh)
                    {
                        comments.clear();
                    }
                    comments.addAll(commentList);
                    commentCursor = cursor;
                }
                // Ends whichever gesture started this load so the header or footer indicator
                // stops.
                if (refresh)
                    commentListView.onPullDownRefreshComplete();
                else
                    commentListView.onPullUpRefreshComplete();
                commentAdapter.notifyDataSetChanged();
            }

            // On failure the list and cursor are kept, and only the dialog and gesture are closed.
            @Override
            public void onFailed()
            {
                loadingDialog.dismiss();
                if (refresh)
                    commentListView.onPullDownRefreshComplete();
                else
                    commentListView.onPullUpRefreshComplete();
            }
        }
        ).execute();
    }

    /**
     * Loader for the hottest type. It posts the page name, book id, start offset and user id,
     * which is 0 when nobody is logged in, then merges the result the same way loadComments does.
     */
    public void loadRemoteComments(int bookId, int startPos, final boolean refresh)
    {
        AppContext appcontext = AppUtils.getAppContext(this);
        int userid = 0;
        if (appcontext.isUserLogged())
        {
            userid = appcontext.getUserId();
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ui", pageName);
        params.put("ui_id", 0);
        params.put("bid", bookId);
        params.put("userid", userid);
        params.put("start", startPos);

        new HttpRequest(HttpManager.getInstance(this).getClient(), this, ApiEndpoints.authorCommentUrl, params, null, false, new HttpRequest.ResponseListener()
        {
            @SuppressWarnings("unchecked")
                    @Override
            public void onSuccess(Object response, int type, int start_pos, int total_count, int total_count_all)
            {
                loadingDialog.dismiss();
                // The listener hands back an untyped Object, which is cast to a Comment list for
                // this endpoint.
                List<Comment> commentList = (ArrayList<Comment>)response;
                if (!commentList.isEmpty())
                {
                    if (refresh)
                    {
                        comments.clear();
                    }
                    comments.addAll(commentList);
                    // The server's start_pos becomes the offset for the next pull-up.
                    commentCursor = start_pos;
                }
                if (refresh)
                    commentListView.onPullDownRefreshComplete();
                else
                    commentListView.onPullUpRefreshComplete();
                commentAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(HttpResponse res)
            {
                loadingDialog.dismiss();
                if (refresh)
                    commentListView.onPullDownRefreshComplete();
                else
                    commentListView.onPullUpRefreshComplete();
            }

            // A request error is handled the same way as a failed response.
            @Override
            public void onError(RequestError requestError)
            {
                loadingDialog.dismiss();
                if (refresh)
                    commentListView.onPullDownRefreshComplete();
                else
                    commentListView.onPullUpRefreshComplete();
            }
        }).execute();
    }

    protected boolean checkLogin()
    {
        // Passes no prompt listener, so nothing runs here after the login prompt is answered.
        return AppUtils.checkLogin(this, (PromptDialog.OnPromptListener) null);
    }

    /**
     * Order: cooldown gate, login check, markNow, then the content checks (empty, over 140 chars,
     * same as the pending text), then the post.
     */
    protected void submitComment()
    {
        if (!loginManager.canProceed(this))
        {
            return;
        }
        if (!checkLogin())
        {
            return;
        }
        // Runs before the content checks, so it also runs for attempts that are rejected below.
        loginManager.markNow();
        String commentText = commentInput.getText().toString();
        if (StringUtils.isEmpty(commentText))
        {
            AppUtils.showToast(this, getString(R.string.CONTENT_IS_NULL));
            return;
        }
        int inputTextLen = commentText.length();
        // length() counts UTF-16 units, so 141 units are rejected and exactly 140 are allowed.
        if (inputTextLen > 140)//字数控制在140个字以内
        {
            AppUtils.showToast(this, getString(R.string.input_length_to_long));
            return;
        }
        else if (inputTextLen < 0)
        {

            AppUtils.showToast(this, getString(R.string.input_length_to_short));
            return;
        }
        else
        {

            // Identical text to a post still in flight is dropped without a message.
            if (commentText.equals(lastSubmittedText))
            {
                return;
            }
        }
        lastSubmittedText = commentText;
        AppContext appContext = AppUtils.getAppContext(this);
        int userId = appContext.getUserId();
        // Sends authorId as the reply target. A post made before loadAuthorInfo returns sends the
        // empty string.
        new PostReplyTask(appContext, userId, bookId, 0, lastSubmittedText, authorId, 0, 0, new PostReplyTask.PostCallback()
        {
            @Override
            public void onFinished()
            {
                // Clearing here lets the same text be sent again after the post has finished.
                lastSubmittedText = "";
            }

            @Override
            public void onPosted(Comment newComment, String rownum, int selfId)
            {
                if (newComment != null)
                {
                    // The new comment goes to the top of the list, and the cursor grows by one to
                    // count the inserted row.
                    comments.add(0, newComment);
                    commentCursor++;
                    commentAdapter.notifyDataSetChanged();
                }
                commentInput.setText("");
                lastSubmittedText = "";
                AppUtils.hideSoftInput(mThis);
            }

            @Override
            public void onCodeReceived(final int code)
            {
                // The callback may arrive off the main thread, so the EditText is changed on the
                // UI thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (code == 75)
                        {

                            commentInput.setText("");
                        }
                    }
                });
            }
        }).start();
    }

    protected void loadAuthorInfo()
    {
        new AuthorInfoTask(this, new AuthorInfoTask.ReplyTargetCallback()
        {

            @Override
            public void onFailed()
            {
            }

            @Override
            public void onLoaded(String nickname, String iconurl, String userId, String authorId)
            {
                // The callback's userId argument is stored in the authorId field, and its own
                // authorId argument is not used.
                BookAuthorCommentListActivity.this.authorId = userId;
            }
        }
        ).execute();
    }

    @Override
    protected void onDestroy()
    {
        // Destroys each GifTextView the adapter holds, skipping null entries and a missing adapter
        // or list.
        super.onDestroy();
        // 杀掉gif线程
        if (commentAdapter != null && commentAdapter.gifTexts != null)
        {
            for (GifTextView gifTextView : commentAdapter.gifTexts)
            {
                if (gifTextView != null)
                {
                    gifTextView.destroy();
                }
            }
        }
    }
}
