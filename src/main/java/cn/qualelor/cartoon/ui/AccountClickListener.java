/*
 * Reads the activity's accountEnabled flag at tap time and starts registration only when it is
 * set; otherwise the tap is ignored.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

/**
 * 账号设置里的登录账号行: 还没有账号时去注册
 */
class AccountClickListener implements View.OnClickListener {

	private final AccountSettingsActivity activity;

	AccountClickListener(AccountSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.accountEnabled) {
			activity.startRegist();
		}
	}
}
