package cn.qualelor.cartoon.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.task.CommentLoadTask;

/** Reloads the replies to the comment at the top of the weiman comment screen. */
class CommentHandler extends Handler {

	private final WeiManCommentDetailsActivity activity;

	CommentHandler(WeiManCommentDetailsActivity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (activity.commentBean != null && !activity.isFinishing()) {
			new CommentLoadTask(activity, false, AppUtils.getAppContext(activity).getUserId(),
					activity.commentBean.getId(), activity).start();
		}
	}
}
