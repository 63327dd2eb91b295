/*
 * Appends each comment page to the old book details page's list and moves the page cursor to
 * nextStart; on finish, clears the loading flag and counts one load step.
 */
package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.request.CartoonCommentLoader;
import java.util.List;

/**
 * 旧漫画详情页: 一页评论到了就接在列表后面, 第一页带来评论总数。结束时记一步加载
 */
class CommentsPageCallback extends CartoonCommentLoader.CommentListCallback {

	private final BookDetailsActivity activity;

	CommentsPageCallback(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLoaded(int code, int nextStart, int pageSize, List<Comment> comments, int type, int total) {
		// While commentPage is still 0, this is the first page, so the total is taken from it;
		// after nextStart 20, later pages skip this.
		if (activity.commentPage == 0) {
			activity.bookInfo.setComment(total);
			activity.updateCommentButton();
		}
		activity.commentsLayout.AddCommentViewToTail(comments);
		activity.commentPage = nextStart;
	}

	@Override
	public void onFinish() {
		activity.commentsLoading = false;
		activity.loadingTicks++;
		activity.dismissLoadingIfReady();
	}
}
