/*
 * Starts login through the fragment with no sign-in check, unlike the interest row.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

/**
 * 我的页未登录时的登录按钮
 */
class LoginClickListener implements View.OnClickListener {

	private final FragmentMine fragment;

	LoginClickListener(FragmentMine fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.startLogin();
	}
}
