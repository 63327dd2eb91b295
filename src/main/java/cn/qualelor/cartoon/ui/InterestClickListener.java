/*
 * Signed-out users are sent to login instead; signed-in users open attribute selection with
 * TYPE_HOBBY. The return keeps one tap from doing both.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import cn.qualelor.cartoon.ui.mine.SelectAttrActivity;

/**
 * 我的页的兴趣行: 选择兴趣爱好
 */
class InterestClickListener implements View.OnClickListener {

	private final FragmentMine fragment;

	InterestClickListener(FragmentMine fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (!fragment.isLoggedIn()) {
			fragment.startLogin();
			return;
		}
		fragment.openSelectAttr(SelectAttrActivity.TYPE_HOBBY);
	}
}
