/*
 * Acts only while the fragment's needBind flag is set; with the flag cleared, taps on the row are
 * ignored.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

/**
 * 我的页的手机行: 未绑定时去绑定手机
 */
class BindMobileClickListener implements View.OnClickListener {

	private final FragmentMine fragment;

	BindMobileClickListener(FragmentMine fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (fragment.needBind) {
			fragment.goToBindMobile();
		}
	}
}
