/*
 * Login is checked on every tap, and the early return keeps a signed-out user from reaching the
 * settings screen. Once the user is signed in, the same listener opens it through
 * AppUtils.openActivity.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.mine.AccountSettingNewActivity;

/**
 * 我的页的头像: 已登录打开账号设置, 未登录去登录
 */
class AvatarClickListener implements View.OnClickListener {

	private final FragmentMine fragment;

	AvatarClickListener(FragmentMine fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (!fragment.isLoggedIn()) {
			fragment.startLogin();
			return;
		}
		AppUtils.openActivity(fragment.getActivity(), AccountSettingNewActivity.class);
	}
}
