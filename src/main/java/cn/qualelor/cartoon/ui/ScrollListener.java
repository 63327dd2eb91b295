/*
 * Shows the floating tab bar while the scroll view reports that the inline tab bar is scrolled
 * out, and hides it otherwise.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;
import cn.qualelor.cartoon.widget.ScrollViewNT;

/**
 * 旧漫画详情页的滚动: 页签条滚出顶部后显示悬浮的页签条
 */
class ScrollListener implements ScrollViewNT.OnScrollListener {

	private final BookDetailsActivity activity;

	ScrollListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScroll(int scrollY) {
		activity.suspendLayout.setVisibility(activity.scrollView.isShowSuspend() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void layout(boolean changed, int l, int t, int r, int b) {
		// Re-checks after each layout, so the floating bar stays right even when the content
		// changes without a scroll.
		onScroll(activity.scrollView.getScrollY());
	}
}
