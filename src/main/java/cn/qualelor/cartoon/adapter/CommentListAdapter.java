/*
 * Fills the rows of a comment list for BaseCommentAdapter, laying out each row as a reply, with
 * the reply text formatted against the replied-to user and the original comment quoted below. The
 * base class asks for the count through getDataSize and for each row through bindItem. setComments
 * replaces the list without notifying the adapter. Avatar and name open the author's personal
 * page, and the medal block opens its medal link. The row itself opens BookCommentDetailsActivity
 * for a result and marks the comment read.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.ui.comment.BookCommentDetailsActivity;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.util2.MedalClickListener;

import java.util.List;

public class CommentListAdapter extends BaseCommentAdapter {

    /**
     * Format string from R.string.reply_other_content, filled with the replied-to user name and
     * then the content.
     */
    private final String replyFormat;

    List<Comment> comments;

    Context context;

    private int pageType;

    /**
     * Swaps the list without calling notifyDataSetChanged, so the caller must refresh the adapter.
     */
    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public CommentListAdapter(Context context, int pageType) {
        this.context = context;
        this.pageType = pageType;
        replyFormat = context.getResources().getString(R.string.reply_other_content);
    }

    @Override
    protected int getDataSize() {
        // A null list counts as empty, so the base class can ask for the count before setComments
        // is called.
        if (comments == null || comments.size() == 0) {
            return 0;
        }
        return comments.size();
    }

    @Override
    protected void bindItem(BaseCommentAdapter.CommentHolder commentHolder, final int position) {
        String name = comments.get(position).getUserName();
        if (name != null) {
            commentHolder.nameText.setText(StringUtils.toDisplayText(name));
        }

        String s = comments.get(position).getAvatarUrl();
        if (s != null) {
            commentHolder.userImage.setImageURI(Uri.parse(s));
        }

        // A non-empty certification icon URL shows the icon and switches the name color. Otherwise
        // the icon is made INVISIBLE, keeping its space in the layout.
        if (!TextUtils.isEmpty(comments.get(position).getCertIconUrl())) {
            commentHolder.rezImage.setImageURI(Uri.parse(comments.get(position).getCertIconUrl()));
            commentHolder.rezImage.setVisibility(View.VISIBLE);
            commentHolder.nameText.setTextColor(context.getResources().getColor(R.color.certification_color));
        } else {
            commentHolder.rezImage.setVisibility(View.INVISIBLE);
            commentHolder.nameText.setTextColor(context.getResources().getColor(R.color.update_txt_color));
        }

        // 有勋章时名字最多显示6个字，否则最多8个字
        int nameLenth = 0;
        // The length is taken from the text now in the view, which was set above.
        String textName = commentHolder.nameText.getText().toString().trim();
        if (!TextUtils.isEmpty(textName))
            nameLenth = textName.length();
        // Example: a ten-character name shows as its first six characters plus an ellipsis when
        // there is a medal, or its first eight plus an ellipsis when there is none.
        if (comments.get(position).getMedal() != null && !TextUtils.isEmpty(comments.get(position).getMedal().getFans_name())) {
            commentHolder.medalLayout.setVisibility(View.VISIBLE);
            commentHolder.circleText.setText(comments.get(position).getMedal().getFans_name());
            commentHolder.loveText.setText("" + comments.get(position).getMedal().getCur_title());
            if (nameLenth > 6) {
                String newName = textName.substring(0, 6);
                commentHolder.nameText.setText(newName + "...");
            }
            commentHolder.medalLayout.setOnClickListener(new MedalClickListener(context, comments.get(position).getMedal().getMedal_url()));
        } else {
            commentHolder.medalLayout.setVisibility(View.GONE);
            if (nameLenth > 8) {
                String newName = textName.substring(0, 8);
                commentHolder.nameText.setText(newName + "...");
            }
        }
        commentHolder.userImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PersonalNewHomeActivity.class);
                intent.putExtra("targetid", comments.get(position).getUserId());
                AppUtils.startActivity(context, PersonalNewHomeActivity.class, intent);
            }
        });
        commentHolder.nameText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PersonalNewHomeActivity.class);
                intent.putExtra("targetid", comments.get(position).getUserId());
                AppUtils.startActivity(context, PersonalNewHomeActivity.class, intent);
            }
        });
        // The stored time is multiplied by 1000 to turn seconds into milliseconds; the long
        // literal makes the product a long.
        String time = StringUtils.friendlyTime(StringUtils.formatMillis(comments.get(position).getTime() * 1000L));
        if (time != null) {
            commentHolder.timeText.setText(time);
        }

        String from = comments.get(position).getBookName();
        if (from != null) {
            commentHolder.fromText.setText("来自《" + from + "》");
        }

        String content = StringUtils.toDisplayText(comments.get(position).getContent());
        if (content != null) {
            // The content is converted for display before formatting, and the whole formatted
            // string is converted again.
            String comment = String.format(replyFormat, comments.get(position).getReplyUserName(),content);
            commentHolder.praiseText.setText(StringUtils.toDisplayText(comment));
        }

        commentHolder.originalPostText.setText(StringUtils.toDisplayText(comments.get(position).getReplyUserName()) + ":");

        // Delete state 0 shows the original text. Any other value replaces it with a fixed notice
        // and clears the replied-to name prefix.
        if(comments.get(position).getDeleteState() == 0){
		    String title = StringUtils.toDisplayText(comments.get(position).getOriginalContent());
		    if (title != null) {
		        commentHolder.titleText.setText(title);
		    }
		}else {
		    commentHolder.titleText.setText("原评论已被删除");
		    commentHolder.originalPostText.setText("");
		}

        int levelImgResId = comments.get(position).getLevelIconRes();
        commentHolder.levelIcon.setImageResource(levelImgResId);

        commentHolder.commentItemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(context, BookCommentDetailsActivity.class);
                // For a reply, the details screen opens on the original comment along with its
                // target id; otherwise it opens on this comment's own id.
                if (comments.get(position).getReplyId() > 0) {
                    intent.putExtra("id", comments.get(position).getOriginalCommentId());
                    intent.putExtra("targetid", comments.get(position).getTargetId());
                } else {
                    intent.putExtra("id", comments.get(position).getCommentId());
                }
                intent.putExtra("showtop", true);
                intent.putExtra("bookid", comments.get(position).getBookId());
                intent.putExtra("pagetype", pageType);
                ((Activity) context).startActivityForResult(intent, BookCommentDetailsActivity.REQUEST_CODE_REPLY);
                // Marks the comment read and redraws the whole list right after launching the
                // details screen.
                comments.get(position).setReadState(1);
                CommentListAdapter.this.notifyDataSetChanged();
            }
        });
    }
}
