/*
 * Opens software settings from the mine page's top-right button, with no sign-in check.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.mine.SoftwareSettingsActivity;

/**
 * 我的页右上角的设置按钮: 打开软件设置
 */
class SettingClickListener implements View.OnClickListener {

	private final FragmentMine fragment;

	SettingClickListener(FragmentMine fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		AppUtils.openActivity(fragment.getActivity(), SoftwareSettingsActivity.class);
	}
}
