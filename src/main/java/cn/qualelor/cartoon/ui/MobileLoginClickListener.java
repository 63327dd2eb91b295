/*
 * Sends clicks on the signed-out mine page's phone sign-up button to the fragment's goToRegist.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

/**
 * 我的页未登录时的手机注册按钮
 */
class MobileLoginClickListener implements View.OnClickListener {

	private final FragmentMine fragment;

	MobileLoginClickListener(FragmentMine fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.goToRegist();
	}
}
