/*
 * Refreshes the recommendation grids on each page change of the old details screen.
 */
package cn.qualelor.cartoon.ui;

import android.widget.TabHost;

/**
 * 旧漫画详情页切换了页: 刷新推荐格子 (隐藏时加进来的书在显示后重排)
 */
class TabChangedListener implements TabHost.OnTabChangeListener {

	private final BookDetailsActivity activity;

	TabChangedListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTabChanged(String tabId) {
		activity.refreshAdapters();
	}
}
