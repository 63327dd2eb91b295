/*
 * The login check runs on every tap, not once when the listener is built, so the same listener
 * opens the followed-users screen after a later sign-in.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.square.SquareMyFoucusActivity;

/**
 * 我的页的关注: 打开我关注的人(未登录先登录)
 */
class AttentionClickListener implements View.OnClickListener {

	private final FragmentMine fragment;

	AttentionClickListener(FragmentMine fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (!fragment.isLoggedIn()) {
			fragment.startLogin();
			return;
		}
		AppUtils.openActivity(fragment.getActivity(), SquareMyFoucusActivity.class);
	}
}
