// Stand-in for the unserved TouchViewPager (com.viewpagerindicator): a ViewPager whose swiping can
// be switched off, which reports each finished drag (with its direction) to a listener, and which
// tells a listener to show the bottom bar on a downward drag and to hide it on an upward one.
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import cn.qualelor.cartoon.util.TouchDragDetector;

public class TouchViewPager extends ViewPager {
	private final TouchDragDetector detector;
	private final int touchSlop;
	private boolean noScroll;
	private float downY;
	private OnScrollImageListener onScrollImageListener;
	private OnShowHiddenBottomBarListerner onShowHiddenBottomBarListerner;

	public interface OnScrollImageListener {
		void onScrollImage(TouchDragDetector detector);
	}

	public interface OnShowHiddenBottomBarListerner {
		void onShowHidden(Boolean isShow);
	}

	public TouchViewPager(Context context) {
		this(context, null);
	}

	public TouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new TouchDragDetector(context, true, null);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setNoScroll(boolean noScroll) {
		this.noScroll = noScroll;
	}

	public void setOnScorllImageListener(OnScrollImageListener listener) {
		this.onScrollImageListener = listener;
	}

	public void setOnShowHiddenBottomBarListerner(OnShowHiddenBottomBarListerner listener) {
		this.onShowHiddenBottomBarListerner = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		detector.handleTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getRawY() - downY;
			if (onShowHiddenBottomBarListerner != null && Math.abs(dy) > touchSlop
					&& detector.getDirection() == TouchDragDetector.DIRECTION_VERTICAL) {
				onShowHiddenBottomBarListerner.onShowHidden(dy > 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (onScrollImageListener != null) {
				onScrollImageListener.onScrollImage(detector);
			}
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !noScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return !noScroll && super.onTouchEvent(ev);
	}
}
