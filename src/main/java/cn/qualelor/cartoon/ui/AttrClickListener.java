/*
 * Shares the picker with the preference row through fragment.openSelectAttr, differing only in the
 * TYPE_ATTRIBUTE argument; signed-out users are routed to login first.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import cn.qualelor.cartoon.ui.mine.SelectAttrActivity;

/**
 * 我的页的属性行: 选择属性标签
 */
class AttrClickListener implements View.OnClickListener {

	private final FragmentMine fragment;

	AttrClickListener(FragmentMine fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (!fragment.isLoggedIn()) {
			fragment.startLogin();
			return;
		}
		fragment.openSelectAttr(SelectAttrActivity.TYPE_ATTRIBUTE);
	}
}
