/*
 * Opens the change-password screen from the account settings password row, with no sign-in check
 * of its own.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.login.ChangePwdActivity;

/**
 * 账号设置里的密码行: 打开改密码
 */
class PasswordClickListener implements View.OnClickListener {

	private final AccountSettingsActivity activity;

	PasswordClickListener(AccountSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AppUtils.openActivity(activity, ChangePwdActivity.class);
	}
}
