/*
 * Handles the mine page's message entry: a signed-out user is sent to login and nothing else
 * happens; otherwise the message center opens and the red point is hidden.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.mine.MessageCenterActivity;

/**
 * 我的页的消息: 打开消息中心(未登录先登录), 红点消失
 */
class MessageClickListener implements View.OnClickListener {

	private final FragmentMine fragment;

	MessageClickListener(FragmentMine fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (!fragment.isLoggedIn()) {
			fragment.startLogin();
			return;
		}
		AppUtils.openActivity(fragment.getActivity(), MessageCenterActivity.class);
		// The red point is cleared only on the signed-in path, so a login detour leaves it
		// showing.
		fragment.setRedPointVisible(false);
	}
}
