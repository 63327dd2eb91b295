package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.common.AppUtils;

import com.lee.pullrefresh.ui.PullToRefreshBase;

/** The keyboard goes away while the weiman comment list is pulled. */
class CommentMoveListener implements PullToRefreshBase.OnMoveListener {

	private final WeiManCommentDetailsActivity activity;

	CommentMoveListener(WeiManCommentDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onMove(int offset) {
		AppUtils.hideSoftInput(activity);
	}
}
