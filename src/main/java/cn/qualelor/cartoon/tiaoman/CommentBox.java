/*
 * Activity for writing a new comment on a book or chapter, or a reply to an existing comment, with
 * an emoticon keyboard alongside the soft keyboard. Intent extras supply the ids, the chapter tip,
 * whether sharing is shown and whether a saved draft is restored. Sending passes a cooldown guard,
 * a login check, length limits and a duplicate-text check before a PostReplyTask is started. On
 * success the new comment is put into commentInfo and the activity finishes with result code 10.
 * Closing by back key, blank area or close icon finishes with RESULT_OK and marks the draft as
 * saved. finishWithResult always writes the current text to the "context" preference, which
 * onCreate reads back when "isshowcontext" is true.
 */
package cn.qualelor.cartoon.tiaoman;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.bean.ZpFansMedalBead;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.presenter.FansMedalRepository;
import cn.qualelor.cartoon.qcbean.BookCommentInfoObj;
import cn.qualelor.cartoon.request.AuthorInfoTask;
import cn.qualelor.cartoon.request.PostReplyTask;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.emotion.utils.SimpleCommonUtils;
import cn.qualelor.cartoon.widget.emotion.view.EmoticonsEditText;
import cn.qualelor.cartoon.widget.facelayout.MutilEmoticonKeyboard;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class CommentBox extends BaseActivity implements View.OnClickListener {
    /**
     * Returned to the caller under "bookCommentinfo" after a successful post, wrapping
     * commentList.
     */
    private BookCommentInfoObj commentInfo;
    @Bind(R.id.comment_tip) TextView comment_tip;// 显示当前章节
    @Bind(R.id.comment_title) TextView comment_title;
    @Bind(R.id.editText) EmoticonsEditText editText;// 评论的内容
    private int bookId;
    private int chapterId;
    private int commentId;
    private String commentTip;
    /**
     * Non-zero means the post replies to that specific comment. This changes where the comment is
     * inserted and the task's sending flag.
     */
    private int currentCommentId;
    private String targetName;
    private List<Comment> commentList;
    private AppContext appContext;
    /**
     * Returned as "isSave" and set true by every close path except a successful send, which sets
     * it false.
     */
    private boolean isSave;
    /**
     * Text captured just before the field is cleared after a successful post, returned to the
     * caller as "content".
     */
    private String sentContent = "";
    /**
     * Filled only by showUserSelector, with the uid it receives rather than the display name.
     */
    protected String atUserName = "";
    /**
     * Also blocks sending the same text again while a post for it is pending. It is reset to ""
     * when the task finishes or posts.
     */
    private String lastSentText;// 保存最后一次发送的评论
    private boolean isFromDiscuss;

    @Bind(R.id.mEmoticonKeyboard) MutilEmoticonKeyboard mEmoticonKeyboard;
    @Bind(R.id.share_icon_layout) LinearLayout share_icon_layout;
    @Bind(R.id.qq_checkbox) CheckBox qq_checkbox;
    @Bind(R.id.wx_checkbox) CheckBox wx_checkbox;
    @Bind(R.id.wb_checkbox) CheckBox wb_checkbox;
    @Bind(R.id.iv_emoji) ImageView iv_emoji;//表情
    @Bind(R.id.blank_layout) RelativeLayout blank_layout;
    @Bind(R.id.btn_send) TextView btn_send;
    @Bind(R.id.close_img) ImageView close_img;

    private boolean isShare;
    /**
     * Rate limiter for sending. canProceed is checked and markNow is recorded on each send
     * attempt.
     */
    private PublishCooldown guard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_box);
        ButterKnife.bind(this);
        SimpleCommonUtils.initEmoticonsEditText(editText);
        commentInfo = new BookCommentInfoObj();
        commentList = new ArrayList<Comment>();
        commentList.clear();
        bookId = getIntent().getIntExtra("bookid", 0);
        chapterId = getIntent().getIntExtra("chapterid", 0);
        commentId = getIntent().getIntExtra("commentid", 0);
        currentCommentId = getIntent().getIntExtra("currcommentid", 0);
        targetName = getIntent().getStringExtra("targetname");
        // With no tip extra the default "章节不限" tip is shown. That tip forces chapterId to 0 below,
        // so the comment is not tied to a chapter.
        commentTip = StringUtils.isEmpty(getIntent().getStringExtra(
                "comment_tip")) ? "章节不限" : getIntent().getStringExtra(
                "comment_tip");
        isShare = getIntent().getBooleanExtra("isshow", false);
        isSave = getIntent().getBooleanExtra("isshowcontext", false);
        isFromDiscuss = getIntent().getBooleanExtra("from", false);
        if (commentTip.equals("章节不限")) {
            chapterId = 0;
        }
        comment_tip.setText(commentTip);
        appContext = AppUtils.getAppContext(this);
        // Restores the draft that finishWithResult saved under "context", but only when the caller
        // asks for it.
        if (isSave) {
            String commentContent = appContext.getPreference("context");
            if (!StringUtils.isEmpty(commentContent)) {
                editText.setText(commentContent);
            }
        }

        // Comment mode, with share icons and the emoji button, applies when sharing is requested
        // or a chapter is set. Otherwise this is a reply, with the share row removed and the emoji
        // button invisible but still occupying space.
        if (isShare || chapterId != 0) {
            comment_title.setText("发表评论");
            iv_emoji.setVisibility(View.VISIBLE);
        } else {
            share_icon_layout.setVisibility(View.GONE);
            comment_title.setText("回复评论");
            iv_emoji.setVisibility(View.INVISIBLE);
        }
        guard = new PublishCooldown();
        blank_layout.setOnClickListener(this);
        close_img.setOnClickListener(this);
        iv_emoji.setOnClickListener(this);
        editText.setOnClickListener(this);
        btn_send.setOnClickListener(this);
        mEmoticonKeyboard.setupWithEditText(editText);
        // Focusing the text field closes the emoticon panel and restores the emoji icon so the two
        // keyboards never show together.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mEmoticonKeyboard.setVisibility(View.GONE);
                    iv_emoji.setImageResource(R.drawable.comment_emjo_icon);
                }
            }
        });
        if (!StringUtils.isEmpty(targetName)) {
        }

        AppUtils.showKeyboard(editText);
    }

    protected boolean checkLoginPrompt() {
        // Passes no prompt listener, so a logged-out user only sees the default prompt and sending
        // stops.
        return AppUtils.checkLogin(this, (PromptDialog.OnPromptListener) null);
    }

    public static String escapeUnicode(String input) {
        StringBuffer b = new StringBuffer();

        for (int i = 0; i < input.length(); i++) {
            b.append(String.format("\\u%04x", (int) input.charAt(i)));
        }

        return b.toString();
    }

    protected void sendComment() {
        // The cooldown is marked before any validation, so even an empty or too-long attempt
        // restarts the cooldown.
        if (this.guard.canProceed(this) && this.checkLoginPrompt()) {
            this.guard.markNow();
            String text = editText.getText().toString();
            if (StringUtils.isEmpty(text)) {
                AppUtils.showTip(this, getString(R.string.square_comment_alert));
            } else {
                int length = text.length();
                // The limit counts UTF-16 chars, so 141 chars, including emoji surrogate pairs, is
                // rejected.
                if (length > 140) {
                    AppUtils.showTip(this,
                            getString(R.string.input_length_to_long));
                } else if (length < 0) {
                    AppUtils.showTip(this,
                            getString(R.string.input_length_to_short));
                } else if (!text.equals(lastSentText)) {
                    lastSentText = text;
                    if (appContext != null) {
                        final int userId = appContext.getUserId();

                        PostReplyTask task = new PostReplyTask(appContext,
                                userId, bookId, chapterId, lastSentText,
                                atUserName, currentCommentId, commentId,
                                new PostReplyTask.PostCallback() {

                                    @Override
                                    public void onPosted(Comment comment,
                                                         String content, int cid) {
                                        // The discuss-count event is reported to both analytics
                                        // channels only when the caller set "from".
                                        if (isFromDiscuss) {
                                            MobclickAgent.onEvent(CommentBox.this,
                                                    "event_discuss_num");
                                            EventTracker.track(CommentBox.this, "event_discuss_num", 0, null);
                                        }
                                        FansMedalRepository fr = new FansMedalRepository(CommentBox.this);
                                        // A cached fans medal, if any, is attached before the
                                        // comment is handed back so the caller can render it
                                        // immediately.
                                        if (comment != null) {
                                            ZpFansMedalBead bead = fr.getCachedFansMedal();
                                            if (bead != null) {
                                                comment.setFansMedal(bead);
                                            }
                                            // Replies are appended to the end of the list, and new
                                            // top-level comments go to the front.
                                            if (currentCommentId != 0) {//回复某条评论
                                                commentList.add(comment);
                                            } else {//直接的插评论
                                                commentList.add(0, comment);
                                            }
                                            commentInfo
                                                    .setBookCommentInfos(commentList);
                                        }
                                        // The sent text is captured before clearing. The field is
                                        // cleared before finishWithResult, so the stored "context"
                                        // draft becomes empty after a successful post.
                                        sentContent = editText.getText() + "";
                                        editText.setText("");
                                        lastSentText = "";
                                        isSave = false;
                                        finishWithResult(true);
                                        hideSoftKeyboard();
                                        hideEmoticonKeyboard(false);
                                    }

                                    @Override
                                    public void onFinished() {
                                        lastSentText = "";
                                    }

                                    @Override
                                    public void onCodeReceived(final int code) {
                                        // The UI change is posted to the main thread because this
                                        // callback's thread is not guaranteed. Code 75 clears the
                                        // input.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (code == 75) {
                                                    editText.setText("");
                                                }
                                            }
                                        });

                                    }

                                });
                        // The sending flag is false for a reply to a specific comment and true for
                        // a top-level comment.
                        if (currentCommentId != 0) {// 给制定的评论回复
                            task.setSending(false);
                        } else {
                            task.setSending(true);
                        }
                        task.setType(0);
                        task.start();
                    }
                }
            }
        }
    }

    protected void showUserSelector() {
        new AuthorInfoTask(this, new AuthorInfoTask.ReplyTargetCallback() {
            @Override
            public void onLoaded(String name, String hint, String uid, String aHint) {
                atUserName = uid;
            }

            @Override
            public void onFailed() {
            }
        }).execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is treated like close: the draft is kept and RESULT_OK is set, and the event still
        // reaches super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            isSave = true;
            finishWithResult(false);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Both branches clear the text. reset also hides the keyboard, while the other branch prompts
     * with "你对 name 说:" as a hint.
     */
    private void setReplyHint(String name, boolean reset) {
        if (reset) {
            editText.setText("");
            AppUtils.hideKeyboard(this);
        } else {
            editText.setText("");
            String txt = "你对 " + name + " 说:";
            editText.setHint(txt);
        }
    }

    /**
     * 切换表情键盘和软键盘
     */
    public void toggleEmoticonKeyboard() {
        // The soft keyboard is reopened only after the panel is hidden, and hidden before the
        // panel is shown, so the two never overlap. The icon shows the keyboard that a tap will
        // switch to.
        if (mEmoticonKeyboard.getVisibility() == View.VISIBLE) {
            mEmoticonKeyboard.setVisibility(View.GONE);
            iv_emoji.setImageResource(R.drawable.comment_emjo_icon);
            showSoftKeyboard();
        } else {
            hideSoftKeyboard();
            iv_emoji.setImageResource(R.drawable.comment_keybroad_icon);
            mEmoticonKeyboard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏表情键盘
     *
     * @param showSoftKeyboard true：隐藏表情键盘之后打开软键盘
     */
    public void hideEmoticonKeyboard(boolean showSoftKeyboard) {
        // Does nothing when the panel is already hidden, so tapping the text field does not force
        // the soft keyboard open in that case.
        if (mEmoticonKeyboard.getVisibility() == View.VISIBLE) {
            mEmoticonKeyboard.setVisibility(View.GONE);
            iv_emoji.setImageResource(R.drawable.comment_emjo_icon);
            if (showSoftKeyboard) {
                showSoftKeyboard();
            }
        }
    }

    /**
     * 打开软键盘
     */
    private void showSoftKeyboard() {
        // The field must hold focus before showSoftInput, or the request has no target.
        editText.requestFocus();
        ((InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
    }

    /**
     * 关闭软键盘
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is cleared first so the focus listener does not reopen anything while the keyboard
        // is hidden by window token.
        editText.clearFocus();
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * 关闭当前页面,并携带硬缓存的本地评论数据返回
     */
    private void finishWithResult(boolean isComment) {
        hideSoftKeyboard();
        // The draft is written on every exit, including after a post when the field is already
        // empty.
        appContext.putPreference("context", "" + editText.getText());
        Intent data = new Intent();
        // Each share flag is always put, as true or false, so the caller never needs a default.
        if (qq_checkbox.isChecked()) {
            data.putExtra("qqshare", true);
        } else {
            data.putExtra("qqshare", false);
        }
        if (wx_checkbox.isChecked()) {
            data.putExtra("wxshare", true);
        } else {
            data.putExtra("wxshare", false);
        }
        if (wb_checkbox.isChecked()) {
            data.putExtra("wbshare", true);
        } else {
            data.putExtra("wbshare", false);
        }
        data.putExtra("isSave", isSave);
        data.putExtra("content", sentContent);
        data.putExtra("cid", chapterId);
        // Result code 10 with commentInfo marks a successful post. Every other exit returns
        // RESULT_OK without comment data.
        if (isComment) {
            data.putExtra("bookCommentinfo", commentInfo);
            setResult(10, data);
        } else {
            setResult(RESULT_OK, data);
        }
        // The finish and its slide-out animation run 200 ms later via a new Handler, after the
        // keyboard has been told to hide.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommentBox.this.finish();
                CommentBox.this.overridePendingTransition(R.anim.mine_push_bottom_out, R.anim.mine_push_bottom_out);
            }
        }, 200L);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Close and the blank backdrop behave alike, keeping the draft and finishing without a
            // posted comment.
            case R.id.close_img:
            case R.id.blank_layout:
                isSave = true;
                finishWithResult(false);
                break;
            case R.id.iv_emoji:// 显示表情
                toggleEmoticonKeyboard();
                break;
            case R.id.btn_send:
                sendComment();
                break;
            // Tapping the field while the emoticon panel is open switches back to the soft
            // keyboard.
            case R.id.editText:
                hideEmoticonKeyboard(true);
                break;
            default:
                break;
        }
    }
}
