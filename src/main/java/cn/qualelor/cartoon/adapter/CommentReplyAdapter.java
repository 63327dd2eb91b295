/*
 * Renders replies as one styled TextView per row. Each row's text is the nickname, a fixed reply
 * marker, the replied-to name, the content and a trailing action word. Spans style both names and
 * make them, plus the action word, clickable through ListenerSpan, and LinkMovementMethod delivers
 * the taps. On the viewer's own reply, the action word leads through a cooldown check and the
 * shared confirm dialog into CommentDeleteTask. On anyone else's reply it opens a report selection
 * that starts ReportCommentTask. Name taps and finished deletes go to the OnCommentActionListener,
 * and deletes also remove the Comment from the caller's list.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.request.CommentDeleteTask;
import cn.qualelor.cartoon.request.ReportCommentTask;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;

import java.util.List;

public class CommentReplyAdapter extends BaseAdapter {
    /**
     * The caller's list. Deletes remove entries from it directly, so the caller sees them.
     */
    private List<Comment> comments;
    /**
     * One confirm prompt shared by all rows. Each delete tap installs a new listener on it for
     * that row's comment.
     */
    private PromptDialog deleteDialog;
    private String[] reportItems;
    private Context context;
    /**
     * Mode for every delete and report task; the default 0 is replaced by the constructor
     * argument.
     */
    private int commentType = 0;
    /**
     * Receives name taps and successful deletes.
     */
    protected OnCommentActionListener listener;

    public CommentReplyAdapter(Context context, List<Comment> comments, int commentType,
                               OnCommentActionListener listener) {
        super();
        this.context = context;
        this.comments = comments;
        this.commentType = commentType;
        this.listener = listener;
        deleteDialog = new PromptDialog(context, true);
        deleteDialog.setCancelText(R.string.no);
        deleteDialog.setConfirmText(R.string.yes);
        deleteDialog.setPromptText(R.string.del_comment_confirm);
        reportItems = this.context.getResources().getStringArray(R.array.report_comment);
    }

    /**
     * An empty list still reports one row so a placeholder stays in the list. getView hides that
     * row with INVISIBLE, which keeps its space.
     */
    @Override
    public int getCount() {
        if (comments.size() == 0) {
            return 1;
        } else {
            return comments.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ReplyViewHolder holder;
        // Inflates only when nothing can be recycled and caches the looked-up views in a
        // ReplyViewHolder kept as the tag.
        if (convertView == null) {
            convertView = AppUtils.getInflater(context).inflate(R.layout.strip_comment_details_item, null);
            holder = new ReplyViewHolder();
            holder.replyContent = (TextView) convertView.findViewById(R.id.reply_content);
            holder.jiaoImage = (ImageView) convertView.findViewById(R.id.jiao_img);
            holder.replyLayout = (RelativeLayout) convertView.findViewById(R.id.layout_commentreply);
            convertView.setTag(holder);
        } else {
            holder = (ReplyViewHolder) convertView.getTag();
        }
        // Placeholder row for an empty list: no Comment is read and nothing is bound.
        if (comments.size() == 0) {
            holder.replyLayout.setVisibility(View.INVISIBLE);
        } else {
            holder.replyLayout.setVisibility(View.VISIBLE);
            final Comment comment = comments.get(position);
            final PublishCooldown cooldown = comment.getCooldown();
            // Read on each bind so the ownership tests below compare against the currently
            // logged-in id.
            final AppContext appContext = AppUtils.getAppContext(context);
            if (position == 0) {
                holder.jiaoImage.setVisibility(View.GONE);
            } else {
                holder.jiaoImage.setVisibility(View.GONE);
            }
            String commentContent = comment.getContent();
            String replyUser = comment.getReplyName();
            // With nickname Tom, reply name Ann, content hi and a viewer who did not write it, the
            // text becomes "Tom : 回复  Ann: hi  举报". Ann then spans 10 to 13 and the action word
            // spans 19 to 21.
            String text = comment.getNickname() + " : 回复  " + replyUser + ":";
            int end = 0, start = 0;
            // The viewer's own reply ends with the delete word and any other reply with the report
            // word. lastIndexOf finds the appended word even when the content contains the same
            // characters.
            if (appContext.getUserId() == comment
                    .getUserId()) {
                text = text + " " + commentContent + "  删除";
                start = text.lastIndexOf("删除");
                end = start + "删除".length();
            } else {
                text = text + " " + commentContent + "  举报";
                start = text.lastIndexOf("举报");
                end = start + "举报".length();
            }
            int evaluateNameEnd = 0;
            int evaluateNameStart = 0;
            int replyNameStart = 0;
            int replyNameEnd = 0;

            if (StringUtils.isEmpty(comment.getNickname())) {
                evaluateNameEnd = 0;
                evaluateNameStart = 0;
            } else {
                // indexOf finds the nickname at 0, since the text starts with it. An empty
                // nickname leaves a 0 to 0 range, so the name spans cover no text.
                evaluateNameStart = text.indexOf(comment.getNickname());
                evaluateNameEnd = evaluateNameStart + comment.getNickname().length();
            }

            if (StringUtils.isEmpty(replyUser)) {
                replyNameStart = 0;
                replyNameEnd = 0;
            } else {
                // The marker is two characters plus two spaces, hence +4. In the example above the
                // marker is at 6, so Ann starts at 10 and ends at 13.
                replyNameStart = text.indexOf("回复") + 4;
                replyNameEnd = replyNameStart + replyUser.length();
            }

            // Style and color go on the nickname always, and on the reply name only when one is
            // present.
            SpannableString commentSpanText = new SpannableString(text);
            commentSpanText.setSpan(new TextAppearanceSpan(context,
                            R.style.commentTextstyle), evaluateNameStart, evaluateNameEnd,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            // 用户名
            commentSpanText.setSpan(
                    new ForegroundColorSpan(context.getResources().getColor(
                            R.color.author_txt_color)), evaluateNameStart,
                    evaluateNameEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            // 回复用户名
            if (!StringUtils.isEmpty(replyUser)) {
                commentSpanText.setSpan(new TextAppearanceSpan(context,
                                R.style.commentTextstyle), replyNameStart, replyNameEnd,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                commentSpanText.setSpan(
                        new ForegroundColorSpan(context.getResources()
                                .getColor(R.color.author_txt_color)),
                        replyNameStart, replyNameEnd,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            // 删除按钮
            if (appContext.getUserId() == comment
                    .getUserId()) {
                // Repeats the ownership test above, so the clickable range always lands on the
                // word that was appended for this viewer.
                commentSpanText.setSpan(new ListenerSpan(
                                new OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        // Requires the comment's cooldown to allow it and a
                                        // logged-in user. Only then does the shared prompt get a
                                        // listener bound to this comment and open.
                                        if (cooldown
                                                .tryProceed(context)) {
                                            if (appContext.isUserLogged()) {
                                                deleteDialog
                                                        .setOnPromptListener(new PromptDialog.OnPromptListener() {
                                                            @Override
                                                            public void dismiss(
                                                                    PromptDialog dialog) {

                                                            }

                                                            @Override
                                                            public void createDialog(
                                                                    PromptDialog dialog) {

                                                            }

                                                            @Override
                                                            public void confirm(
                                                                    PromptDialog dialog) {
                                                                // Deletes with the current user's id in mode
                                                                // commentType. The list changes only in the success
                                                                // callback.
                                                                CommentDeleteTask deleteTask = new CommentDeleteTask(
                                                                        context,
                                                                        appContext.getUserId(),
                                                                        comment.getCommentId(),
                                                                        new CommentDeleteTask.Callback() {
                                                                            @Override
                                                                            public void success(int userId, int commentId, boolean hasReply) {
                                                                                // Removes the same Comment object from the list
                                                                                // shared with the caller. It then passes the user and comment
                                                                                // ids on before redrawing.
                                                                                comments.remove(comment);
                                                                                if (CommentReplyAdapter.this.listener != null) {
                                                                                    listener.onDeleted(userId, commentId);
                                                                                }
                                                                                notifyDataSetChanged();
                                                                            }
                                                                        });
                                                                deleteTask.setMode(commentType);
                                                                deleteTask.start();
                                                            }

                                                            @Override
                                                            public void cancel(
                                                                    PromptDialog dialog) {

                                                            }
                                                        });
                                                deleteDialog.show();
                                            }
                                        }
                                    }
                                },
                                true), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // On others' replies the action span opens the report selection, gated by
                // checkLogin.
                commentSpanText.setSpan(new ListenerSpan(
                                new OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        if (AppUtils
                                                .checkLogin(context)) {
                                            PromptSelectTextDialog selectDialog = new PromptSelectTextDialog(
                                                    context,
                                                    -1,
                                                    reportItems,
                                                    new PromptSelectTextDialog.OnPromptSelectDialogListener() {
                                                        @Override
                                                        public void back() {

                                                        }

                                                        @Override
                                                        public void autoChangeSelected(int reason) {
                                                            // The reporter id is read when a reason is picked,
                                                            // not when the row was bound.
                                                            int userid = appContext.getUserId();
                                                            ReportCommentTask reportTask = new ReportCommentTask(
                                                                    context,
                                                                    userid,
                                                                    comment.getCommentId(),
                                                                    reason);
                                                            reportTask
                                                                    .setMode(commentType);
                                                            reportTask
                                                                    .execute();
                                                        }
                                                    });
                                            selectDialog
                                                    .setTitleTxt(R.string.report_title);
                                            selectDialog.show();
                                        }
                                    }
                                },
                                true), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // 用户名点击
            commentSpanText.setSpan(new ListenerSpan(new OnClickListener() {
                // Tapping the nickname sends this row's Comment to listener.onItemClick. With
                // highlight false the span changes no color or size, only the underline.
                @Override
                public void onClick(View v) {
                    listener.onItemClick(v, comment);
                }
            }, false), evaluateNameStart, evaluateNameEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 回复用户名点击
            commentSpanText.setSpan(new ListenerSpan(new OnClickListener() {
                // The reply-name tap does the same. With no reply name its range is 0 to 0 and it
                // covers no text.
                @Override
                public void onClick(View v) {
                    listener.onItemClick(v, comment);
                }
            }, false), replyNameStart, replyNameEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // LinkMovementMethod lets the TextView pass taps to the ClickableSpans; without it the
            // names and action word would not respond.
            holder.replyContent.setText(commentSpanText);
            holder.replyContent.setMovementMethod(LinkMovementMethod
                    .getInstance());
        }
        return convertView;
    }

    /**
     * Holds the row's views after the first inflate; getView reads it back from the view tag.
     */
    private class ReplyViewHolder {
        public TextView replyContent;
        private ImageView jiaoImage;
        private RelativeLayout replyLayout;
    }

    /**
     * 点击列表中的回复项
     */
    public interface OnCommentActionListener {
        /**
         * Called with the tapped TextView and its row's Comment when either name is tapped.
         */
        void onItemClick(View parentItem, Comment item);

        /**
         * Called after a successful delete has removed the Comment and before the list redraws.
         */
        void onDeleted(int userId, int commentId);
    }

    /**
     * Forwards span taps to a View.OnClickListener. With highlight set it draws in
     * square_comment_more at text_size_10, and in every case it removes the default link
     * underline.
     */
    class ListenerSpan extends ClickableSpan {
        private final View.OnClickListener lisenter;
        private boolean highlight;

        public ListenerSpan(View.OnClickListener lisenter, boolean highlight) {
            this.lisenter = lisenter;
            this.highlight = highlight;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Only the action-word spans pass highlight true; the name spans skip this block.
            if (highlight) {
                ds.setColor(context.getResources().getColor(
                        R.color.square_comment_more));
                ds.setTextSize(context.getResources().getDimensionPixelSize(
                        R.dimen.text_size_10));
            }
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            lisenter.onClick(widget);
        }
    }

}
