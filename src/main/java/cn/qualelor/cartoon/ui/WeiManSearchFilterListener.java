/*
 * Opens the weiman search results for the entered keyword.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;

import cn.qualelor.cartoon.presenter.SearchFilterHelper;

/** The weiman list's search: shows the works found for the keyword. */
class WeiManSearchFilterListener implements SearchFilterHelper.FilterListener {

	private final WeiManViewActivity activity;

	WeiManSearchFilterListener(WeiManViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFilter(String keyword) {
		Intent intent = new Intent(activity, WeiManSearchResultActivity.class);
		// The keyword goes in EXTRA_SEARCH, which the results screen reads.
		intent.putExtra(WeiManSearchResultActivity.EXTRA_SEARCH, keyword);
		activity.startActivity(intent);
	}
}
