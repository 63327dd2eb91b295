package cn.qualelor.cartoon.ui;

import java.util.TimerTask;

/** The weiman comment screen's timed refresh: hands the reload to the screen's handler. */
class CommentRefreshTask extends TimerTask {

	private final WeiManCommentDetailsActivity activity;

	CommentRefreshTask(WeiManCommentDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.handler.sendEmptyMessage(0);
	}
}
