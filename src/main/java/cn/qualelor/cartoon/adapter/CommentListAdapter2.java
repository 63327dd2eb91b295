/*
 * Binds a list of Comment objects to rows inflated from strip_man_comment_item and keeps each
 * row's child views in a holder stored in the view tag. On each bind, getView fills the avatar,
 * badges, name, time, GIF-capable text and counts. It then rebinds the click handlers so they
 * capture that row's Comment and position. Praise taps send an HTTP request and update the Comment
 * in place. Delete and report go through dialogs into CommentDeleteTask and ReportCommentTask,
 * both run in the commentType mode. release() tears down the tracked GIF views and the copy popup.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.dialog.CommentManageDialog;
import cn.qualelor.cartoon.dialog.CopyPopup;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.request.CommentDeleteTask;
import cn.qualelor.cartoon.request.ReportCommentTask;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.MedalClickListener;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.netlib.http.core.HttpResponse;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentListAdapter2 extends BaseAdapter {
    private Activity activity;
    /**
     * The caller's list itself. getCount, getItem and getView read it directly, and a successful
     * delete removes entries from it, so the caller sees the removal as well.
     */
    private List<Comment> comments;
    private AppContext appContext;
    /**
     * A single confirmation prompt built in the constructor and reused for every delete.
     * showDeleteDialog swaps in a new listener each time, so confirming acts on the comment passed
     * most recently.
     */
    private PromptDialog deleteDialog;
    /**
     * Every GifTextView bound so far, kept so release() can destroy them. release() sets it to
     * null, and getView creates it again if rows are bound afterwards.
     */
    private List<GifTextView> gifTexts;
    /**
     * Report reason labels, loaded once from R.array.report_comment and handed to each report
     * selection dialog.
     */
    private String[] reportItems;
    /**
     * Passed as the mode to every delete and report task this adapter starts.
     */
    private int commentType;
    private OnCommentClickListener itemClickListener;

    /**
     * The manage dialog shown to the matching author. It is created on first use, then reused, and
     * its comment and action listener are set again before each show.
     */
    private CommentManageDialog reportDialog;

    /**
     * The copy popup for long presses. It is created lazily and shared by all rows, and release()
     * dismisses and drops it.
     */
    private CopyPopup actionDialog;

    /**
     * May stay unset; every click handler that uses it checks for null first.
     */
    public void setOnCommentClickListener(OnCommentClickListener listner) {
        this.itemClickListener = listner;
    }

    /**
     * removeListener may be null and is called only after a delete succeeds. The delete prompt
     * gets its yes/no buttons and confirmation text here, once.
     */
    public CommentListAdapter2(Activity activity, List<Comment> comments, int commentType,
                               OnCommentRemovedListener removeListener) {
        super();
        this.activity = activity;
        this.comments = comments;
        this.commentType = commentType;
        this.removeListener = removeListener;
        deleteDialog = new PromptDialog(activity, true);
        deleteDialog.setCancelText(R.string.no);
        deleteDialog.setConfirmText(R.string.yes);
        deleteDialog.setPromptText(R.string.del_comment_confirm);
        gifTexts = new ArrayList<GifTextView>();
        reportItems = this.activity.getResources().getStringArray(R.array.report_comment);
        appContext = AppContext.getInstance();
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift after a comment above is deleted.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CommentViewHolder holder;
        // Inflates only when there is no view to recycle. Child views are looked up once and
        // cached in a CommentViewHolder kept as the view tag.
        if (convertView == null) {
            convertView = AppUtils.getInflater(activity).inflate(
                    R.layout.strip_man_comment_item, null);
            holder = new CommentViewHolder();
            holder.medalLayout = convertView.findViewById(R.id.l_xunzhang);
            holder.loveText = convertView.findViewById(R.id.t_love);
            holder.circleText = convertView.findViewById(R.id.t_circle);

            holder.root = (LinearLayout) convertView
                    .findViewById(R.id.layout);
            holder.avatarImage = (SimpleDraweeView) convertView
                    .findViewById(R.id.head_comment_img);
            holder.commentLayout = convertView
                    .findViewById(R.id.comment_layout);
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.name_comment_txt);
            holder.timeText = (TextView) convertView
                    .findViewById(R.id.time_comment_txt);
            holder.commentText = (GifTextView) convertView
                    .findViewById(R.id.comment_txt);
            holder.commentNumText = (TextView) convertView
                    .findViewById(R.id.comment_num_txt);
            holder.editLayout = convertView.findViewById(R.id.edit_layout);
            holder.deleteButton = convertView.findViewById(R.id.delete_comment);
            holder.reportButton = convertView.findViewById(R.id.report_comment);
            holder.authorReportLayout = convertView
                    .findViewById(R.id.ll_author_report);
            holder.stickyText = (TextView) convertView
                    .findViewById(R.id.sticky_txt);
            holder.chiefText = (TextView) convertView
                    .findViewById(R.id.chief_txt);
            holder.userLevelImage = (ImageView) convertView
                    .findViewById(R.id.user_level);
            holder.authorLine = (RelativeLayout) convertView
                    .findViewById(R.id.author_comment_line);
            holder.underLine = (TextView) convertView
                    .findViewById(R.id.under_line);
            holder.replyLayout = (LinearLayout) convertView
                    .findViewById(R.id.commentreply);

            holder.praiseNumText = (TextView) convertView
                    .findViewById(R.id.praise_num_txt);
            holder.praiseImage = (ImageView) convertView
                    .findViewById(R.id.praise_pic);
            holder.praiseLayout = (RelativeLayout) convertView
                    .findViewById(R.id.praise_layout);
            holder.authorImage = (SimpleDraweeView) convertView
                    .findViewById(R.id.author_img);
            holder.relayText = (GifTextView) convertView
                    .findViewById(R.id.relay_comment_txt);
            convertView.setTag(holder);
        } else {
            // Recycled row: every field set below must be set again, because the views still show
            // whichever comment they were bound to before.
            holder = (CommentViewHolder) convertView.getTag();
        }
        // Nothing here fills these two sections, so they are hidden on every bind, recycled rows
        // included.
        holder.replyLayout.setVisibility(View.GONE);
        holder.authorLine.setVisibility(View.GONE);
        final Comment comment = comments.get(position);
        final PublishCooldown cooldown = comment.getCooldown();
        if (!StringUtils.isEmpty(comment.getHeadUrl())) {
            Uri uri = Uri.parse(comment.getHeadUrl());
            holder.avatarImage.setImageURI(uri);
        }
        // Rebound on each call so the tap opens the profile of this row's user, passed as the
        // targetid extra.
        holder.avatarImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent_author = new Intent(activity, PersonalNewHomeActivity.class);
                intent_author.putExtra("targetid", comment.getUserId());
                activity.startActivity(intent_author);
            }
        });

        // User type 2 shows the pen drawable. Other users show their certification image, or a
        // null URI clears the badge so a recycled row drops the previous one.
        if (comment.getUserType() == 2) {
            holder.authorImage.setImageResource(R.drawable.author_pen);
        } else {
            if (comment.getCertificationImg() != null) {
                holder.authorImage.setImageURI(Uri.parse(comment.getCertificationImg()));
            } else {
                holder.authorImage.setImageURI((Uri) null);
            }
        }

        // Any positive sticky value shows the pinned label; zero or below hides it.
        if (comment.getSticky() > 0) {
            holder.stickyText.setVisibility(View.VISIBLE);
        } else {
            holder.stickyText.setVisibility(View.GONE);
        }

        if (!StringUtils.isEmpty(comment.getLabel())) {
        }
        holder.praiseNumText.setText(comment.getPraiseNum() + "");
        // A praise state of 1 shows the praised icon; any other value shows the unpraised one.
        if (comment.getPraiseState() == 1) {
            holder.praiseImage.setImageDrawable(activity.getResources().getDrawable(R.mipmap.iv_circle_detail_item_praised));
        } else {
            holder.praiseImage.setImageDrawable(activity.getResources().getDrawable(R.mipmap.iv_circle_detail_item_praise));
        }
        holder.userLevelImage.setImageResource(comment.getLevelIcon());
        holder.nameText.setText(StringUtils.toDisplayText(comment.getNickname()));

        String ctimeStr = CartoonHelper.formatTimestamp(comment.getTime());
        // The formatted timestamp followed by a fixed label and the comment's source.
        holder.timeText.setText(ctimeStr + "  来自" + comment.getFrom());

        holder.commentText.insertGif(StringUtils.toDisplayText(comment.getContent()));
        if (!TextUtils.isEmpty(comment.getCertificationImg())) {
            holder.nameText.setTextColor(activity.getResources().getColor(R.color.certification_color));
        } else {
            holder.nameText.setTextColor(activity.getResources().getColor(R.color.update_txt_color));
        }
        // Length of the trimmed display name, used below for shortening: rows with a fans medal
        // keep 6 characters, rows without keep 8.
        int nameShowLength = 0;
        String cName = holder.nameText.getText().toString().trim();
        if (!TextUtils.isEmpty(cName)) {
            nameShowLength = cName.length();
        }
        if (comment.getFansMedal() != null && !TextUtils.isEmpty(comment.getFansMedal().getFans_name())) {
            holder.medalLayout.setVisibility(View.VISIBLE);
            holder.circleText.setText(comment.getFansMedal().getFans_name());
            holder.loveText.setText(comment.getFansMedal().getCur_title() + "");
            // With a medal an 8-character name such as ABCDEFGH becomes ABCDEF..., while 6
            // characters or fewer stay whole.
            if (nameShowLength > 6) {
                String substring = cName.substring(0, 6);
                holder.nameText.setText(substring + "...");
            }
            holder.medalLayout.setOnClickListener(new MedalClickListener(activity, comment.getFansMedal().getMedal_url()));
        } else {
            holder.medalLayout.setVisibility(View.GONE);
            // Without a medal the limit is 8, so ABCDEFGHIJ becomes ABCDEFGH....
            if (nameShowLength > 8) {
                String substring = cName.substring(0, 8);
                holder.nameText.setText(substring + "...");
            }
        }
        if (gifTexts == null) {
            gifTexts = new ArrayList<GifTextView>();
        }
        // The contains check on commentText keeps a recycled holder from being added twice.
        // relayText is added in the same step, so each holder contributes both views once.
        if (!gifTexts.contains(holder.commentText)) {
            gifTexts.add(holder.commentText);
            gifTexts.add(holder.relayText);
        }
        // Both the text and the whole row report the position captured when this view was bound.
        holder.commentText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onCommentClick(position);

                }
            }
        });
        holder.root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onCommentClick(position);
                }
            }
        });
        // Shows the shared popup anchored to the text and points its copy action at this row's
        // content. Returning true consumes the long press.
        holder.commentText.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (actionDialog == null) {
                    actionDialog = new CopyPopup(activity);
                }
                if (actionDialog != null) {
                    actionDialog.showAtAnchor(v, activity);
                    actionDialog.setCopyListener(new CopyPopup.CopyListener() {

                        @Override
                        public void copyClick() {
                            AppUtils.copyText(activity, comment.getContent());
                        }
                    });
                }
                return true;
            }
        });
        // The reply count goes through formatCount, so for example 12345 is shown as 1.2万.
        holder.commentNumText.setText(String.valueOf(formatCount(comment.getCommentNum())));
        // Logged-out users go to the login screen and offline users get a toast. Otherwise the
        // opposite of the current praise state is sent.
        holder.praiseLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int targetType;
                if (!AppUtils.getAppContext(activity).isUserLogged()) {
                    AppUtils.startActivity(activity, LoginUI.class);
                } else {
                    // State 0 sends 1 and any other state sends 0, so each tap asks the server to
                    // flip the value.
                    if (comment.getPraiseState() == 0) {
                        targetType = 1;
                    } else {
                        targetType = 0;
                    }
                    int userid = AppUtils.getAppContext(activity).getUserId();
                    if (!AppUtils.getAppContext(activity).isNetworkConnected()) {
                        AppUtils.showToast(activity, "网络连接失败，请检查设置", 2000);
                    } else {
                        // 点赞
                        final int praiseValue = targetType;
                        // praiseValue holds targetType in a final local so this callback can read
                        // it.
                        HttpRequest2 request = new HttpRequest2(activity,
                                null, new HttpRequest2.SuccessCallback() {

                            @Override
                            public void onSuccess(Object data) {
                                // The local Comment changes only once the server answers, and the
                                // praise event goes to both trackers only when praising.
                                if (praiseValue == 1) {
                                    comment.setPraiseState(1);
                                    MobclickAgent.onEvent(activity, "event_discuss_praise_button_num");
                                    EventTracker.onEvent(activity, "event_discuss_praise_button_num", 0, null);
                                } else {
                                    comment.setPraiseState(0);
                                }
                                // The body is parsed as a JSON string. When it carries
                                // data.support, that count is stored and the list redrawn. Without
                                // the key there is no redraw here, and a JSONException is only
                                // printed.
                                String results = (String) data;

                                try {
                                    JSONObject root = new JSONObject(results);
                                    if (root.has("data")) {
                                        JSONObject dataJson = root.getJSONObject("data");
                                        if (dataJson.has("support")) {
                                            int num = dataJson.getInt("support");
                                            comment.setSupportNum(num);
                                            CommentListAdapter2.this.notifyDataSetChanged();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        });
                        request.setErrorCallback(new HttpRequest2.ErrorCallback() {

                            @Override
                            public void onError(HttpResponse response) {

                            }

                        });
                        // Sent asynchronously with the user id, comment id and the 0/1 type. No
                        // local state changes before onSuccess.
                        request.setUrl(ApiUrls.COMMENT_PRAISE);
                        request.addParam("userid", userid);// 用户id
                        request.addParam("commentid", comment.getCommentId()); // 评论id
                        request.addParam("type", targetType); // 0是取消赞，1是点赞
                        request.setAsync(true);
                        request.send();
                    }
                }
            }
        });
        // Three cases, keyed on the logged-in id, and a non-positive id matches neither test and
        // falls through to report. Equal to getAuthorId shows the manage layout, and equal to the
        // commenter's id shows delete. Because the author test runs first, a viewer who matches
        // both gets the manage layout.
        int userId = comment.getAuthorId();
        if (appContext.getUserId() > 0 && appContext.getUserId() == userId) {
            holder.deleteButton.setVisibility(View.GONE);
            holder.reportButton.setVisibility(View.GONE);
            holder.authorReportLayout.setVisibility(View.VISIBLE);
            holder.authorReportLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (reportDialog == null) {
                        reportDialog = new CommentManageDialog(activity);

                    }
                    reportDialog.setComment(comment);
                    reportDialog.setActionListener(new CommentManageDialog.CommentActionListener() {

                        @Override
                        public void onActionSelected(int type) {
                            // Action 0 opens the report flow; any other value opens the delete
                            // confirmation.
                            if (type == 0) {
                                showReportDialog(comment);
                            } else {
                                showDeleteDialog(comment);
                            }
                        }
                    });
                    reportDialog.show();

                }
            });
        } else if (appContext.getUserId() > 0 && appContext.getUserId() == comment.getUserId()) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.reportButton.setVisibility(View.GONE);
            holder.authorReportLayout.setVisibility(View.GONE);
            holder.deleteButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The comment's cooldown must allow the action and the user must still be
                    // logged in before the delete prompt appears.
                    if (cooldown.tryProceed(activity)) {
                        if (appContext.isUserLogged()) {
                            showDeleteDialog(comment);
                        }
                    }
                }
            });
        } else {
            holder.deleteButton.setVisibility(View.GONE);
            holder.reportButton.setVisibility(View.VISIBLE);
            holder.authorReportLayout.setVisibility(View.GONE);
            holder.reportButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // checkLogin gates the report dialog; when it returns false nothing is shown.
                    if (AppUtils.checkLogin(activity)) {
                        showReportDialog(comment);
                    }

                }
            });
        }
        return convertView;
    }

    /**
     * Reuses the one deleteDialog and installs a listener bound to this comment, replacing
     * whichever listener an earlier call left.
     */
    private void showDeleteDialog(final Comment comment) {
        deleteDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

            @Override
            public void dismiss(PromptDialog dialog) {

            }

            @Override
            public void createDialog(PromptDialog dialog) {

            }

            @Override
            public void confirm(PromptDialog dialog) {
                // Runs with the current user's id and this comment's id in mode commentType. The
                // list changes only in the success callback.
                CommentDeleteTask deleteTask = new CommentDeleteTask(
                        activity,
                        AppContext.getInstance().getUserId(), comment
                        .getCommentId(), new CommentDeleteTask.Callback() {
                    @Override
                    public void success(int userId, int commentId, boolean hasReply) {
                        // Removes the object from the caller's list and passes the task's user and
                        // comment ids on before redrawing.
                        comments.remove(comment);
                        if (removeListener != null) {
                            removeListener.onDeleted(userId, commentId);
                        }
                        notifyDataSetChanged();
                    }
                });
                deleteTask.setMode(commentType);
                deleteTask.start();
            }

            @Override
            public void cancel(PromptDialog dialog) {

            }
        });
        deleteDialog.show();
    }

    /**
     * Builds a new selection dialog on every call from the preloaded reasons, titled with
     * report_title.
     */
    private void showReportDialog(final Comment comment) {
        PromptSelectTextDialog selectDialog = new PromptSelectTextDialog(
                activity, -1, reportItems,
                new PromptSelectTextDialog.OnPromptSelectDialogListener() {

                    @Override
                    public void back() {

                    }

                    @Override
                    public void autoChangeSelected(int reason) {
                        // The reason picked in the dialog is passed unchanged to the report task,
                        // and commentType becomes the task mode.
                        ReportCommentTask reportTask = new ReportCommentTask(
                                activity, AppContext.getInstance().getUserId(),
                                comment.getCommentId(), reason);
                        reportTask.setMode(commentType);
                        reportTask.execute();
                    }
                });
        selectDialog.setTitleTxt(R.string.report_title);
        selectDialog.show();
    }

    /**
     * 评论的消息,评论数据
     */
    private class CommentViewHolder {
        /**
         * Looked up once per inflated row; getView overwrites their contents on every bind.
         */
        public SimpleDraweeView avatarImage;
        public LinearLayout root;
        public View commentLayout;
        public TextView nameText;
        public TextView timeText;
        public GifTextView commentText;
        public TextView commentNumText;
        public View editLayout;
        public View deleteButton;
        public View reportButton;
        public View authorReportLayout;
        private TextView stickyText;
        private TextView chiefText;
        private ImageView userLevelImage;
        private RelativeLayout authorLine;
        private TextView underLine;
        private LinearLayout replyLayout;

        private TextView praiseNumText;
        private ImageView praiseImage;
        private RelativeLayout praiseLayout;
        private SimpleDraweeView authorImage;
        private GifTextView relayText;
        private LinearLayout medalLayout;

        private TextView circleText;
        private TextView loveText;


    }


    /**
     * Receives the adapter position of a tapped comment text or row.
     */
    public interface OnCommentClickListener {
        void onCommentClick(int positon);
    }

    private OnCommentRemovedListener removeListener;

    /**
     * Called with the ids the delete task reports, after the Comment has left the list and before
     * the redraw.
     */
    public interface OnCommentRemovedListener {
        void onDeleted(int userId, int commentId);

    }

    /**
     * Destroys every tracked GifTextView, clears and nulls the list, then dismisses and drops the
     * copy popup. The popup is handled only while the list is still non-null, so a second call
     * does nothing.
     */
    public void release() {
        if (gifTexts != null) {
            for (GifTextView gifTextView : gifTexts) {
                gifTextView.destroy();
            }
            gifTexts.clear();
            gifTexts = null;
            if (actionDialog != null) {
                if (actionDialog.isShowing()) {
                    actionDialog.dismiss();
                }
                actionDialog = null;
            }
        }
    }

    /**
     * 格式化页面上的数字，将大于1W的全部转换成1.0W
     */

    private String formatCount(int value) {
        String count = "";
        String dataForm;
        // Values above 9999 up to 99999999 become ten-thousands with one decimal, rounded half up. 12345 gives
        // "1.2万", 12500 gives "1.3万" and 10000 gives "1.0万".
        if (value > 9999 && value <= 99999999) {
            // The float quotient is turned into its printed decimal string before rounding, so
            // BigDecimal rounds those digits, such as 1.2345 for 12345.
            float arc = value / 10000.00f;
            dataForm = String.valueOf(arc);
            count = String.valueOf(new BigDecimal(dataForm).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + "万";
        } else if (value > 99999999) {
            float trillion = value / 100000000.00f;
            dataForm = String.valueOf(trillion);
            count = String.valueOf(new BigDecimal(dataForm).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + "亿";
        } else {
            // Everything up to 9999, including zero and negatives, is printed as it is, so 9999
            // stays 9999.
            count = String.valueOf(value);
        }
        return count;
    }
}
