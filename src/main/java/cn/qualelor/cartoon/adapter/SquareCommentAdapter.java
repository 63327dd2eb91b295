/*
 * Binds a list of square comments to list rows: each row shows the author's avatar, name, level
 * badge, floor, time, text with inline images, like and reply counts, and up to a per-comment
 * number of replies built as child views. One confirmation dialog, created with the adapter, is
 * given a new listener on every delete click, so confirming reports that row's position to the
 * CommentActionListener. The more button calls setMore() on the SquareCommentInfo and then reads
 * the button's visibility, label and reply count back from it. Because that state lives in the
 * data object, a recycled row shows it again when rebound. The nested ReplyAdapter is a separate
 * list adapter over replies, capped at a maximum count.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.bean.SquareComment.SquareCommentInfo;
import cn.qualelor.cartoon.bean.SquareComment.SquareCommentReply;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class SquareCommentAdapter extends BaseAdapter{

    /**
     * Rows are inflated from activity. The list is held by reference and read live, so the caller
     * must call notifyDataSetChanged after changing it.
     */
    private Activity activity;
    private List<SquareCommentInfo> comments;
    /**
     * Only decides the owner badge; the delete button compares against the id from
     * AppUtils.getAppContext instead.
     */
    private int currentUserId;

    private CommentActionListener actionListener;
    /**
     * Shared by every row; each delete click replaces its listener before showing it.
     */
    private PromptDialog confirmDialog;
    private String[] reportItems;

    public SquareCommentAdapter(Activity activity,List<SquareCommentInfo> comments,int userId,CommentActionListener l) {
        this.activity = activity;
        this.comments = comments;
        this.currentUserId = userId;
        this.actionListener = l;
        confirmDialog = new PromptDialog(activity,true);
        confirmDialog.setCancelText(R.string.no);
        confirmDialog.setConfirmText(R.string.yes);
        confirmDialog.setPromptText(R.string.del_comment_confirm);

        reportItems = this.activity.getResources().getStringArray(R.array.report_comment);
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(final int position, View converView, ViewGroup arg2) {
        // A new row is inflated with its ViewHolder stored as the tag, while a reused row returns
        // its stored holder. Every field below must therefore be set in both branches, or values
        // from the comment previously shown in that row would remain.
        final ViewHolder holder;
        if (converView == null) {
            LayoutInflater inflater = AppUtils.getInflater(activity);
            converView = inflater.inflate(R.layout.item_square_comment,null);
            holder = new ViewHolder(converView);
            converView.setTag(holder);
        } else {
            holder = (ViewHolder)converView.getTag();
        }
        final SquareCommentInfo info = comments.get(position);
        holder.headerimg.setImageURI(Uri.parse(info.head));
        holder.author.setText(info.username);

        // The drawable is cleared when there is no level title; otherwise a recycled row would
        // keep the previous comment's badge.
        if(info.getUser_lv_title() != null) {
             holder.level_img.setImageResource(info.getUser_lv_title().getVIP());
        } else {
             holder.level_img.setImageDrawable(null);
        }
        holder.floor.setText(info.getFloor());
        // The badge shows when user_type is 2 or the commenter is currentUserId. INVISIBLE rather
        // than GONE keeps its space, so the row layout does not shift.
        if(info.user_type == 2 || currentUserId == info.userid) {
            holder.owner.setVisibility(View.VISIBLE);
        }else {
            holder.owner.setVisibility(View.INVISIBLE);
        }
        String timeStr = CartoonHelper.formatTimestamp(info.creat_at,true);
        holder.time.setText(timeStr);
        // Null or empty content hides the text view entirely, leaving no blank line.
        if(TextUtils.isEmpty(info.content)) {
            holder.content.setVisibility(View.GONE);
        } else {
            holder.content.setVisibility(View.VISIBLE);
            holder.content.insertGif(info.content);
        }
        // Counts are converted to strings because setText(int) would treat the number as a string
        // resource id.
        holder.praiseCount.setText(String.valueOf(info.support));
        holder.commentCount.setText(String.valueOf(info.reply_count));

        /**
         * delete
         */
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The listener is set on click rather than once, so it captures this row's
                // position and clicked view. Whatever row was clicked last is the one reported on
                // confirm.
                confirmDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {
                    @Override
                    public void createDialog(PromptDialog dialog) {
                    }

                    @Override
                    public void cancel(PromptDialog dialog) {
                    }

                    @Override
                    public void confirm(PromptDialog dialog) {
                    // With no listener set, confirming does nothing.
                    if(actionListener != null)
                    actionListener.onDelete(v, position);
                    }

                    @Override
                    public void dismiss(PromptDialog dialog) {
                    }
                });
                confirmDialog.show();
            }
        });

        /**
         * if user is author , delete button show.
         */
        if(AppUtils.getAppContext(activity).getUserId() == info.userid) {
            holder.delete.setVisibility(View.VISIBLE);
        } else {
            holder.delete.setVisibility(View.INVISIBLE);
        }

        // Cleared first because a recycled row still holds the previous comment's reply views.
        holder.llReply.removeAllViews();
        if(info.comment_reply != null && info.comment_reply.size() > 0) {
            holder.spt1.setVisibility(View.VISIBLE);
            // At most getShowSize() replies are built. A show size of 2 with 5 replies builds 2; a
            // show size of 10 with 3 replies builds 3.
            int maxShow = info.getShowSize();
            int showSize = maxShow > info.comment_reply.size() ? info.comment_reply
                    .size() : maxShow;
            for (int i = 0; i < showSize; i++) {
                View reply = buildReplyView(info.comment_reply.get(i));
                holder.llReply.addView(reply);
            }
        } else {
            holder.spt1.setVisibility(View.GONE);
        }

        // Reset on every bind from the info object, so a recycled row reflects this comment's
        // state.
        holder.more.setVisibility(info.isShowMore() ? View.VISIBLE:View.GONE);
        holder.more.setText(info.getMoreText());
        holder.more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setMore() runs first; the button's visibility and text are then read back from
                // the updated info.
                info.setMore();
                v.setVisibility(info.isShowMore() ? View.VISIBLE:View.GONE);
                ((TextView)v).setText(info.getMoreText());

                // Replies are rebuilt only when getStatus() returns 1, using the same min(show
                // size, reply count) rule as getView; in other states only the button changes.
                if(info.getStatus() == 1) {
                    holder.llReply.removeAllViews();

                    int maxShow = info.getShowSize();
                    int showSize = maxShow > info.comment_reply.size() ? info.comment_reply
                            .size() : maxShow;
                    for (int i = 0; i < showSize; i++) {
                        View reply = buildReplyView(info.comment_reply.get(i));
                        holder.llReply.addView(reply);
                    }
                }
            }
        });
        return converView;
    }

    /**
     * Holds one row's views, looked up once per inflated row by ButterKnife so rebinding avoids
     * repeated findViewById calls.
     */
    public class ViewHolder {

        @Bind(R.id.square_hot_item_headerimg)
        ImageView headerimg;
        @Bind(R.id.square_hot_item_author)
        TextView author;
        @Bind(R.id.square_hot_item_content)
        GifTextView content;
        @Bind(R.id.square_hot_item_praise)
        CheckedTextView praiseCount;
        @Bind(R.id.square_hot_item_comment)
        CheckedTextView commentCount;

        @Bind(R.id.iv_square_comment_delete)
        ImageView delete;
        @Bind(R.id.level_img)
        ImageView level_img;
        @Bind(R.id.square_comment_floor)
        TextView floor;
        @Bind(R.id.square_comment_owner)
        TextView owner;
        @Bind(R.id.square_comment_time)
        TextView time;

        @Bind(R.id.ll_comment_img)
        LinearLayout llImg;

        @Bind(R.id.iv_square_comment_comment)
        ImageView ivComment;

        @Bind(R.id.ll_square_comment_child)
        LinearLayout llReply;
        @Bind(R.id.tv_square_comment_more)
        TextView more;

        @Bind(R.id.square_detail_comment_separation_1)
        View spt1;
        @Bind(R.id.square_detail_comment_separation_2)
        View spt2;

        public ViewHolder(View view) {

            ButterKnife.bind(this, view);
        }

    }

    /**
     * Inflates a fresh child view for every call, with no recycling. The text is the username,
     * then, when a target exists, the four-character separator, the target username and one
     * closing character, then the reply content.
     */
    private View buildReplyView(SquareCommentReply info) {
        View view = LayoutInflater.from(activity).inflate(
                R.layout.item_square_comment_child, null);
        SimpleDraweeView avatar = (SimpleDraweeView) view
                .findViewById(R.id.iv_comment_child);
        GifTextView content = (GifTextView) view
                .findViewById(R.id.tv_comment_child_content);
        TextView time = (TextView) view.findViewById(R.id.tv_comment_child_time);
        avatar.setImageURI(Uri.parse(info.head));
        String strContent = info.username;
        if(!TextUtils.isEmpty(info.target_username)) {
            strContent = strContent + " 回复 " + info.target_username + "：";
        }
        // The index arguments bound two spans: 0 to the username's length, and from just past the
        // four-character separator to one before the prefix end, which leaves out the closing
        // character. For username amy and target bob the prefix is 3+4+3+1 = 11 characters, giving
        // 0–3 and 7–10.
        content.insertGif(strContent + info.content,Color.parseColor("#53c6fc"),0,info.username.length(),info.username.length()+4,strContent.length() - 1);
        time.setText(CartoonHelper.formatTimestamp(info.creat_at,true));
        return view;
    }

    /**
     * onDelete is called after the delete dialog is confirmed, with the clicked view and the row
     * position.
     */
    public interface CommentActionListener{
        void onDelete(View delete,int position);
        void onReply(View reply,int postion);
        void onReport(View report,int position);
    }

    /**
     * A list adapter over replies that shows at most maxCount of them. As a non-static inner
     * class, creating one needs an enclosing SquareCommentAdapter instance.
     */
    public class ReplyAdapter extends BaseAdapter {

        private Context context;
        private List<SquareCommentReply> replies;
        private int maxCount;

        public ReplyAdapter(Context ctx, List<SquareCommentReply> replies, int maxCount) {
            this.context = ctx;
            this.replies = replies;
            this.maxCount = maxCount;
        }

        /**
         * Setters only replace the values; a shown list refreshes only after notifyDataSetChanged.
         */
        public void setReplies(List<SquareCommentReply> replies) {
            this.replies = replies;
        }

        public void setMaxCount(int max) {
            this.maxCount = max;
        }

        @Override
        public int getCount() {
            // A null or empty list counts as 0; otherwise the size is capped at maxCount. For
            // example, 7 replies with maxCount 3 gives 3, and 2 replies with maxCount 3 gives 2.
            int cnt = (replies != null && replies.size() > 0) ? replies.size()
                    : 0;
            if (cnt > 0) {
                cnt = maxCount < cnt ? maxCount : cnt;
            }
            return cnt;
        }

        @Override
        public Object getItem(int i) {
            // Indexes the full list, so only positions below getCount are requested by the list.
            return replies.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Same recycling pattern as the outer getView, with views looked up by id once per
            // inflated row.
            ReplyHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_square_comment_child, null);
                holder = new ReplyHolder();
                holder.avatar = (ImageView) convertView
                        .findViewById(R.id.iv_comment_child);
                holder.content = (TextView) convertView
                        .findViewById(R.id.tv_comment_child_content);
                holder.time = (TextView) convertView
                        .findViewById(R.id.tv_comment_child_time);
                convertView.setTag(holder);
            } else {
                holder = (ReplyHolder) convertView.getTag();
            }

            SquareCommentReply reply = replies.get(i);
            holder.avatar.setImageURI(Uri.parse(reply.head));
            // Username and content are substituted into the square_comment_child string, which is
            // then parsed as HTML, so markup in that template styles the shown text.
            String strContent = String.format(context.getResources().getString(R.string.square_comment_child),reply.username,reply.content);
            holder.content.setText(Html.fromHtml(strContent));
            String timeStr = CartoonHelper.formatTimestamp(reply.creat_at,true);
            holder.time.setText(timeStr);
            return convertView;
        }

        private class ReplyHolder {

            ImageView avatar;
            TextView content;
            TextView time;
        }
    }
}
