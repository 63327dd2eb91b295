/*
 * Opens the user's own square works from the mine page; a signed-out user is sent to login instead
 * and the works screen does not open.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.mine.MyNewSquareWorksActivity;

/**
 * 我的页的我的作品: 打开我的帖子(未登录先登录)
 */
class MyWorkClickListener implements View.OnClickListener {

	private final FragmentMine fragment;

	MyWorkClickListener(FragmentMine fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (!fragment.isLoggedIn()) {
			fragment.startLogin();
			return;
		}
		AppUtils.openActivity(fragment.getActivity(), MyNewSquareWorksActivity.class);
	}
}
