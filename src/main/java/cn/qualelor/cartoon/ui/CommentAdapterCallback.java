package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.adapter.WeiManCommentAdapter;
import cn.qualelor.cartoon.bean.CommentItem;
import cn.qualelor.cartoon.common.AppUtils;

/** A comment's praise tapped in the weiman comment list: turned on or off, sent when the screen closes. */
class CommentAdapterCallback implements WeiManCommentAdapter.CommentCallback {

	private final WeiManCommentDetailsActivity activity;

	CommentAdapterCallback(WeiManCommentDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPraiseClick(CommentItem comment) {
		if (!AppUtils.checkLogin(activity, activity.loginListener)) {
			return;
		}
		comment.setPraised(!comment.isPraised());
		comment.setPraiseCount(comment.getPraiseCount() + (comment.isPraised() ? 1 : -1));
		activity.praiseCounts.put(comment.getId(), comment.isPraised() ? 1 : 0);
	}
}
