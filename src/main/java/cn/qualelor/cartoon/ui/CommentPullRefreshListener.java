/*
 * Pull-down sends message 0 to the screen's handler, which starts a CommentLoadTask with no start
 * offset; pull-up starts one that continues after the replies already held.
 */
package cn.qualelor.cartoon.ui;

import android.widget.ListView;

import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.task.CommentLoadTask;

import com.lee.pullrefresh.ui.PullToRefreshBase;

/** Pulling the weiman comment list down reloads it; pulling it up loads the next replies. */
class CommentPullRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {

	private final WeiManCommentDetailsActivity activity;

	CommentPullRefreshListener(WeiManCommentDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		activity.handler.sendEmptyMessage(0);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (activity.commentBean != null) {
			// The offset is the number of replies in the list, e.g. 20 loaded means the next
			// request starts at 20; with no top comment, pull-up does nothing.
			new CommentLoadTask(activity, false, AppUtils.getAppContext(activity).getUserId(),
					activity.commentBean.getId(), activity).setStart(activity.comments.size()).start();
		}
	}
}
