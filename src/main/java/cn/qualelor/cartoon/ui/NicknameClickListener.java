/*
 * Opens the nickname editor from the account settings nickname row, with no sign-in check of its
 * own.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.mine.ChangeNickNameActivity;

/**
 * 账号设置里的昵称行: 打开改昵称
 */
class NicknameClickListener implements View.OnClickListener {

	private final AccountSettingsActivity activity;

	NicknameClickListener(AccountSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AppUtils.openActivity(activity, ChangeNickNameActivity.class);
	}
}
