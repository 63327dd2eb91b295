/*
 * Opens the attribute picker for the sex row of account settings.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import android.content.Intent;

import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.mine.SelectAttrActivity;

/**
 * 账号设置里的性别行: 打开性别选择
 */
class SexClickListener implements View.OnClickListener {

	private final AccountSettingsActivity activity;

	SexClickListener(AccountSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, SelectAttrActivity.class);
		// From-type 3 tells the picker it was opened from account settings.
		intent.putExtra(SelectAttrActivity.EXTRA_FROM_TYPE, 3);
		AppUtils.openActivity(activity, SelectAttrActivity.class, intent);
	}
}
