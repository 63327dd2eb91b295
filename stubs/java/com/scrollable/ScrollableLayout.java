// Stand-in for the unserved ScrollableLayout library (com.scrollable): a vertical layout whose
// first child (the header) scrolls away before the content below it scrolls, and comes back when
// the content is pulled down at its top. Scroll changes are reported as (current, max).
package com.scrollable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public class ScrollableLayout extends LinearLayout {
	private final ScrollableHelper helper = new ScrollableHelper();
	private final int touchSlop;
	private OnScrollListener onScrollListener;
	private int maxY;
	private float downY;
	private float lastY;
	private boolean dragging;

	public interface OnScrollListener {
		void onScroll(int currentY, int maxY);
	}

	public ScrollableLayout(Context context) {
		this(context, null);
	}

	public ScrollableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public ScrollableHelper getHelper() {
		return helper;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		this.onScrollListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View header = getChildAt(0);
		if (header != null) {
			measureChildWithMargins(header, widthMeasureSpec, 0, MeasureSpec.UNSPECIFIED, 0);
			maxY = header.getMeasuredHeight();
		}
		// The content gets the full height, so it fills the screen once the header is gone.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
				MeasureSpec.getSize(heightMeasureSpec) + maxY, MeasureSpec.EXACTLY));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = downY - ev.getY();
			if (Math.abs(dy) > touchSlop && ((dy > 0 && getScrollY() < maxY)
					|| (dy < 0 && getScrollY() > 0 && helper.isTop()))) {
				dragging = true;
				lastY = ev.getY();
			}
			break;
		default:
			dragging = false;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			scrollBy(0, (int) (lastY - ev.getY()));
			lastY = ev.getY();
			return true;
		default:
			dragging = false;
			return true;
		}
	}

	@Override
	public void scrollTo(int x, int y) {
		y = Math.max(0, Math.min(y, maxY));
		super.scrollTo(x, y);
		if (onScrollListener != null) {
			onScrollListener.onScroll(y, maxY);
		}
	}
}
