/*
 * Handles comment rows on the old book details page: a tap opens BookCommentDetailsActivity with
 * the comment id and book id, and a deletion drops that row and lowers the book's comment count.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import cn.qualelor.cartoon.ui.comment.BookCommentDetailsActivity;
import cn.qualelor.cartoon.widget.LinearLayoutForListView;

/**
 * 旧漫画详情页的评论行: 点开评论详情; 删掉的评论移出列表并减评论数
 */
class CommentItemListener implements LinearLayoutForListView.OnCommentItemListener {

	private final BookDetailsActivity activity;

	CommentItemListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void clickComment(int commentId) {
		Intent intent = new Intent(activity, BookCommentDetailsActivity.class);
		intent.putExtra("id", commentId);
		intent.putExtra("bookid", activity.bookId);
		activity.startActivity(intent);
	}

	@Override
	public void delComment(int commentId, int size) {
		activity.commentsLayout.RemoveCommentView(commentId);
		// Clamped at 0, so a count already at 0 stays 0 rather than going to -1; the size argument
		// is not used.
		activity.bookInfo.setComment(Math.max(0, activity.bookInfo.getComment() - 1));
		activity.updateCommentButton();
	}
}
