/*
 * A pull-to-refresh container for an ExpandableListView, passed to PullToRefreshBase as a
 * ListView. Pull-down is allowed when the first row's top is visible, and pull-up when the last
 * row's bottom fits inside the list. In scroll-load mode a footer is added to the list, and
 * onScroll starts loading when a fling reaches the end while the footer does not report
 * NO_MORE_DATA. The class registers itself as the list's scroll listener and forwards each scroll
 * event to an optional outside listener. It also reports the vertical drag direction to a
 * bottom-bar listener.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.lee.pullrefresh.ui.FooterLoadingLayout;
import com.lee.pullrefresh.ui.ILoadingLayout;
import com.lee.pullrefresh.ui.LoadingLayout;
import com.lee.pullrefresh.ui.PullToRefreshBase;

public class PullToRefreshExpandableListView extends
		PullToRefreshBase<ListView> implements
		AbsListView.OnScrollListener {
	protected ExpandableListView mListView;

	protected LoadingLayout mLoadMoreFooterLayout;
	protected AbsListView.OnScrollListener mScrollListener;
	protected int currentScrollState;

	private OnShowHiddenBottomBarListerner mShowHiddenBottomBarListerner;

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// Loading by pulling up is switched off by default; more rows arrive through scroll-load
		// instead.
		setPullLoadEnabled(false);
	}

	public void setmShowHiddenBottomBarListerner(
			OnShowHiddenBottomBarListerner mShowHiddenBottomBarListerner) {
		this.mShowHiddenBottomBarListerner = mShowHiddenBottomBarListerner;
	}

	public PullToRefreshExpandableListView(Context context) {
		this(context, null);
	}

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected ListView createRefreshableView(Context context,
			AttributeSet attrs) {
		ExpandableListView listView = new ExpandableListView(context);
		mListView = listView;
		// The list's own scroll listener is always this object. setOnScrollListener only stores a
		// second listener to forward to, so scroll-load detection keeps working.
		listView.setOnScrollListener(this);

		return listView;
	}

	/**
	 * Only false has an effect: both footers are set to NO_MORE_DATA and the scroll footer is
	 * removed from the list. Passing true changes nothing.
	 */
	public void setHasMoreData(boolean hasMoreData) {
		if (!hasMoreData) {
			if (mLoadMoreFooterLayout != null) {
				mLoadMoreFooterLayout.setState(ILoadingLayout.State.NO_MORE_DATA);
				mListView.removeFooterView(mLoadMoreFooterLayout);
			}

			LoadingLayout footerLoadingLayout = getFooterLoadingLayout();
			if (footerLoadingLayout != null) {
				footerLoadingLayout.setState(ILoadingLayout.State.NO_MORE_DATA);
			}
		}
	}

	public void setOnScrollListener(OnScrollListener l) {
		this.mScrollListener = l;
	}

	@Override
	protected boolean isReadyForPullUp() {
		return isLastItemVisible();
	}

	@Override
	protected boolean isReadyForPullDown() {
		return isFirstItemVisible();
	}

	@Override
	protected void startLoading() {
		super.startLoading();
		if (mLoadMoreFooterLayout != null) {
			mLoadMoreFooterLayout.setState(ILoadingLayout.State.REFRESHING);
		}
	}

	@Override
	public void onPullUpRefreshComplete() {
		super.onPullUpRefreshComplete();
		if (mLoadMoreFooterLayout != null) {
			mLoadMoreFooterLayout.setState(ILoadingLayout.State.RESET);
		}
	}

	@Override
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		// Runs only on a real change. The footer is created and added at most once, and later
		// toggles just show or hide it.
		if (isScrollLoadEnabled() != scrollLoadEnabled) {
			super.setScrollLoadEnabled(scrollLoadEnabled);
			if (scrollLoadEnabled) {
				if (mLoadMoreFooterLayout == null) {
					mLoadMoreFooterLayout = new FooterLoadingLayout(getContext());

					mListView.addFooterView(mLoadMoreFooterLayout, null, false);
				}

				mLoadMoreFooterLayout.show(true);
			} else if (mLoadMoreFooterLayout != null) {
				mLoadMoreFooterLayout.show(false);
			}
		}
	}

	@Override
	public LoadingLayout getFooterLoadingLayout() {
		return isScrollLoadEnabled() ? mLoadMoreFooterLayout
				: super.getFooterLoadingLayout();
	}

	private float downY = 0, currtY = 0;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Raw screen Y is used so that scrolling the list does not shift the measurement. Example:
		// a press at 800 followed by a move to 550 (-250) reports hide; a move to 805 (+5) reports
		// show; a move anywhere from 600 to 800 reports nothing.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			currtY = downY = event.getRawY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			currtY = event.getRawY();
			if ((currtY - downY) < 0 && Math.abs(currtY - downY) > 200) {
				if (mShowHiddenBottomBarListerner != null) {
					mShowHiddenBottomBarListerner.onShowHidden(false);
				}
			} else if ((currtY - downY) > 0 && Math.abs(currtY - downY) > 1) {
				if (mShowHiddenBottomBarListerner != null) {
					mShowHiddenBottomBarListerner.onShowHidden(true);
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		currentScrollState = scrollState;
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The end is reached when the first visible index plus the visible count reaches the
		// total, for example 10 + 5 >= 15. Loading also requires a fling in progress, so a slow
		// drag to the end does not trigger it.
		if ((firstVisibleItem + visibleItemCount >= totalItemCount)
				&& isScrollLoadEnabled() && hasMoreData()
				&& currentScrollState == OnScrollListener.SCROLL_STATE_FLING
				&& isReadyForPullUp()) {
			startLoading();
		}

		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}

	}

	/**
	 * Returns true when there is no footer at all.
	 */
	private boolean hasMoreData() {
		return mLoadMoreFooterLayout == null
				|| mLoadMoreFooterLayout.getState() != ILoadingLayout.State.NO_MORE_DATA;
	}

	private boolean isFirstItemVisible() {
		final Adapter adapter = mListView.getAdapter();

		// A missing or empty adapter counts as being at the top, so pull-down is allowed.
		if (null == adapter || adapter.isEmpty()) {
			return true;

		} else {
			int mostTop = (mListView.getChildCount() > 0) ? mListView
					.getChildAt(0).getTop() : 0;
			if (mostTop >= 0 && mListView.getFirstVisiblePosition() == 0) {
				return true;
			}
		}

		return false;
	}

	private boolean isLastItemVisible() {
		final Adapter adapter = mListView.getAdapter();

		if (null == adapter || adapter.isEmpty()) {
			return true;
		} else {
			final int lastItemPosition = adapter.getCount() - 1;
			final int lastVisiblePosition = mListView
					.getLastVisiblePosition();

			// The check also passes when the second-to-last position is the last one visible. For
			// example, with 20 items a last visible position of 18 or 19 qualifies. The child
			// index is clamped to the last attached child.
			if (lastVisiblePosition >= lastItemPosition - 1) {
				final int childIndex = Math.min(lastVisiblePosition
						- mListView.getFirstVisiblePosition(), mListView
						.getChildCount() - 1);
				final View lastVisibleChild = mListView
						.getChildAt(childIndex);
				if (lastVisibleChild != null) {
					return lastVisibleChild.getBottom() <= mListView
							.getBottom();
				}
			}
		}

		return false;
	}

	public interface OnShowHiddenBottomBarListerner {
		public void onShowHidden(Boolean isShow);
	}
}
