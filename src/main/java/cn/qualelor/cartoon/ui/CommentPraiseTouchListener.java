package cn.qualelor.cartoon.ui;

import android.view.MotionEvent;
import android.view.View;

import cn.qualelor.cartoon.common.AppUtils;

/** Keeps the praise box from changing for a user who is not signed in (who is asked to sign in). */
class CommentPraiseTouchListener implements View.OnTouchListener {

	private final WeiManCommentDetailsActivity activity;

	CommentPraiseTouchListener(WeiManCommentDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (AppUtils.isLoggedIn(activity)) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			AppUtils.checkLogin(activity, activity.loginListener);
		}
		return true;
	}
}
