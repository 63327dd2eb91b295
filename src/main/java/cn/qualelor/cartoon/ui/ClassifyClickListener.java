/*
 * Same flow as the attribute row, differing only in passing TYPE_CARTOON to openSelectAttr;
 * signed-out users are routed to login, and the picker is not opened.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import cn.qualelor.cartoon.ui.mine.SelectAttrActivity;

/**
 * 我的页的漫画偏好行: 选择喜欢的漫画类型
 */
class ClassifyClickListener implements View.OnClickListener {

	private final FragmentMine fragment;

	ClassifyClickListener(FragmentMine fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (!fragment.isLoggedIn()) {
			fragment.startLogin();
			return;
		}
		fragment.openSelectAttr(SelectAttrActivity.TYPE_CARTOON);
	}
}
