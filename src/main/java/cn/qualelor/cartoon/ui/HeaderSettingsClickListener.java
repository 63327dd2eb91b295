/*
 * A tap on the avatar row hands off to the activity's headerImageManager, which shows the avatar
 * dialog.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

/**
 * 账号设置里的头像行: 从相册或相机换头像
 */
class HeaderSettingsClickListener implements View.OnClickListener {

	private final AccountSettingsActivity activity;

	HeaderSettingsClickListener(AccountSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.headerImageManager.showAvatarDialog();
	}
}
