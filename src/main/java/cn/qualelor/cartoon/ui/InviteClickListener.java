/*
 * A tap on the invite code row opens InviteActivity through AppUtils.openActivity, with no extras.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import cn.qualelor.cartoon.common.AppUtils;

/**
 * 账号设置里的邀请码行: 打开填写邀请码
 */
class InviteClickListener implements View.OnClickListener {

	private final AccountSettingsActivity activity;

	InviteClickListener(AccountSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AppUtils.openActivity(activity, InviteActivity.class);
	}
}
