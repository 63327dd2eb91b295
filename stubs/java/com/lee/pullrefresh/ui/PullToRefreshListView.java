// Stand-in for the pull-to-refresh library's PullToRefreshListView (com.lee.pullrefresh.ui), which
// no registry serves: a pull-to-refresh ListView. With scroll loading on, a footer in the list
// loads the next page when the list is scrolled to its end, until setHasMoreData(false). Vertical
// drags are reported so a bottom bar can be shown (drag down) or hidden (drag up).
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {
	private ListView listView;
	private FooterLoadingLayout loadMoreFooter;
	private AbsListView.OnScrollListener scrollListener;
	private OnShowHiddenBottomBarListerner showHiddenBottomBarListerner;
	private float downY;

	public interface OnShowHiddenBottomBarListerner {
		void onShowHidden(Boolean isShow);
	}

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPullLoadEnabled(false);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		listView = new ListView(context);
		listView.setOnScrollListener(this);
		return listView;
	}

	public void setmShowHiddenBottomBarListerner(OnShowHiddenBottomBarListerner listener) {
		this.showHiddenBottomBarListerner = listener;
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		this.scrollListener = listener;
	}

	/** false marks the last page as loaded: the footer says so and no more pages are asked for. */
	public void setHasMoreData(boolean hasMoreData) {
		LoadingLayout footer = getFooterLoadingLayout();
		if (footer != null) {
			footer.setState(hasMoreData ? ILoadingLayout.State.RESET : ILoadingLayout.State.NO_MORE_DATA);
		}
	}

	@Override
	public void setScrollLoadEnabled(boolean enabled) {
		super.setScrollLoadEnabled(enabled);
		if (enabled && loadMoreFooter == null) {
			loadMoreFooter = new FooterLoadingLayout(getContext());
			listView.addFooterView(loadMoreFooter, null, false);
		}
		if (loadMoreFooter != null) {
			loadMoreFooter.show(enabled);
		}
	}

	@Override
	public LoadingLayout getFooterLoadingLayout() {
		return isScrollLoadEnabled() ? loadMoreFooter : super.getFooterLoadingLayout();
	}

	@Override
	public void onPullUpRefreshComplete() {
		super.onPullUpRefreshComplete();
		if (loadMoreFooter != null && loadMoreFooter.getState() == ILoadingLayout.State.REFRESHING) {
			loadMoreFooter.setState(ILoadingLayout.State.RESET);
		}
	}

	@Override
	protected boolean isReadyForPullDown() {
		Adapter adapter = listView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		return listView.getFirstVisiblePosition() == 0
				&& (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= 0);
	}

	@Override
	protected boolean isReadyForPullUp() {
		Adapter adapter = listView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		int last = listView.getLastVisiblePosition();
		if (last < adapter.getCount() - 1) {
			return false;
		}
		View child = listView.getChildAt(last - listView.getFirstVisiblePosition());
		return child != null && child.getBottom() <= listView.getHeight();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = event.getRawY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && showHiddenBottomBarListerner != null) {
			float dy = event.getRawY() - downY;
			if (Math.abs(dy) > 1) {
				showHiddenBottomBarListerner.onShowHidden(dy > 0);
			}
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && isScrollLoadEnabled() && loadMoreFooter != null
				&& loadMoreFooter.getState() == ILoadingLayout.State.RESET && isReadyForPullUp()
				&& listView.getAdapter() != null && listView.getCount() > listView.getFooterViewsCount()) {
			startLoading();
		}
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
