/*
 * Loads more data when the list is scrolled to its end. The list is its own scroll listener: when
 * scrolling stops at the last row, it shows a spinner footer, sets a loading flag and calls
 * onLoadingMore once. It waits until a caller ends the load with hideFooterView or any of its five
 * aliases. Scroll events also feed a drag callback and a position callback, and then go to the
 * listener given to setOnScrollListener.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 滑到底部自动加载更多的列表: 到底时显示底部"加载中"并回调 onLoadingMore, 加载完后由调用方收起。
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onLoadingMore();
	}

	/** 列表被手指拖动时回调 */
	public interface OnMineScrollListener {
		void onScroll();
	}

	/** 滚动位置: 头部可见时为头部滚出的像素与 0; 头部滚出后为 (0, 可见条数) */
	public interface MineScroollListener {
		void onScroll(int scrolledPixels, int visibleItemCount);
	}

	private final LinearLayout footerView;
	private OnRefreshListener refreshListener;
	private OnMineScrollListener mineScrollListener;
	private MineScroollListener scrollPositionListener;
	/**
	 * Set through the overridden setOnScrollListener, and called after this view has done its own
	 * handling of each event.
	 */
	private OnScrollListener outerScrollListener;
	/** 外部监听把事件转回本控件时(onScroll 里再调 onScroll)不再重复处理 */
	private boolean dispatching;
	/**
	 * Set when onLoadingMore fires and cleared only by hideFooterView, so no second load can start
	 * in the meantime.
	 */
	private boolean loading;
	private boolean pullEnable = true;

	public RefreshListView(Context context) {
		this(context, null);
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		footerView = new LinearLayout(context);
		footerView.setGravity(Gravity.CENTER);
		footerView.setPadding(0, pad, 0, pad);
		ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		footerView.addView(bar);
		TextView text = new TextView(context);
		text.setText("正在加载...");
		text.setPadding(pad, 0, 0, 0);
		footerView.addView(text);
		// Added as a non-selectable footer; it stays attached and is only toggled between GONE and
		// VISIBLE.
		addFooterView(footerView, null, false);
		footerView.setVisibility(View.GONE);
		// Goes to the superclass because this class's own override only stores an outer listener.
		super.setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		refreshListener = l;
	}

	public void setOnMineScrollListner(OnMineScrollListener l) {
		mineScrollListener = l;
	}

	public void setMineScroollListener(MineScroollListener l) {
		scrollPositionListener = l;
	}

	/** 是否允许到底加载更多 */
	public void setIsPullEnable(boolean enable) {
		pullEnable = enable;
		if (!enable) {
			hideFooterView();
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		outerScrollListener = l;
	}

	/** 收起底部并结束本次加载 */
	public void hideFooterView() {
		loading = false;
		footerView.setVisibility(View.GONE);
	}

	public void onRefreshComplete() {
		hideFooterView();
	}

	public void loadComplete() {
		hideFooterView();
	}

	public void onLoadComplete() {
		hideFooterView();
	}

	public void onLoadMoreComplete() {
		hideFooterView();
	}

	public void finishLoadMore() {
		hideFooterView();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (dispatching) {
			return;
		}
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL && mineScrollListener != null) {
			mineScrollListener.onScroll();
		}
		// The adapter here is the header/footer wrapper, so its count includes the footer: one
		// header, ten items and the footer give 12, and position 11 must be visible. The last
		// check skips lists that hold no data rows.
		if (scrollState == SCROLL_STATE_IDLE && pullEnable && !loading && refreshListener != null
				&& getAdapter() != null && getLastVisiblePosition() >= getAdapter().getCount() - 1
				&& getAdapter().getCount() > getHeaderViewsCount() + getFooterViewsCount()) {
			loading = true;
			footerView.setVisibility(View.VISIBLE);
			refreshListener.onLoadingMore();
		}
		if (outerScrollListener != null) {
			// Guards against the outer listener feeding the event back into this view and running
			// the checks twice.
			dispatching = true;
			try {
				outerScrollListener.onScrollStateChanged(view, scrollState);
			} finally {
				dispatching = false;
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (dispatching) {
			return;
		}
		if (scrollPositionListener != null && getChildCount() > 0) {
			if (firstVisibleItem == 0) {
				// The negated top of the first row is how far it has scrolled out; for example, a
				// top of -40 reports 40.
				scrollPositionListener.onScroll(-getChildAt(0).getTop(), 0);
			} else {
				scrollPositionListener.onScroll(0, visibleItemCount);
			}
		}
		if (outerScrollListener != null) {
			dispatching = true;
			try {
				outerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			} finally {
				dispatching = false;
			}
		}
	}
}
