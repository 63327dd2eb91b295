/*
 * Shows the page of the tab whose radio button was checked.
 */
package cn.qualelor.cartoon.ui;

import android.widget.RadioGroup;

/**
 * 旧漫画详情页的页签按钮: 选中哪个按钮就显示它的页
 */
class SelectCheckedListener implements RadioGroup.OnCheckedChangeListener {

	private final BookDetailsActivity activity;

	SelectCheckedListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		TabState tab = activity.getTab(checkedId);
		// An id that maps to no tab is ignored.
		if (tab != null) {
			activity.selectTab(tab);
		}
	}
}
