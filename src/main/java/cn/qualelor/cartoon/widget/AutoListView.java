/*
 * Adds a non-selectable header and footer hint row. It detects a pull past the top in its own
 * touch handling and a reached end in its scroll callback, and guards each with a flag that the
 * caller clears through onRefreshComplete or onLoadComplete. setNoScroll blocks all scrolling, and
 * every touch also passes through a GestureDetector for taps.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 条漫式(上下滚动)阅读用的列表: 顶部下拉到头松开时加载上一话, 滚到底时加载下一话;
 * 单击、拖动、长按交给 OnViewTapListener, 每次滚动告诉 OnScrollPagerListener(用来算当前是第几页)。
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	public interface OnScrollPagerListener {
		void onScroll(AbsListView view);
	}

	public interface OnViewTapListener {
		boolean onSingleTapConfirmed(MotionEvent e);

		boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

		void onScrollStateChanged(AbsListView view, int scrollState);

		void onLongPress(MotionEvent e);
	}

	private final TextView header;
	private final TextView footer;
	private final GestureDetector gestures;
	/**
	 * 60 dp in pixels; at density 3 a pull must pass 180 px before release loads.
	 */
	private final int pullDistance;
	private OnRefreshListener refreshListener;
	private OnLoadListener loadListener;
	private OnScrollPagerListener scrollPagerListener;
	private OnViewTapListener tapListener;
	/**
	 * Set when onRefresh fires and cleared only by onRefreshComplete, so another pull does nothing
	 * meanwhile.
	 */
	private boolean refreshing;
	/**
	 * Set when onLoad fires and cleared only by onLoadComplete.
	 */
	private boolean loadingMore;
	/**
	 * Set by setResultSize; it stops further load-more until a non-zero size arrives.
	 */
	private boolean noMore;
	private boolean noScroll;
	/**
	 * -1 means no pull is being tracked for the current gesture.
	 */
	private float downY = -1;

	public AutoListView(Context context) {
		this(context, null);
	}

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pullDistance = (int) (60 * getResources().getDisplayMetrics().density);
		header = hint(context, "下拉加载上一话");
		footer = hint(context, "上拉加载下一话");
		addHeaderView(header, null, false);
		addFooterView(footer, null, false);
		// The list is its own scroll listener; a later setOnScrollListener from outside would
		// replace it and stop the load-more and page callbacks.
		super.setOnScrollListener(this);
		// Each callback returns false when no tap listener is set, so the event goes on as usual.
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return tapListener != null && tapListener.onSingleTapConfirmed(e);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return tapListener != null && tapListener.onScroll(e1, e2, distanceX, distanceY);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (tapListener != null) {
					tapListener.onLongPress(e);
				}
			}
		});
	}

	private static TextView hint(Context context, String text) {
		TextView v = new TextView(context);
		v.setText(text);
		v.setGravity(Gravity.CENTER);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		v.setPadding(0, pad, 0, pad);
		return v;
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		refreshListener = l;
	}

	public void setOnLoadListener(OnLoadListener l) {
		loadListener = l;
	}

	public void setOnScrollPagerListener(OnScrollPagerListener l) {
		scrollPagerListener = l;
	}

	public void setOnViewTapListener(OnViewTapListener l) {
		tapListener = l;
	}

	/** 付费章节未解锁时禁止滚动 */
	public void setNoScroll(boolean noScroll) {
		this.noScroll = noScroll;
	}

	/** 本次加载的结果条数; 0 表示后面没有了 */
	public void setResultSize(int size) {
		noMore = size == 0;
		// This doesn't clear loadingMore; onLoadComplete is still needed.
		footer.setText(noMore ? "已经是最后一话了" : "上拉加载下一话");
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setText("下拉加载上一话");
	}

	public void onLoadComplete() {
		loadingMore = false;
		// Keeps the last-chapter text when nothing more remains.
		if (!noMore) {
			footer.setText("上拉加载下一话");
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event, including those a child or intercept takes; its result is
		// ignored, so it never consumes touches.
		gestures.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While locked the list intercepts nothing, so children still get touches.
		return !noScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (noScroll) {
			// Consumes the event without calling super, so the list doesn't scroll.
			return true;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Position 0 is the header row, so tracking starts only when it is on screen.
			downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that began lower starts tracking once the list reaches the top, measured from
			// that point.
			if (downY < 0 && getFirstVisiblePosition() == 0) {
				downY = ev.getY();
			}
			if (downY >= 0 && !refreshing) {
				// With pullDistance 180, down at 200 and moving to 400 is 200 past the start, so
				// the header shows the release hint.
				header.setText(ev.getY() - downY > pullDistance ? "松开加载上一话" : "下拉加载上一话");
			}
			break;
		case MotionEvent.ACTION_UP:
			// The same distance test as the hint, so a release past the mark fires onRefresh once.
			if (downY >= 0 && ev.getY() - downY > pullDistance && !refreshing && refreshListener != null) {
				refreshing = true;
				header.setText("正在加载…");
				refreshListener.onRefresh();
			}
			// Reset on every up, so the next gesture starts fresh.
			downY = -1;
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (tapListener != null) {
			tapListener.onScrollStateChanged(view, scrollState);
		}
		// getCount includes header and footer, so with 10 items the last position is 11, the
		// footer; loading starts when the footer is visible and scrolling has stopped.
		if (scrollState == SCROLL_STATE_IDLE && !loadingMore && !noMore && loadListener != null
				&& getCount() > 0 && getLastVisiblePosition() == getCount() - 1) {
			loadingMore = true;
			footer.setText("正在加载…");
			loadListener.onLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Forwarded on every scroll with no position check.
		if (scrollPagerListener != null) {
			scrollPagerListener.onScroll(view);
		}
	}
}
