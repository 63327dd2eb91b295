/*
 * Renders comment rows showing avatar, name, time, GIF-capable content and praise count, and
 * handles praise, copy, delete and report. getView fills a recycled holder and then picks one of
 * three action sets. It does this by comparing the logged-in user id with the comment's author id
 * and with its poster id. Praise toggles through an HttpRequest2 whose URL depends on discussType,
 * and the comment's count is updated from the response. Delete goes through one shared confirm
 * dialog into CommentDeleteTask, which removes the comment from the shared list and notifies the
 * listener. Report goes through a choice dialog into ReportCommentTask, and every bound
 * GifTextView is kept in gifTexts.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.CommentManageDialog;
import cn.qualelor.cartoon.dialog.CopyPopup;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.request.CommentDeleteTask;
import cn.qualelor.cartoon.request.ReportCommentTask;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.MedalClickListener;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.netlib.http.core.HttpResponse;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentListAdapter3 extends BaseAdapter {
    /**
     * Created on the first long press and then reused by every row.
     */
    private CopyPopup longPressMenu;
    private List<Comment> comments;
    private Activity activity;
    private OnCommentItemClickListener itemClickListener;
    private OnAuthorCommentClickListener authorCommentListener;
    /**
     * One dialog shared by all rows. confirmDelete swaps its listener each time, so confirming
     * deletes the comment passed in the latest call.
     */
    private PromptDialog deleteConfirmDialog;
    /**
     * Loaded once from a string-array resource. The index the user picks is sent as the report
     * reason.
     */
    private String[] reportOptions;
    /**
     * 0 sends praise to ApiUrls.commentPraiseUrl, any other value to ApiEndpoints.givePraiseUrl.
     * It is also passed as the mode of the delete and report tasks.
     */
    private int discussType;
    private OnCommentDeletedListener commentDeleteListener;
    /**
     * When non-empty, every row's chapter label shows this name after a fixed prefix.
     */
    private String sourceName = "";
    /**
     * When true, a successful praise (not an unpraise) is recorded with both MobclickAgent and
     * EventTracker. The four-argument constructor leaves it false.
     */
    private boolean trackPraise;
    private int commentType;
    // for gif store gifTextView
    public List<GifTextView> gifTexts = new ArrayList<GifTextView>();

    public interface OnCommentDeletedListener {
        void onCommentDeleted(int userId, int commentId);
    }

    public interface OnCommentItemClickListener {
        void onCommentItemClick(int position);
    }

    public interface OnAuthorCommentClickListener {
        void onAuthorCommentClick();
    }

    public CommentListAdapter3(Activity activity, List<Comment> comments, int discussType, OnCommentDeletedListener listener) {
        this.activity = activity;
        this.comments = comments;
        this.discussType = discussType;
        this.commentDeleteListener = listener;
        deleteConfirmDialog = new PromptDialog(activity, true);
        deleteConfirmDialog.setCancelText(R.string.no);
        deleteConfirmDialog.setConfirmText(R.string.yes);
        deleteConfirmDialog.setPromptText(R.string.del_comment_confirm);
        reportOptions = this.activity.getResources().getStringArray(R.array.report_comment);
    }

    /**
     * Same setup as the other constructor, plus the analytics flag for praise taps.
     */
    public CommentListAdapter3(Activity activity, boolean trackPraise, List<Comment> comments, int discussType, OnCommentDeletedListener listener) {
        this.activity = activity;
        this.comments = comments;
        this.discussType = discussType;
        this.commentDeleteListener = listener;
        deleteConfirmDialog = new PromptDialog(activity, true);
        deleteConfirmDialog.setCancelText(R.string.no);
        deleteConfirmDialog.setConfirmText(R.string.yes);
        deleteConfirmDialog.setPromptText(R.string.del_comment_confirm);
        reportOptions = this.activity.getResources().getStringArray(R.array.report_comment);
        this.trackPraise = trackPraise;
    }

    public void setItemClickListener(OnCommentItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setAuthorCommentListener(OnAuthorCommentClickListener listener) {
        authorCommentListener = listener;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setCommentType(int commentType) {
        this.commentType = commentType;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Final so the click listeners created below can reach the holder of this row.
        final CommentViewHolder holder;
        if (view == null) {
            view = AppUtils.getLayoutInflater(activity).inflate(R.layout.item_read_finish_comment, null);
            holder = new CommentViewHolder();
            holder.avatarImg = (SimpleDraweeView) view.findViewById(R.id.head_comment_img);
            holder.commentLayout = view.findViewById(R.id.comment_layout);
            holder.nameTxt = (TextView) view.findViewById(R.id.name_comment_txt);
            holder.timeTxt = (TextView) view.findViewById(R.id.time_comment_txt);
            holder.contentTxt = (GifTextView) view.findViewById(R.id.comment_txt);
            holder.replyNumTxt = (TextView) view.findViewById(R.id.comment_num_txt);
            holder.editLayout = view.findViewById(R.id.edit_layout);
            holder.deleteBtn = view.findViewById(R.id.delete_comment);
            holder.reportBtn = view.findViewById(R.id.report_comment);
            holder.authorReportLayout = view.findViewById(R.id.ll_author_report);
            holder.authorImg = (SimpleDraweeView) view.findViewById(R.id.author_img);
            holder.stickyTxt = (TextView) view.findViewById(R.id.sticky_txt);
            holder.chiefTxt = (TextView) view.findViewById(R.id.chief_txt);
            holder.userLevelImg = (ImageView) view.findViewById(R.id.user_level);

            holder.praiseLayout = (RelativeLayout) view.findViewById(R.id.praise_layout);
            holder.praiseNumTxt = (TextView) view.findViewById(R.id.praise_num_txt);
            holder.praiseImg = (ImageView) view.findViewById(R.id.praise_pic);
            holder.authorCommentLine = (RelativeLayout) view.findViewById(R.id.author_comment_line);
            holder.enterAuthorCommentTxt = (TextView) view.findViewById(R.id.enter_author_comment);
            holder.chapterTxt = (TextView) view.findViewById(R.id.chapter_txt);
            holder.lineView = (LinearLayout) view.findViewById(R.id.line);

            holder.medalLayout = (LinearLayout) view.findViewById(R.id.l_xunzhang);
            holder.circleTxt = (TextView) view.findViewById(R.id.t_circle);
            holder.loveTxt = (TextView) view.findViewById(R.id.t_love);
            view.setTag(holder);
        } else {
            holder = (CommentViewHolder) view.getTag();
        }
        // The comment and its cooldown are final because the listeners below capture them. Each
        // listener is re-created on every bind, so it always acts on the comment now shown.
        final Comment comment = comments.get(position);
        final PublishCooldown cooldown = comment.getCooldown();
        // The avatar URL is parsed as given. The author image is only set when its URL is
        // non-null.
        Uri uri = Uri.parse(comment.getAvatarUrl());
        holder.avatarImg.setImageURI(uri);
        if (comment.getAuthorImgUrl() != null) {
            holder.authorImg.setImageURI(Uri.parse(comment.getAuthorImgUrl()));
        }
        // getView always hides the author-comment line.
        holder.authorCommentLine.setVisibility(View.GONE);
        holder.praiseNumTxt.setText(comment.getPraiseCount() + "");

        // A praise state of 1 shows the praised icon. Any other value shows the plain one.
        if (comment.getPraiseState() == 1) {
            holder.praiseImg.setImageDrawable(activity.getResources().getDrawable(R.mipmap.iv_circle_detail_item_praised));
        } else {
            holder.praiseImg.setImageDrawable(activity.getResources().getDrawable(R.mipmap.iv_circle_detail_item_praise));
        }

        if (comment.getSticky() > 0) {
            holder.stickyTxt.setVisibility(View.VISIBLE);
        } else {
            holder.stickyTxt.setVisibility(View.GONE);
        }
        if (!StringUtils.isEmpty(comment.getChiefTitle())) {
        }
        if (!TextUtils.isEmpty(sourceName)) {
            holder.chapterTxt.setText("来自" + sourceName);
        }
        holder.userLevelImg.setImageResource(comment.getLevelIcon());
        holder.nameTxt.setText(StringUtils.formatText(comment.getUserName()));
        String timeTxt = CartoonHelper.formatTimestamp(comment.getTime());
        holder.timeTxt.setText(timeTxt);
        holder.contentTxt.insertGif(StringUtils.formatText(comment.getContent()));
        // The contains check stores each GifTextView once, so the list grows with inflated rows
        // rather than with binds.
        if (!gifTexts.contains(holder.contentTxt)) {
            gifTexts.add(holder.contentTxt);
        }
        // The length is taken from the displayed text, after formatting and trimming, not from the
        // raw user name.
        int nameLen = 0;
        String name = holder.nameTxt.getText().toString().trim();
        if (!TextUtils.isEmpty(name)) {
            nameLen = name.length();
        }
        if (comment.getFansInfo() != null && !TextUtils.isEmpty(comment.getFansInfo().getFans_name())) {
            holder.medalLayout.setVisibility(View.VISIBLE);
            holder.circleTxt.setText(comment.getFansInfo().getFans_name());
            holder.loveTxt.setText(comment.getFansInfo().getCur_title() + "");
            // With a medal shown, names longer than 6 characters are cut. Example: a 10-character
            // name becomes its first 6 characters plus "...". Without a medal the limit is 8.
            if (nameLen > 6) {
                String shortName = name.substring(0, 6);
                holder.nameTxt.setText(shortName + "...");
            }
            holder.medalLayout.setOnClickListener(new MedalClickListener(activity, comment.getFansInfo().getMedal_url()));
        } else {
            holder.medalLayout.setVisibility(View.GONE);
            if (nameLen > 8) {
                String shortName = name.substring(0, 8);
                holder.nameTxt.setText(shortName + "...");
            }
        }

        holder.contentTxt.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The copy listener is set again on every long press, so Copy copies the content
                // of the row that was pressed.
                if (longPressMenu == null) {
                    longPressMenu = new CopyPopup(activity);
                }
                if (longPressMenu != null) {
                    longPressMenu.showAtAnchor(view, activity);
                    longPressMenu.setCopyListener(new CopyPopup.CopyListener() {
                        @Override
                        public void copyClick() {
                            AppUtils.copyToClipboard(activity, comment.getContent());
                        }
                    });
                }
                return true;
            }
        });
        holder.authorCommentLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (authorCommentListener != null) {
                    authorCommentListener.onAuthorCommentClick();
                }
            }
        });
        holder.replyNumTxt.setText(comment.getReplyCount() + "");
        holder.commentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (itemClickListener != null) {
                    itemClickListener.onCommentItemClick(position);
                }
            }
        });
        holder.contentTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onCommentItemClick(position);
                }
            }
        });
        holder.praiseLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Logged-out users are sent to the login screen and no request is made.
                if (!AppUtils.getAppContext(activity).isUserLogged()) {
                    AppUtils.startActivity(activity, LoginUI.class);
                } else {
                    // action is 1 (praise) when the comment is not praised and 0 (unpraise)
                    // otherwise. Example: a praise state of 1 sends type 0.
                    int type = 0;
                    if (comment.getPraiseState() == 0) {
                        type = 1;
                    }
                    final int action = type;
                    int uid = AppUtils.getAppContext(activity).getUserId();
                    if (!AppUtils.getAppContext(activity).isNetworkConnected()) {
                        AppUtils.showToast(activity, "网络连接失败，请检查设置", 2000);
                    } else {

                        // On success the praise state is flipped before the body is parsed. The
                        // count and the redraw only follow when the JSON has data.support. A parse
                        // error is printed, and the new state is kept without a redraw.
                        HttpRequest2 request = new HttpRequest2(activity, null, new HttpRequest2.SuccessCallback() {

                            @Override
                            public void onSuccess(Object obj) {
                                if (action == 1) {
                                    comment.setPraiseState(1);
                                    if (trackPraise) {
                                        MobclickAgent.onEvent(activity, "event_discuss_praise_button_num");
                                        EventTracker.onEvent(activity, "event_discuss_praise_button_num", 0, null);
                                    }
                                } else {
                                    comment.setPraiseState(0);
                                }
                                String response = (String) obj;
                                try {
                                    JSONObject result = new JSONObject(response);
                                    if (result.has("data")) {
                                        JSONObject data = result.getJSONObject("data");
                                        if (data.has("support")) {
                                            int support = data.getInt("support");
                                            comment.setPraiseCount(support);
                                            notifyDataSetChanged();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                        // The error callback is empty, so a failed request leaves the state and
                        // count unchanged.
                        request.setErrorCallback(new HttpRequest2.ErrorCallback() {

                            @Override
                            public void onError(HttpResponse response) {
                            }
                        });
                        if (discussType == 0) {
                            request.setUrl(ApiUrls.commentPraiseUrl);
                        } else {
                            request.setUrl(ApiEndpoints.givePraiseUrl);
                        }
                        // The logged-in user id, the comment id and the praise action are sent as
                        // the request parameters.
                        request.addParam("userid", uid);
                        request.addParam("commentid", comment.getCommentId());
                        request.addParam("type", action);
                        request.setShowProgress(true);
                        request.execute();
                    }
                }
            }
        });
        AppContext app = AppUtils.getAppContext(activity);
        // Ids must be above 0, so users with id 0 or below fall through to the report branch. This
        // branch is tested before the poster branch, so the author menu wins when both ids match.
        if (app.getUserId() > 0 && app.getUserId() == comment.getAuthorId()) {
            // Each view is switched only when it is in the opposite state, leaving the author menu
            // as the only action shown.
            if (holder.authorReportLayout.getVisibility() == View.GONE) {
                holder.authorReportLayout.setVisibility(View.VISIBLE);
            }
            if (holder.reportBtn.getVisibility() == View.VISIBLE) {
                holder.reportBtn.setVisibility(View.GONE);
            }
            if (holder.deleteBtn.getVisibility() == View.VISIBLE) {
                holder.deleteBtn.setVisibility(View.GONE);
            }
            holder.authorReportLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    CommentManageDialog dialog = new CommentManageDialog(activity);
                    dialog.setActionListener(new CommentManageDialog.CommentActionListener() {

                        @Override
                        public void onActionSelected(int action) {
                            // Menu action 0 reports and action 1 deletes. Other values do nothing.
                            switch (action) {
                                case 0:
                                    if (AppUtils.canProceed(activity)) {
                                        showReportDialog(comment);
                                    }
                                    break;
                                case 1:
                                    confirmDelete(comment);
                                    break;

                                default:
                                    break;
                            }

                        }
                    });
                    // The dialog is given the comment before it is shown.
                    dialog.setComment(comment);
                    dialog.show();
                }
            });
        } else if (app.getUserId() > 0 && app.getUserId() == comment.getUserId()) {
            // The poster sees only the delete button. Deleting needs both the comment's cooldown
            // check and a logged-in user.
            holder.deleteBtn.setVisibility(View.VISIBLE);
            holder.reportBtn.setVisibility(View.GONE);
            if (holder.authorReportLayout.getVisibility() == View.VISIBLE) {
                holder.authorReportLayout.setVisibility(View.GONE);
            }
            holder.deleteBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (cooldown.tryProceed(activity) && app.isUserLogged()) {
                        confirmDelete(comment);
                    }
                }
            });
        } else {
            // Anyone else sees only the report button, gated by AppUtils.canProceed.
            holder.deleteBtn.setVisibility(View.GONE);
            holder.reportBtn.setVisibility(View.VISIBLE);
            if (holder.authorReportLayout.getVisibility() == View.VISIBLE) {
                holder.authorReportLayout.setVisibility(View.GONE);
            }
            holder.reportBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (AppUtils.canProceed(activity)) {
                        showReportDialog(comment);
                    }
                }
            });
        }
        return view;
    }

    /**
     * Sets a fresh listener on the shared dialog and shows it. Only confirm does anything, and
     * cancel and dismiss leave the list untouched.
     */
    private void confirmDelete(final Comment comment) {
        deleteConfirmDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

            @Override
            public void dismiss(PromptDialog dialog) {
            }

            @Override
            public void createDialog(PromptDialog dialog) {
            }

            @Override
            public void confirm(PromptDialog dialog) {
                // The user id comes from AppContext.getInstance, not from the activity-based
                // lookup used in getView.
                CommentDeleteTask deleteTask = new CommentDeleteTask(activity, AppContext.getInstance().getUserId(),
                        comment.getCommentId(), new CommentDeleteTask.Callback() {

                    @Override
                    public void success(int userId, int commentId, boolean hasReply) {
                        // The comment is removed by object, not by position. The user id and comment
                        // id given to the listener come from the task callback.
                        comments.remove(comment);
                        if (commentDeleteListener != null) {
                            commentDeleteListener.onCommentDeleted(userId, commentId);
                        }
                        notifyDataSetChanged();
                    }
                });
                // The task runs in the same mode as praise, chosen by discussType.
                deleteTask.setMode(discussType);
                deleteTask.start();
            }

            @Override
            public void cancel(PromptDialog dialog) {
            }
        });
        deleteConfirmDialog.show();
    }

    /**
     * Picking an option sends the report at once, with the picked index as the reason. back does
     * nothing.
     */
    private void showReportDialog(final Comment comment) {
        PromptSelectTextDialog dialog = new PromptSelectTextDialog(activity, -1, reportOptions,
                new PromptSelectTextDialog.OnPromptSelectDialogListener() {

                    @Override
                    public void back() {
                    }

                    @Override
                    public void autoChangeSelected(int position) {
                        final ReportCommentTask reportTask = new ReportCommentTask(activity, AppContext.getInstance()
                                .getUserId(), comment.getCommentId(), position);
                        reportTask.setMode(discussType);
                        reportTask.execute();
                    }
                });
        dialog.setTitleTxt(R.string.report_title);
        dialog.show();
    }

    /**
     * Caches a row's child views. Some of them are looked up but not read in getView.
     */
    private class CommentViewHolder {
        public SimpleDraweeView avatarImg;
        public View commentLayout;
        public TextView nameTxt;
        public TextView timeTxt;
        public GifTextView contentTxt;
        public TextView replyNumTxt;
        public View editLayout;
        public View deleteBtn;
        public View reportBtn;
        public View authorReportLayout;
        private SimpleDraweeView authorImg;
        private TextView stickyTxt, chiefTxt;
        private ImageView userLevelImg, praiseImg;
        private TextView praiseNumTxt;
        private RelativeLayout praiseLayout, authorCommentLine;
        private TextView enterAuthorCommentTxt, chapterTxt;
        private LinearLayout lineView;

        private LinearLayout medalLayout;
        private TextView circleTxt, loveTxt;
    }

    @Override
    public int getCount() {
        // Reads the shared list directly, so deletions done by confirmDelete show up in the count.
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id.
        return position;
    }

}
