/*
 * Mirrors a check on the floating tab bar onto the inline tab bar, whose listener then switches
 * the page.
 */
package cn.qualelor.cartoon.ui;

import android.widget.RadioGroup;

/**
 * 旧漫画详情页悬浮的页签按钮: 选中同一页在主页签条上的按钮 (由它切换页)
 */
class SuspendCheckedListener implements RadioGroup.OnCheckedChangeListener {

	private final BookDetailsActivity activity;

	SuspendCheckedListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The tab is cast to TabHolder; a missing tab or one with no inline button is ignored.
		BookDetailsActivity.TabHolder holder = (BookDetailsActivity.TabHolder) activity.getTab(checkedId);
		if (holder != null && holder.commentButton != null) {
			holder.commentButton.setChecked(true);
		}
	}
}
