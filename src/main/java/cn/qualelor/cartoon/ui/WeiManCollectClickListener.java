package cn.qualelor.cartoon.ui;

import android.view.View;

import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.square.SquareMyFoucusActivity;

/** A button of the weiman list: opens the works square's followed list (after sign-in). */
class WeiManCollectClickListener implements View.OnClickListener {

	private final WeiManViewActivity activity;

	WeiManCollectClickListener(WeiManViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (AppUtils.checkLogin(activity)) {
			AppUtils.startActivity(activity, SquareMyFoucusActivity.class);
		}
	}
}
