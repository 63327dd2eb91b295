/*
 * A signed-out user is sent to login, and the early return leaves the red dot as it is. Otherwise
 * the shelf opens and the dot is hidden right after.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import cn.qualelor.cartoon.common.AppUtils;

/**
 * 我的页的书架: 打开我的书架(未登录先登录), 更新红点消失
 */
class BookshelfClickListener implements View.OnClickListener {

	private final FragmentMine fragment;

	BookshelfClickListener(FragmentMine fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (!fragment.isLoggedIn()) {
			fragment.startLogin();
			return;
		}
		AppUtils.openActivity(fragment.getActivity(), MyBookShelfActivity.class);
		fragment.setBookRedPointVisible(false);
	}
}
