// Stand-in for the pull-to-refresh library's load-more footer (com.lee.pullrefresh.ui), which no
// registry serves.
package com.lee.pullrefresh.ui;

import android.content.Context;

public class FooterLoadingLayout extends LoadingLayout {
	public FooterLoadingLayout(Context context) {
		super(context);
	}

	@Override
	protected CharSequence hintFor(State state) {
		switch (state) {
		case RELEASE_TO_REFRESH:
			return "松开后加载";
		case REFRESHING:
			return "正在加载...";
		case NO_MORE_DATA:
			return "没有更多数据了";
		default:
			return "上拉可以加载更多";
		}
	}
}
