package cn.qualelor.cartoon.ui;

import android.view.View;

import cn.qualelor.cartoon.common.AppUtils;

/** A button of the weiman list: opens my own works (after sign-in). */
class WeiManMyClickListener implements View.OnClickListener {

	private final WeiManViewActivity activity;

	WeiManMyClickListener(WeiManViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (AppUtils.checkLogin(activity)) {
			AppUtils.startActivity(activity, MyWeiManActivity.class);
		}
	}
}
