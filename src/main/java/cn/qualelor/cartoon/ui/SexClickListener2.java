/*
 * Opens the sex picker from the mine page; a signed-out user is sent to login instead.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import cn.qualelor.cartoon.ui.mine.SelectAttrActivity;

/**
 * 我的页的性别行: 选择性别
 */
class SexClickListener2 implements View.OnClickListener {

	private final FragmentMine fragment;

	SexClickListener2(FragmentMine fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (!fragment.isLoggedIn()) {
			fragment.startLogin();
			return;
		}
		fragment.openSelectAttr(SelectAttrActivity.TYPE_SEX);
	}
}
