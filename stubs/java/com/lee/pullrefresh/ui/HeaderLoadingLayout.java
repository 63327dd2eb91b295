// Stand-in for the pull-to-refresh library's refresh header (com.lee.pullrefresh.ui), which no
// registry serves.
package com.lee.pullrefresh.ui;

import android.content.Context;

/**
 * The last-update label joins the hint text, unlike the library's separate time view.
 */
public class HeaderLoadingLayout extends LoadingLayout {
	private CharSequence lastUpdated = "";

	public HeaderLoadingLayout(Context context) {
		super(context);
	}

	public void setLastUpdatedLabel(CharSequence label) {
		lastUpdated = label;
		hintView.setText(hintFor(getState()));
	}

	@Override
	protected CharSequence hintFor(State state) {
		String hint;
		switch (state) {
		case RELEASE_TO_REFRESH:
			hint = "松开后刷新";
			break;
		case REFRESHING:
			hint = "正在刷新...";
			break;
		default:
			hint = "下拉可以刷新";
		}
		return lastUpdated == null || lastUpdated.length() == 0 ? hint : hint + "\n最后更新: " + lastUpdated;
	}
}
