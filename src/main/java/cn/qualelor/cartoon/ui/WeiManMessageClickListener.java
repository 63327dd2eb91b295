package cn.qualelor.cartoon.ui;

import android.view.View;

import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.comment.MySquareCommentActivity;

/** A button of the weiman list: opens the comments on the user's works (after sign-in). */
class WeiManMessageClickListener implements View.OnClickListener {

	private final WeiManViewActivity activity;

	WeiManMessageClickListener(WeiManViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (AppUtils.checkLogin(activity)) {
			AppUtils.startActivity(activity, MySquareCommentActivity.class);
		}
	}
}
