/*
 * Checks the activity's phoneUnbound flag on each tap, so the row stops reacting once that flag is
 * cleared.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

/**
 * 账号设置里的手机行: 还没绑手机时去绑定
 */
class BindPhoneClickListener implements View.OnClickListener {

	private final AccountSettingsActivity activity;

	BindPhoneClickListener(AccountSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.phoneUnbound) {
			activity.startPhoneBind();
		}
	}
}
