/*
 * Fills the shared comment rows with notices about replies to the user's comments or comments on
 * their works, and opens the comment detail screen when a row is tapped. setData swaps the list
 * that bindItem reads by position. Tapping a row starts the detail screen, then marks that notice
 * as read in memory and redraws, so its background turns white.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.ui.comment.BookCommentDetailsActivity;
import cn.qualelor.cartoon.util2.PersonalHomeClickListener;

import java.util.List;

/**
 * 别人对我的作品评论的回复: 回复人、时间、回复内容、我的原评论、所在作品; 点击打开评论详情
 */
public class SquareMessageAdapter extends BaseCommentAdapter {

	/**
	 * Used to build the avatar click listener, resolve background colors and start the detail
	 * activity.
	 */
	private final Context context;
	/** 0 漫画评论, 1 小说评论 */
	private final int mode;
	/**
	 * Replaced as a whole by setData; null until then.
	 */
	private List<Comment> comments;

	public SquareMessageAdapter(Context context, int mode) {
		this.context = context;
		this.mode = mode;
	}

	/**
	 * Does not call notifyDataSetChanged itself, so the caller must refresh the list after
	 * swapping data.
	 */
	public void setData(List<Comment> comments) {
		this.comments = comments;
	}

	@Override
	protected int getDataSize() {
		// A null list counts as empty, so no row is bound before setData supplies data.
		return comments == null ? 0 : comments.size();
	}

	@Override
	protected void bindItem(CommentHolder holder, int position) {
		final Comment comment = comments.get(position);
		// An empty avatar URL sets a null image, so a recycled holder does not keep the previous
		// user's face.
		if (!TextUtils.isEmpty(comment.getAvatarUrl())) {
			holder.userImage.setImageURI(Uri.parse(comment.getAvatarUrl()));
		} else {
			holder.userImage.setImageURI((Uri) null);
		}
		holder.userImage.setOnClickListener(new PersonalHomeClickListener(context, String.valueOf(comment.getUserId())));
		holder.nameText.setText(StringUtils.toDisplayText(comment.getUserName()));
		holder.levelIcon.setImageResource(comment.getLevelIconRes());
		// The stored time is treated as seconds and scaled to milliseconds, e.g. 1500000000
		// becomes 1500000000000 before formatting.
		holder.timeText.setText(StringUtils.millisToDateString(comment.getTime() * 1000L));
		// A reply type above 0 marks a reply to the user's comment; 0 or below marks a comment on
		// the user's work.
		holder.praiseText.setText(comment.getReplyType() > 0 ? "回复了你的评论" : "评论了你的作品");
		holder.contentText.setText(StringUtils.toDisplayText(comment.getContent()));
		// Only delete state 0 shows the original author and text; any other value blanks the
		// author label and shows a deleted notice instead.
		if (comment.getDeleteState() == 0) {
			holder.originalPostText.setText(StringUtils.toDisplayText(comment.getReplyUserName()) + ":");
			holder.titleText.setText(StringUtils.toDisplayText(comment.getOriginalContent()));
		} else {
			holder.originalPostText.setText("");
			holder.titleText.setText("原评论已被删除");
		}
		// An empty title leaves the source line blank rather than showing empty brackets.
		holder.fromText.setText(TextUtils.isEmpty(comment.getTitle()) ? "" : "来自《" + comment.getTitle() + "》");
		// Read state 1 gives a white row; every other value uses the notice highlight color.
		holder.commentItemLayout.setBackgroundColor(context.getResources().getColor(
				comment.getReadState() == 1 ? R.color.white : R.color.system_notice_bg_color));
		holder.commentItemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, BookCommentDetailsActivity.class);
				// For a reply, the detail screen opens the parent comment and is given this
				// comment as the target; otherwise it opens this comment itself.
				if (comment.getReplyType() > 0) {
					intent.putExtra("id", comment.getParentId());
					intent.putExtra("targetid", comment.getCommentId());
				} else {
					intent.putExtra("id", comment.getCommentId());
				}
				intent.putExtra("showtop", true);
				intent.putExtra("bookid", comment.getBookId());
				// The adapter's mode (0 cartoon, 1 novel comment) is passed on as the page type.
				intent.putExtra("pagetype", mode);
				context.startActivity(intent);
				// Only the in-memory item changes; the full redraw then repaints this row with the
				// read background.
				comment.setReadState(1);
				notifyDataSetChanged();
			}
		});
	}
}
