// Stand-in for the pull-to-refresh library's PullToRefreshBase (com.lee.pullrefresh.ui), which no
// registry serves: wraps a scrollable view; pulled down at its top it shows a header and, once
// released past the header's height, asks the listener to refresh; pulled up at its end (when pull
// loading is on) it does the same with a footer to load more. Subclasses say when their view is
// at its top or end; with scroll loading on they start loading themselves.
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	private static final float FRICTION = 2f;

	private final HeaderLoadingLayout headerLayout;
	private final FooterLoadingLayout footerLayout;
	private final T refreshableView;
	private final int touchSlop;
	private OnRefreshListener<T> refreshListener;
	private OnMoveListener moveListener;
	private boolean pullRefreshEnabled = true;
	private boolean pullLoadEnabled;
	private boolean scrollLoadEnabled;
	private boolean pulling;
	private float lastY = -1;

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Told how far the view is pulled out (negative: header, positive: footer) while it moves. */
	public interface OnMoveListener {
		void onMove(int offset);
	}

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerLayout = new HeaderLoadingLayout(context);
		footerLayout = new FooterLoadingLayout(context);
		refreshableView = createRefreshableView(context, attrs);
		addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, headerLayout.getContentSize()));
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(footerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, footerLayout.getContentSize()));
		// Header and footer sit just outside the visible area until the view is pulled.
		setPadding(0, -headerLayout.getContentSize(), 0, -footerLayout.getContentSize());
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.refreshListener = listener;
	}

	public void setOnMoveListener(OnMoveListener listener) {
		this.moveListener = listener;
	}

	public void setPullRefreshEnabled(boolean enabled) {
		pullRefreshEnabled = enabled;
	}

	public void setPullLoadEnabled(boolean enabled) {
		pullLoadEnabled = enabled;
	}

	public boolean isPullLoadEnabled() {
		return pullLoadEnabled && !scrollLoadEnabled;
	}

	public void setScrollLoadEnabled(boolean enabled) {
		scrollLoadEnabled = enabled;
	}

	public boolean isScrollLoadEnabled() {
		return scrollLoadEnabled;
	}

	public LoadingLayout getHeaderLoadingLayout() {
		return headerLayout;
	}

	public LoadingLayout getFooterLoadingLayout() {
		return footerLayout;
	}

	/** Shows the current time as the header's last update. */
	public void setLastUpdateTime() {
		headerLayout.setLastUpdatedLabel(new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date()));
	}

	private boolean isRefreshing() {
		return headerLayout.getState() == ILoadingLayout.State.REFRESHING;
	}

	private boolean isLoading() {
		LoadingLayout footer = getFooterLoadingLayout();
		return footer != null && footer.getState() == ILoadingLayout.State.REFRESHING;
	}

	/** Starts a refresh from code, as if the header had been pulled and let go, after delayMillis. */
	public void doPullRefreshing(final boolean smoothScroll, long delayMillis) {
		// smoothScroll is ignored in this stub, so the header snaps into view at once. The library
		// animates that scroll when smoothScroll is true.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				startRefreshing();
			}
		}, delayMillis);
	}

	private void startRefreshing() {
		if (isRefreshing() || isLoading()) {
			return;
		}
		headerLayout.setState(ILoadingLayout.State.REFRESHING);
		moveTo(-headerLayout.getContentSize());
		if (refreshListener != null) {
			refreshListener.onPullDownToRefresh(this);
		}
	}

	protected void startLoading() {
		if (isRefreshing() || isLoading()) {
			return;
		}
		LoadingLayout footer = getFooterLoadingLayout();
		if (footer != null && footer.getState() == ILoadingLayout.State.NO_MORE_DATA) {
			return;
		}
		if (footer != null) {
			footer.setState(ILoadingLayout.State.REFRESHING);
		}
		if (footer == footerLayout) {
			moveTo(footerLayout.getContentSize());
		}
		if (refreshListener != null) {
			refreshListener.onPullUpToRefresh(this);
		}
	}

	public void onPullDownRefreshComplete() {
		if (isRefreshing()) {
			headerLayout.setState(ILoadingLayout.State.RESET);
			moveTo(0);
		}
	}

	public void onPullUpRefreshComplete() {
		if (footerLayout.getState() == ILoadingLayout.State.REFRESHING) {
			footerLayout.setState(ILoadingLayout.State.RESET);
			moveTo(0);
		}
	}

	/**
	 * Jumps straight to y. The library smooth-scrolls when it opens or resets the header and
	 * footer.
	 */
	private void moveTo(int y) {
		scrollTo(0, y);
		if (moveListener != null) {
			moveListener.onMove(y);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - lastY;
			if (!isRefreshing() && !isLoading() && Math.abs(dy) > touchSlop) {
				pulling = (dy > 0 && pullRefreshEnabled && isReadyForPullDown())
						|| (dy < 0 && isPullLoadEnabled() && isReadyForPullUp());
				if (pulling) {
					lastY = ev.getY();
				}
			}
			break;
		default:
			pulling = false;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!pulling) {
				return false;
			}
			int y = getScrollY() - (int) ((ev.getY() - lastY) / FRICTION);
			lastY = ev.getY();
			if (y <= 0 && pullRefreshEnabled) {
				moveTo(y);
				headerLayout.setState(-y > headerLayout.getContentSize()
						? ILoadingLayout.State.RELEASE_TO_REFRESH : ILoadingLayout.State.PULL_TO_REFRESH);
			} else if (y >= 0 && isPullLoadEnabled()) {
				moveTo(y);
				footerLayout.setState(y > footerLayout.getContentSize()
						? ILoadingLayout.State.RELEASE_TO_REFRESH : ILoadingLayout.State.PULL_TO_REFRESH);
			} else {
				moveTo(0);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!pulling) {
				return false;
			}
			pulling = false;
			if (headerLayout.getState() == ILoadingLayout.State.RELEASE_TO_REFRESH) {
				startRefreshing();
			} else if (footerLayout.getState() == ILoadingLayout.State.RELEASE_TO_REFRESH) {
				startLoading();
			} else {
				headerLayout.setState(ILoadingLayout.State.RESET);
				footerLayout.setState(ILoadingLayout.State.RESET);
				moveTo(0);
			}
			return true;
		default:
			return false;
		}
	}
}
