/*
 * Signed-out users are sent to login instead, and the early return stops there; signed-in users
 * get the area picker.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import android.content.Intent;

import cn.qualelor.cartoon.ui.mine.SelectAreaActivity;

/**
 * 我的页的地区行: 选择地区, 回来后刷新
 */
class AreaClickListener implements View.OnClickListener {

	private final FragmentMine fragment;

	AreaClickListener(FragmentMine fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (!fragment.isLoggedIn()) {
			fragment.startLogin();
			return;
		}
		// Started through the fragment, so the result for request code 4 comes back to the
		// fragment's onActivityResult.
		fragment.startActivityForResult(new Intent(fragment.getActivity(), SelectAreaActivity.class), 4);
	}
}
