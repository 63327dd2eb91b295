package cn.qualelor.cartoon.ui;

import android.view.View;

/** The praise box of the comment at the top: turned on or off, sent when the screen closes. */
class CommentPraiseClickListener implements View.OnClickListener {

	private final WeiManCommentDetailsActivity activity;
	private final long commentId;

	CommentPraiseClickListener(WeiManCommentDetailsActivity activity, long commentId) {
		this.activity = activity;
		this.commentId = commentId;
	}

	@Override
	public void onClick(View v) {
		boolean praised = activity.praiseBox.isChecked();
		activity.commentBean.setPraised(praised);
		activity.commentBean.setPraiseCount(activity.commentBean.getPraiseCount() + (praised ? 1 : -1));
		activity.praiseText.setText(activity.commentBean.getPraiseCount() + "");
		activity.praiseCounts.put(commentId, praised ? 1 : 0);
	}
}
