/*
 * After a comment is posted on the old book details page, puts it at the head of the list, clears
 * the input, adds one to the comment count and shows a toast; the other two callbacks do nothing.
 */
package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.request.PostReplyTask;

/**
 * 旧漫画详情页: 评论发表成功后放到评论列表最前, 清空输入框, 评论数加一
 */
class CommentSubmitCallback implements PostReplyTask.PostCallback {

	private final BookDetailsActivity activity;

	CommentSubmitCallback(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPosted(Comment info, String city, int replyCount) {
		// A null comment leaves the list, input and count as they were.
		if (info == null) {
			return;
		}
		activity.commentsLayout.AddCommentViewToHeader(info);
		activity.commentInput.setText("");
		activity.bookInfo.setComment(activity.bookInfo.getComment() + 1);
		activity.updateCommentButton();
		AppUtils.showToast(activity, "评论成功");
	}

	@Override
	public void onFinished() {
	}

	@Override
	public void onCodeReceived(int code) {
	}
}
